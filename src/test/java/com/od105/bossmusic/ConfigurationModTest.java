/*
 * Checks that, with the extra "configuration" mod loaded, the named slots under bosses, structures
 * and books in configuration.json decide what plays. One Game is shared. BeforeEach writes back
 * the text the mod seeded at startup and ticks once, so every test starts from the same slots.
 * edit rewrites the file by dotted JSON paths. Changes take effect on the next tick or through
 * /bossmusic reload, whose chat line counts only enabled slots that are filled in.
 */
package com.od105.bossmusic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J11: with the Configuration mod loaded, the slots of config/bossmusic/configuration.json drive the lists. */
class ConfigurationModTest {
    private static Game game;
    private static Path file;
    /**
     * The file as the mod first wrote it, captured once before any test edits it.
     */
    private static String seeded;

    @BeforeAll
    static void start() throws IOException {
        // tracks.json also maps the wither to war.ogg, yet the reload counts below never include
        // it apart from the slots. With boss01 disabled the count is 0.
        game = Game.start(config -> {
            Game.ogg(config.resolve("music/war.ogg"), "three_seconds");
            Game.ogg(config.resolve("music/calm.ogg"), "ten_seconds");
            Game.write(config.resolve("tracks.json"),
                    "{\"tracks\":[{\"entity\":\"minecraft:wither\",\"music\":\"war.ogg\",\"fade_in\":0}]}");
        }, "configuration");
        file = game.config().resolve("configuration.json");
        seeded = Files.readString(file);
    }

    @BeforeEach
    void restoreSeededFile() {
        Game.write(file, seeded);
        // The tick is what applies the restored file, just as edits apply on the next tick.
        game.run("tick");
    }

    @Test
    void seededSlotPlaysAndAnEditAppliesOnTheNextTick() throws IOException {
        // The seeded file enables boss01 for the wither with war.ogg and leaves boss02 disabled.
        JsonObject bosses = JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject("bosses");
        JsonObject first = bosses.getAsJsonObject("boss01");
        assertTrue(first.get("enabled").getAsBoolean());
        assertEquals("minecraft:wither", first.get("entity").getAsString());
        assertEquals("war.ogg", first.get("music").getAsString());
        assertFalse(bosses.getAsJsonObject("boss02").get("enabled").getAsBoolean());

        assertTrue(game.run("join", "spawn minecraft:wither 5 64 0", "tick 5")
                .contains("[sound] play bossmusic:war music volume=1.00 loop=true"));
        edit("bosses.boss01.music", "calm.ogg");
        // Changing the slot's music swaps sounds within a single tick: stop war, then play calm.
        assertEquals(List.of("[sound] stop bossmusic:war", "[sound] play bossmusic:calm music volume=1.00 loop=true"),
                game.run("tick"));
        game.run("leave");
    }

    @Test
    void reloadCommandReadsTheEditedFile() {
        // boss01 stays as seeded, so filling boss02 makes 2 boss tracks, and structure01 adds 1
        // structure track.
        edit("bosses.boss02.enabled", true, "bosses.boss02.entity", "minecraft:zombie", "bosses.boss02.music", "calm.ogg",
                "structures.structure01.enabled", true, "structures.structure01.structure", "minecraft:stronghold",
                "structures.structure01.music", "calm.ogg");
        assertEquals(List.of("[chat] Reloaded: 2 boss tracks, 1 structure tracks, 0 rules, 0 rule-pack issues"),
                game.run("/bossmusic reload"));
    }

    @Test
    void slotNamingANewFileReloadsTheResourcePacks() {
        game.run("join", "spawn minecraft:wither 5 64 0", "tick 2");
        // The sound file appears in a new subfolder only after the game has started.
        Game.ogg(game.config().resolve("music/boss/new.ogg"), "one_second");
        edit("bosses.boss01.music", "boss/new.ogg");
        List<String> out = game.run("tick");
        assertTrue(out.contains("[sound] play bossmusic:boss/new music volume=1.00 loop=true"), out::toString);
        // The new file must play under bossmusic:boss/new, with no refused line on that tick.
        assertFalse(out.stream().anyMatch(line -> line.startsWith("[sound] refused")), out::toString);
        game.run("leave");
    }

    @Test
    void disabledAndEmptySlotsAreIgnored() {
        // Each enabled slot lacks a key field: boss02 has no entity, structure01 no structure and
        // book01 no title. All count as empty, so the totals are 0 and neither the wither nor the
        // book plays anything.
        edit("bosses.boss01.enabled", false,
                "bosses.boss02.enabled", true, "bosses.boss02.music", "calm.ogg",
                "structures.structure01.enabled", true, "structures.structure01.music", "calm.ogg",
                "books.book01.enabled", true, "books.book01.audio", "calm.ogg");
        assertEquals(List.of("[chat] Reloaded: 0 boss tracks, 0 structure tracks, 0 rules, 0 rule-pack issues"),
                game.run("/bossmusic reload"));
        List<String> out = game.run("join", "spawn minecraft:wither 5 64 0", "book Diary|Me|hello", "tick 5", "close", "leave");
        assertFalse(out.stream().anyMatch(line -> line.startsWith("[sound] play")), out::toString);
    }

    @Test
    void bookAndStructureSlotsPlay() {
        edit("books.book01.enabled", true, "books.book01.title", "Diary", "books.book01.audio", "calm.ogg",
                "structures.structure01.enabled", true, "structures.structure01.structure", "minecraft:stronghold",
                "structures.structure01.music", "calm.ogg");
        // The book audio plays once at full volume on the voice channel.
        assertTrue(game.run("tick", "join", "book Diary|Me|hello", "tick 2")
                .contains("[sound] play bossmusic:calm voice volume=1.00 loop=false"));
        // Structure music starts at volume 0.00 and loops, unlike the book.
        assertTrue(game.run("close", "structure minecraft:stronghold -10 0 -10 10 100 10", "tick 12")
                .contains("[sound] play bossmusic:calm music volume=0.00 loop=true"));
        game.run("leave");
    }

    @Test
    void outOfRangeValuesAreClamped() {
        // radius 5000 becomes 512, fadeIn 5000 becomes 1200
        edit("bosses.boss01.radius", 5000, "bosses.boss01.fadeIn", 5000);
        assertFalse(game.run("join", "spawn minecraft:wither 600 64 0", "tick 5").stream()
                .anyMatch(line -> line.startsWith("[sound] play")));
        // Once the wither is inside 512 blocks, 60 ticks of the 1200-tick fade give 60/1200 = 0.05
        // volume. The unclamped 5000 would give about 0.01.
        assertTrue(game.run("move 1 500 64 0", "tick 60", "sounds")
                .contains("[sounds] bossmusic:war music volume=0.05 loop=true at=59/60"));
        game.run("leave");
    }

    @Test
    void entityIdFailingItsPatternKeepsTheOldValue() {
        // The rejected entity leaves boss01 on the wither, while the valid music change in the
        // same edit still applies.
        edit("bosses.boss01.entity", "Minecraft:Zombie!", "bosses.boss01.music", "calm.ogg");
        assertTrue(game.run("tick", "join", "spawn minecraft:wither 5 64 0", "tick 2")
                .contains("[sound] play bossmusic:calm music volume=1.00 loop=true"));
        game.run("leave");
    }

    /** Sets dotted paths of the config file to the given values. */
    private static void edit(Object... changes) {
        try {
            // Arguments come in path/value pairs, and every segment but the last must already name
            // an object in the file.
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            for (int i = 0; i < changes.length; i += 2) {
                String[] path = ((String) changes[i]).split("\\.");
                JsonObject node = root;
                for (int j = 0; j < path.length - 1; j++) node = node.getAsJsonObject(path[j]);
                // Gson turns each Boolean, number or string into the matching JSON value before it
                // replaces the last segment.
                node.add(path[path.length - 1], new Gson().toJsonTree(changes[i + 1]));
            }
            Game.write(file, root.toString());
        } catch (IOException e) {
            // Rethrown unchecked so tests can call edit without declaring IOException.
            throw new java.io.UncheckedIOException(e);
        }
    }
}

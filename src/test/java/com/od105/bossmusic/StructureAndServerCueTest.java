/*
 * Checks three things: structure music that depends on the integrated server reporting which
 * structure box the player is in, rule cues sent by the server through /bossmusicserver, and a
 * vanilla server without either that still leaves boss music working. One Game is seeded with a
 * stronghold entry with narration and a 20-tick fade_out, a warden track, and a pack with a
 * server_trigger rule and a structure rule. AfterEach leaves and ticks 5 so sounds end before the
 * next join. The last test builds command sources by hand at permission levels 1 and 2.
 */
package com.od105.bossmusic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.PermissionSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J5 structure music tracked by the integrated server, and J7 server cues through /bossmusicserver. */
class StructureAndServerCueTest {
    private static Game game;

    @BeforeAll
    static void start() {
        game = Game.start(config -> {
            Game.ogg(config.resolve("music/keep.ogg"), "ten_seconds");
            Game.ogg(config.resolve("music/keep_intro.ogg"), "one_second");
            Game.ogg(config.resolve("music/siren.ogg"), "three_seconds");
            Game.ogg(config.resolve("music/fort.ogg"), "three_seconds");
            Game.ogg(config.resolve("music/warden.ogg"), "three_seconds");
            Game.write(config.resolve("structures.json"), """
                    {"structures": [{"structure": "minecraft:stronghold", "music": "keep.ogg",
                                     "narration": "keep_intro.ogg", "fade_out": 20}]}""");
            Game.write(config.resolve("tracks.json"), """
                    {"tracks": [{"entity": "minecraft:warden", "music": "warden.ogg"}]}""");
            Game.write(config.resolve("packs/cues.json"), """
                    {"pack": {"id": "cues", "name": "Cues"}, "rules": [
                      {"id": "siren", "when": {"server_trigger": "cues:siren"}, "audio": {"body": "siren.ogg", "fade_out": 0}},
                      {"id": "fort", "when": {"structure": "minecraft:fortress"}, "audio": {"body": "fort.ogg", "fade_out": 0}}]}""");
        });
    }

    @AfterEach
    void leave() {
        // The extra 5 ticks let stops and fades from leaving print here rather than in the next
        // test.
        game.run("leave", "tick 5");
    }

    private static boolean printed(List<String> lines, String start) {
        // Prefix match, because sound lines carry volume and loop details after the part that
        // matters.
        return lines.stream().anyMatch(line -> line.startsWith(start));
    }

    @Test
    void structureMusicAndNarrationStartInsideTheBoxAndTheMusicFadesOnLeaving() {
        // The player at 20,64,20 is inside the box spanning 10..30 by 60..70.
        game.run("join", "structure minecraft:stronghold 10 60 10 30 70 30", "tp 20 64 20");
        // The server looks every 10 ticks of the player.
        assertTrue(game.run("tick 9").isEmpty());
        // On the tenth tick both start: the music at volume 0.00, looping, and the narration once
        // at full volume.
        List<String> entered = game.run("tick 1");
        assertTrue(printed(entered, "[sound] play bossmusic:keep music volume=0.00 loop=true"), entered.toString());
        assertTrue(printed(entered, "[sound] play bossmusic:keep_intro voice volume=1.00 loop=false"), entered.toString());
        assertEquals(List.of("[chat] The server tracks structures; you are in minecraft:stronghold"),
                game.run("/bossmusic structure"));
        // Out of the box at the next look (tick 50): the 20-tick fade runs from full volume.
        game.run("tick 30", "tp 0 64 0", "tick 10");
        // Ten ticks into the 20-tick fade, the volume is 10/20 = 0.50.
        assertEquals(List.of("[sounds] bossmusic:keep music volume=0.50 loop=true at=50/200"), game.run("tick 10", "sounds"));
        // The fade ends within the next 10 ticks and the music stops.
        assertEquals(List.of("[sound] stop bossmusic:keep"), game.run("tick 10"));
        assertEquals(List.of("[chat] The server tracks structures; you are in none of them"), game.run("/bossmusic structure"));
    }

    @Test
    void serverCueStartsTheRuleAtItsGameTimeAndStopEndsIt() {
        game.run("join", "tick 5");
        assertEquals(List.of("[chat] Started cues:siren for 1 of 1 player(s)"), game.run("/bossmusicserver play cues:siren @a"));
        // Cued for the server's game time + 2.
        assertTrue(game.run("tick 1").isEmpty());
        assertEquals(List.of("[sound] play bossmusic:siren music volume=0.00 loop=true"), game.run("tick 1"));
        // Naming the player targets the same player as @a did.
        assertEquals(List.of("[chat] Stopped cues:siren for 1 of 1 player(s)"), game.run("/bossmusicserver stop cues:siren Player"));
        // With fade_out 0 the stop shows within 2 ticks.
        assertEquals(List.of("[sound] stop bossmusic:siren"), game.run("tick 2"));
    }

    @Test
    void ruleStructureConditionFollowsTheServerTracking() {
        game.run("join", "structure minecraft:fortress -5 60 -5 5 70 5");
        // The player's position after joining lies in the fortress box, so the rule plays on the
        // server's tenth-tick look.
        assertTrue(printed(game.run("tick 10"), "[sound] play bossmusic:fort music"));
        // Leaving the box stops it within 11 ticks.
        assertEquals(List.of("[sound] stop bossmusic:fort"), game.run("tp 50 64 50", "tick 11"));
    }

    @Test
    void vanillaServerTracksNothingButBossMusicStillPlays() {
        // Joining a vanilla server: neither structure tracking nor /bossmusicserver exists there.
        game.run("join vanilla");
        assertEquals(List.of("[chat] The server does not track structures"), game.run("/bossmusic structure"));
        // The fortress rule never matches without server tracking.
        assertTrue(game.run("structure minecraft:fortress -5 60 -5 5 70 5", "tick 20").isEmpty());
        assertEquals(List.of("[chat] Unknown or incomplete command: bossmusicserver play cues:siren @a"),
                game.run("/bossmusicserver play cues:siren @a"));
        game.run("spawn minecraft:warden 5 64 5");
        // Entity boss music still plays within 5 ticks.
        assertTrue(printed(game.run("tick 5"), "[sound] play bossmusic:warden music"));
    }

    @Test
    void invalidRuleIdsAndMissingTargetsStartNothing() {
        game.run("join");
        // An id that fails parsing and a name matching no player are refused. An unknown rule id
        // is still reported as started, but nothing plays.
        assertEquals(List.of("[chat] Invalid ID: Bad!Id", "[chat] No player was found",
                        "[chat] Started cues:unknown for 1 of 1 player(s)"),
                game.run("/bossmusicserver play Bad!Id @a", "/bossmusicserver play cues:siren Nobody",
                        "/bossmusicserver play cues:unknown @s"));
        assertTrue(game.run("tick 10").isEmpty());
    }

    @Test
    void bossMusicServerNeedsTheGamemasterPermission() {
        game.run("join");
        MinecraftServer server = Main.game().server();
        List<String> replies = new ArrayList<>();
        // Each level runs the same command, and replies are collected in order; level 1 cannot see
        // the command, level 2 runs it.
        for (int level : new int[] {1, 2}) {
            Commands.performCommand(server.getCommands().getDispatcher(), new CommandSourceStack(Main.game().serverPlayer(),
                    server, new PermissionSet(level), message -> replies.add(message.getString())), "bossmusicserver play cues:siren @p");
        }
        assertEquals(List.of("Unknown or incomplete command: bossmusicserver play cues:siren @p",
                "Started cues:siren for 1 of 1 player(s)"), replies);
    }
}

/*
 * Exercises rule packs in config/bossmusic/packs. Each test uses load to replace the pack files,
 * reload and join. It then drives ticks and world changes and compares which bossmusic files
 * started, using plays. One Game serves every test, with one-second a, b, c and st and ten-second
 * long. AfterEach leaves the world so the next load can join afresh. One test also calls
 * BossMusicClientApi directly against the rules load put in place.
 */
package com.od105.bossmusic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J6 rule packs (packs/*.json through RulePackList, RuleConditions, UnifiedAudioManager) and J8 BossMusicClientApi. */
class RulePackTest {
    static Game game;

    @BeforeAll
    static void start() {
        game = Game.start(config -> {
            // Each body name a rule uses must exist here; st serves as the short stinger and torch
            // sound.
            for (String name : List.of("a", "b", "c", "st")) Game.ogg(config.resolve("music/" + name + ".ogg"), "one_second");
            Game.ogg(config.resolve("music/long.ogg"), "ten_seconds");
        });
    }

    @AfterEach
    void leave() {
        // Every test joins through load, so leaving here is what lets the next load join again.
        game.run("leave");
    }

    /** Replaces the packs with the given name/json pairs (' for "), reloads and joins. */
    static List<String> load(String... files) throws IOException {
        // Every existing pack is deleted first, so only the given packs load; the stream is closed
        // by try-with-resources.
        try (Stream<Path> old = Files.list(game.config().resolve("packs"))) {
            for (Path file : old.toList()) Files.delete(file);
        }
        for (int i = 0; i < files.length; i += 2) {
            // Single quotes become double quotes so the JSON can be written inline. The file name
            // becomes the rules' namespace, so pack "j6" yields j6:warden.
            Game.write(game.config().resolve("packs/" + files[i] + ".json"), files[i + 1].replace('\'', '"'));
        }
        // The first returned line is the reload summary.
        return game.run("/bossmusic reload", "join");
    }

    /** The mod's sounds that started, by file name. */
    static List<String> plays(List<String> out) {
        // Splitting "[sound] play bossmusic:long music volume=1.00" on colons and spaces gives
        // "[sound]", "play", "bossmusic", "long", …, so index 3 is the file name.
        return out.stream().filter(line -> line.startsWith("[sound] play bossmusic:"))
                .map(line -> line.split("[: ]")[3]).toList();
    }

    @Test
    void entityRulePlaysIntroThenBodyThenOutroWhenTheBossIsGone() throws IOException {
        load("j6", "{'rules':[{'id':'warden','when':{'entity':'minecraft:warden','radius':32},"
                + "'audio':{'intro':'a','body':'long','outro':'b','fade_out':5}}]}");
        // The warden at 40 blocks is outside the 32-block radius, so nothing plays.
        assertEquals(List.of(), plays(game.run("spawn minecraft:warden 40 64 0", "tick 5")));
        List<String> out = game.run("move 1 10 64 0", "tick 30", "/bossmusic rules");
        // Inside the radius the intro a plays first, then the body long.
        assertEquals(List.of("a", "long"), plays(out));
        assertTrue(out.contains("[chat]   main_music: j6:warden, body, long, 30 ticks"), out::toString);
        out = game.run("remove 1", "tick 10");
        // Removing the boss plays the outro b and stops long within the 10 ticks.
        assertEquals(List.of("b"), plays(out));
        assertTrue(out.contains("[sound] stop bossmusic:long"));
    }

    @Test
    void clientApiForcesALoadedRuleAndStopsIt() throws IOException {
        load("j8", "{'rules':[{'id':'finale','when':{'dimension':'minecraft:the_end'},'audio':{'body':'long','fade_out':0}}]}");
        Identifier finale = Identifier.parse("j8:finale");
        // Returns true for a loaded rule even though its the_end condition does not hold, and the
        // body starts on the next tick.
        assertTrue(BossMusicClientApi.play(finale));
        assertEquals(List.of("long"), plays(game.run("tick 1")));
        assertEquals(Set.of(finale), BossMusicClientApi.activeRules());
        BossMusicClientApi.stop(finale);
        // With fade_out 0, stopping gives a plain stop line, and the rule leaves activeRules.
        assertEquals(List.of("[sound] stop bossmusic:long"), game.run("tick 2"));
        assertEquals(Set.of(), BossMusicClientApi.activeRules());
        // An unknown id returns false here and draws a chat message from the command.
        assertFalse(BossMusicClientApi.play(Identifier.parse("j8:missing")));
        assertEquals(List.of("[chat] No loaded rule j8:missing"), game.run("/bossmusic play j8:missing"));
    }

    @Test
    void groupPicksByPriorityHoldsItsMinimumTimeAndWaitsForDelayAndCooldown() throws IOException {
        // low, high and lower compete by priority; torch sits alone in group fx with a 1 s delay
        // and a 2 s cooldown.
        load("grp", "{'rules':[{'id':'low','priority':10,'minimum_active_seconds':2,"
                + "'when':{'any':[{'weather':'rain'},{'weather':'thunder'}]},'audio':{'body':'a'}},"
                + "{'id':'high','priority':20,'when':{'weather':'thunder'},'audio':{'body':'b'}},"
                + "{'id':'lower','priority':5,'when':{'biome_tag':'minecraft:is_hot'},'audio':{'body':'c'}},"
                + "{'id':'torch','exclusive_group':'fx','activation_delay_seconds':1,'cooldown_seconds':2,"
                + "'when':{'held_item':'minecraft:torch'},'audio':{'body':'st'}}]}");
        // Thunder meets both low and high, and high wins at priority 20; the desert is only tagged
        // hot, not entered, so lower does not match yet.
        assertEquals(List.of("b"), plays(game.run("tag biome minecraft:is_hot minecraft:desert", "weather thunder", "tick 1")));
        // Rain matches only low, which now starts.
        assertEquals(List.of("a"), plays(game.run("weather rain", "tick 1")));
        // low holds its 2 s against a lower priority, not against a higher one
        assertEquals(List.of(), plays(game.run("weather clear", "biome minecraft:desert", "tick 38")));
        // Once the minimum has passed, the hot biome's c takes over.
        assertEquals(List.of("c"), plays(game.run("tick 2")));
        assertEquals(List.of("a"), plays(game.run("weather rain", "tick 1")));
        assertEquals(List.of("b"), plays(game.run("weather thunder", "tick 1")));

        // Holding the torch for 20 ticks is not yet past the 1 s activation delay.
        assertEquals(List.of(), plays(game.run("give minecraft:torch", "tick 20")));
        assertEquals(List.of("st"), plays(game.run("tick 1")));
        // Dropping the torch ends st. With it back, nothing starts across these 40 ticks, and st
        // returns on the next one.
        assertEquals(List.of(), plays(game.run("equip mainhand minecraft:air", "tick 1", "give minecraft:torch", "tick 39")));
        assertEquals(List.of("st"), plays(game.run("tick 1")));
    }

    @Test
    void duckingSubtitlesStingerShuffleIntervalAndWrappingTime() throws IOException {
        // The night window wraps midnight: after 13000 or before 1000. storm needs rain and no
        // compass, ducks main_music to 0.2, and plays a shuffled body with a stinger. bell repeats
        // a on an interval.
        load("mix", "{'rules':[{'id':'night','when':{'time_after':13000,'time_before':1000},'audio':{'body':'long','fade_in':0}},"
                + "{'id':'storm','exclusive_group':'weather','when':{'all':[{'weather':'rain'},{'not':{'held_item':'minecraft:compass'}}]},"
                + "'audio':{'body':['a','b','c'],'stinger':'st','subtitle':'Rain falls','stinger_subtitle':'Crack!',"
                + "'duck_groups':['main_music'],'duck_volume':0.2,'fade_in':0}},"
                + "{'id':'bell','exclusive_group':'bell','when':{'held_item':'minecraft:compass'},"
                + "'audio':{'body':'a','mode':'interval','interval_seconds':1,'fade_in':0}}]}");
        assertEquals(List.of(), plays(game.run("time 12000", "tick 1")));
        // 23500 is inside the wrapped window, while 12000 was not.
        assertEquals(List.of("long"), plays(game.run("time 23500", "tick 1")));
        List<String> out = game.run("time 500", "tick 1", "weather rain", "tick 1", "sounds");
        // 500 is still night; when rain starts, the stinger st is the second sound, after storm's
        // first body.
        assertEquals(List.of("st"), plays(out).subList(1, 2));
        assertEquals(List.of("[overlay] Rain falls", "[overlay] Crack!"), out.stream().filter(l -> l.startsWith("[overlay]")).toList());
        // While storm plays, long in main_music is ducked to the rule's 0.20.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[sounds] bossmusic:long music volume=0.20")), out::toString);

        List<String> shuffled = plays(game.run("tick 200"));
        // Over 200 ticks the one-second bodies must cover all three and never repeat back to back.
        assertTrue(shuffled.size() > 5 && shuffled.containsAll(List.of("a", "b", "c")), shuffled::toString);
        for (int i = 1; i < shuffled.size(); i++) assertNotEquals(shuffled.get(i - 1), shuffled.get(i), shuffled::toString);

        out = game.run("give minecraft:compass", "tick 21", "sounds");
        assertEquals(List.of("a"), plays(out));
        // The compass breaks storm's not condition, so the ducking lifts and long returns to 1.00,
        // while bell starts a.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[sounds] bossmusic:long music volume=1.00")), out::toString);
        // Interval mode leaves a gap: nothing in the next 23 ticks, then a again.
        assertEquals(List.of(), plays(game.run("tick 23")));
        assertEquals(List.of("a"), plays(game.run("tick 1")));
    }

    @Test
    void validationIssuesShowInRules() throws IOException {
        // bad.json is not valid JSON; off is a disabled pack and adds no issue. In v only ok
        // loads. Issues: 1 invalid JSON, 1 unknown field, 1 unknown entity, 2 for gone, 1 bad id =
        // 6.
        List<String> out = load("bad", "{'rules': [", "off", "{'pack':{'enabled':false},'rules':[{'id':'quiet','audio':{'body':'a'}}]}",
                "v", "{'rules':[{'id':'ok','colour':'red','when':{'not':{'entity':'minecraft:wardn'}},'audio':{'body':'a'}},"
                        + "{'id':'gone','audio':{'body':'nope.ogg'}},{'id':'Bad Id','audio':{'body':'a'}}]}");
        assertEquals("[chat] Reloaded: 0 boss tracks, 0 structure tracks, 1 rules, 6 rule-pack issues", out.getFirst());
        out = game.run("tick 1", "/bossmusic rules");
        assertTrue(out.get(5).startsWith("[chat] ERROR [bad.json] Invalid JSON: "), out::toString);
        // ok passes because the misspelled entity is inside a not.
        assertEquals(List.of("[chat]   v:ok PASS, matching 1 ticks, cooldown 0", "[chat] Rule-pack issues: 6"), out.subList(3, 5));
        assertEquals(List.of("[chat] WARNING [v.json] Unknown field 'colour'",
                "[chat] WARNING [v.json/v:ok] Unknown entity ID 'minecraft:wardn'",
                "[chat] ERROR [v.json/v:gone] Audio file not found: nope.ogg",
                "[chat] ERROR [v.json/v:gone] Rule has no playable audio",
                "[chat] ERROR [v.json/Bad Id] Invalid or missing rule id"), out.subList(6, 11));
    }
}

/*
 * Tests the /bossmusic client command against one shared game whose tracks.json lists a warden
 * track and a zombie track. warden.ogg exists from the start, while zombie.ogg is only created
 * inside a test to check what reload picks up. Every test joins itself and leaves afterwards.
 */
package com.od105.bossmusic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J12: the client command /bossmusic. */
class BossMusicCommandTest {
    private static Game game;

    @BeforeAll
    static void start() {
        game = Game.start(config -> {
            Game.ogg(config.resolve("music/warden.ogg"), "three_seconds");
            Game.write(config.resolve("tracks.json"), """
                    {"tracks": [{"entity": "minecraft:warden", "music": "warden.ogg"},
                                {"entity": "minecraft:zombie", "music": "zombie.ogg"}]}""");
        });
    }

    @AfterEach
    void leave() {
        game.run("leave");
    }

    @Test
    void reloadCountsANewFileAndReloadsThePacks() {
        game.run("join");
        // Before zombie.ogg exists its sound is refused; after creating the file and reloading,
        // the same play succeeds.
        assertTrue(game.run("play bossmusic:zombie music").getFirst().startsWith("[sound] refused bossmusic:zombie"));
        Game.ogg(game.config().resolve("music/zombie.ogg"), "one_second");
        assertEquals(List.of("[chat] Reloaded: 2 boss tracks, 0 structure tracks, 0 rules, 0 rule-pack issues"),
                game.run("/bossmusic reload"));
        assertTrue(game.run("play bossmusic:zombie music").getFirst().startsWith("[sound] play bossmusic:zombie music"));
    }

    @Test
    void hereListsNearestFirstAndMarksConfiguredBosses() {
        // The pig at x=60 is beyond the radius and is left out. The warden at 10 is listed before
        // the pig at 20 and is marked as configured from tracks.json.
        game.run("join", "spawn minecraft:pig 0 64 20", "spawn minecraft:warden 10 64 0", "spawn minecraft:pig 60 64 0");
        assertEquals(List.of("[chat] 2 living entities nearby, nearest first:",
                "[chat]   minecraft:warden at 10.0 blocks [tracks.json]",
                "[chat]   minecraft:pig at 20.0 blocks"), game.run("/bossmusic here"));
        game.run("kill 1", "kill 2");
        // After killing the two nearby entities only the far pig remains, so the empty-result
        // message appears.
        assertEquals(List.of("[chat] No living entities within 48 blocks"), game.run("/bossmusic here"));
    }

    @Test
    void debugMarksASlotChangedSinceTheLastCallWithItsCondition() {
        // The spawn sets 250 of 500 health, and synced slots 16 and 17 are given int and string
        // values.
        game.run("join", "spawn minecraft:warden 5 64 0 250 500", "data 1 16 int 1", "data 1 17 string calm");
        List<String> first = game.run("/bossmusic debug");
        assertEquals(List.of("[chat] minecraft:warden, health 0.50, synced data:", "[chat]   #16 int = 1",
                "[chat]   #17 string = calm"), first);
        // Only slot 16 changed, so only it carries the clickable condition; slot 17 still prints
        // as a plain entry.
        assertEquals(List.of("[chat] minecraft:warden, health 0.50, synced data:",
                "[chat]   #16 int = 1 -> 2 (changed, click to copy the condition) {copy: {\"data_id\":16,\"type\":\"int\",\"equals\":\"2\"}}",
                "[chat]   #17 string = calm"), game.run("data 1 16 int 2", "/bossmusic debug"));
    }

    @Test
    void subcommandsFailWithoutWhatTheyNeed() {
        game.run("join");
        // With nothing spawned, held or recorded, each subcommand in the run order must produce
        // its own failure line, one line each.
        assertEquals(List.of("[chat] Look at an entity, or stand within 48 blocks of one",
                "[chat] Look at an entity, or stand within 48 blocks of one",
                "[chat] No loaded rule test:missing", "[chat] No loaded rule test:missing",
                "[chat] No loaded rule test:missing", "[chat] Hold a written book",
                "[chat] Nothing is being recorded", "[chat] Nothing is being recorded", "[chat] Nothing is being recorded",
                "[chat] No custom music was playing", "[chat] Not recording"),
                game.run("/bossmusic debug", "/bossmusic record start", "/bossmusic rules test:missing",
                        "/bossmusic play test:missing", "/bossmusic stop test:missing", "/bossmusic book",
                        "/bossmusic record mark", "/bossmusic record stop", "/bossmusic record cancel",
                        "/bossmusic stop", "/bossmusic record status"));
    }
}

/*
 * Drives a scripted session through Game.run to check the /bossmusic record commands: start, mark,
 * status, stop and cancel, and the automatic end on the boss's death or loss from tracking. A
 * finished recording writes a disabled draft pack under packs and a markdown report under
 * recordings, and the tests read both back from disk. All tests share one Game, so files from one
 * test stay for the next. Each test records a different entity type, which is what lets read
 * demand exactly one file per entity.
 */
package com.od105.bossmusic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J10: /bossmusic record follows a boss and writes a disabled draft pack and a report. */
class BossRecordingTest {
    /**
     * Started once for the whole class; tests that join also leave, so the next test can join
     * again whatever order they run in.
     */
    private static Game game;

    @BeforeAll
    static void start() {
        // Only roar.ogg is seeded; the first test plays bossmusic:roar near the boss.
        game = Game.start(config -> Game.ogg(config.resolve("music/roar.ogg"), "one_second"));
    }

    @Test
    void recordsAFightUntilTheBossDiesAndHandsTheDraftToTheStudio() throws IOException {
        // At 20 ticks a second, the mark comes after 30 ticks (1.5 s) with health 150 of 300, so
        // 50%. The effect and sounds are seen on the following tick, at 1.6 s. The two sounds are
        // 1 and 95 blocks from the wither at x 5. Killing it and ticking once ends the recording.
        List<String> out = game.run("join", "spawn minecraft:wither 5 64 0 300 300", "data 1 16 int 0",
                "/bossmusic record start", "tick 10", "data 1 16 int 1", "tick 20", "health 1 150",
                "/bossmusic record mark", "effect minecraft:wither 1",
                "play bossmusic:roar hostile 6 64 0", "play bossmusic:roar hostile 100 64 0", "tick 5", "kill 1", "tick 1");
        assertTrue(out.contains("[chat] Recording started: minecraft:wither"), out::toString);
        assertTrue(out.contains("[chat] Marked"), out::toString);
        // The two suggestions are the stable data change and the manual mark; the chat line ends
        // with the draft's file name.
        String prefix = "[chat] Recording of minecraft:wither finished: 2 phase suggestion(s), draft saved as ";
        String done = out.stream().filter(line -> line.startsWith(prefix)).findFirst().orElseThrow(() -> new AssertionError(out));
        Path pack = game.config().resolve("packs/" + done.substring(prefix.length()));

        JsonObject draft = JsonParser.parseString(Files.readString(pack)).getAsJsonObject();
        assertFalse(draft.getAsJsonObject("pack").get("enabled").getAsBoolean());
        var rules = draft.getAsJsonArray("rules");
        // Three rules: index 1 holds the synced-data change and index 2 the marked health
        // threshold, so the first rule comes from neither.
        assertEquals(3, rules.size());
        assertEquals("{\"data_id\":16,\"type\":\"int\",\"equals\":\"1\"}", rules.get(1).getAsJsonObject()
                .getAsJsonObject("when").get("synced_data").toString());
        // A mark taken at 50% health yields health_below 0.51, one point above the observed
        // fraction.
        assertEquals(0.51, rules.get(2).getAsJsonObject().getAsJsonObject("when").get("health_below").getAsDouble(), 1e-9);

        String report = read("recordings", "wither");
        // Each row must appear verbatim in the report's markdown tables, with times in seconds and
        // health as a percentage.
        for (String row : List.of("- Completion: entity defeated", "- Health range observed: 100.0% → 0.0%",
                "|0.6s|100.0%|data[16] int = `1`|stable synced-data change|", "|1.5s|50.0%|health threshold|manual marker|",
                "|0.6s|100.0%|16|int|`0`|`1`|", "|1.6s|50.0%|effects|[minecraft:wither]|",
                "|1.6s|50.0%|sound|bossmusic:roar (1m)|", "|1.8s|0.0%|pose|standing -> dying|")) {
            assertTrue(report.contains(row), row + " in\n" + report);
        }
        // Only the sound 1 block from the boss is logged; the one 95 blocks away must not appear.
        assertFalse(report.contains("(95m)"), report);

        // F8 opens the studio, and the listed screen fields must include the draft's file name
        // without .json.
        String stem = pack.getFileName().toString().replace(".json", "");
        List<String> studio = game.run("key f8", "tick", "screen", "close", "leave");
        assertTrue(studio.contains("[field 1] " + stem), studio::toString);
    }

    @Test
    void stopAndCancelByCommandAndStatusWhileRecording() throws IOException {
        // Ten ticks give the 0.5 s in status. The regex strips the draft file name because its
        // trailing numbers differ on every run.
        assertEquals(List.of("#1 minecraft:warden", "[chat] Recording started: minecraft:warden",
                "[chat] Recording minecraft:warden for 0.5 s: 0 transitions, 0 marks, 0 events",
                "[chat] Recording of minecraft:warden finished: 0 phase suggestion(s), draft saved as "),
                game.run("join", "spawn minecraft:warden 5 64 0", "/bossmusic record start", "tick 10",
                        "/bossmusic record status", "/bossmusic record stop").stream()
                        .map(line -> line.replaceAll("recording_minecraft_warden_\\d+_\\d+\\.json$", "")).toList());
        String report = read("recordings", "warden");
        assertTrue(report.contains("- Completion: stopped by creator"), report);
        assertTrue(read("packs", "warden").contains("\"enabled\": false"));

        // After a cancel, status answers "Not recording" and stop or cancel answer "Nothing is
        // being recorded".
        assertEquals(List.of("[chat] Recording started: minecraft:warden", "[chat] Recording cancelled",
                "[chat] Not recording", "[chat] Nothing is being recorded", "[chat] Nothing is being recorded"),
                game.run("/bossmusic record start", "tick 30", "/bossmusic record cancel", "/bossmusic record status",
                        "/bossmusic record stop", "/bossmusic record cancel"));
        // The report is unchanged and read still finds a single warden file, so the cancelled
        // recording wrote nothing.
        assertEquals(report, read("recordings", "warden"));
        game.run("leave");
    }

    @Test
    void startWithNothingToRecordOrWhileRecording() {
        // The zombie at 60 blocks is beyond the 48-block reach, so the first start fails. The
        // blaze at 5 blocks is picked without looking. Looking at entity 1 does not allow a second
        // start while one is active.
        assertEquals(List.of("#1 minecraft:zombie", "[chat] Look at an entity, or stand within 48 blocks of one",
                        "[chat] Nothing is being recorded", "#2 minecraft:blaze", "[chat] Recording started: minecraft:blaze",
                        "[chat] Recording not started: A recording is already active", "[chat] Recording cancelled"),
                game.run("join", "spawn minecraft:zombie 60 64 0", "/bossmusic record start", "/bossmusic record mark",
                        "spawn minecraft:blaze 5 64 0", "/bossmusic record start", "look 1", "/bossmusic record start",
                        "/bossmusic record cancel", "leave"));
    }

    @Test
    void aValueMustHoldForASecondToBeATransition() {
        // The true value is held for only 19 ticks before flipping back, so it is no transition;
        // status after 40 ticks (2.0 s) shows 0. Held for the next 20 ticks it counts, and status
        // at 60 ticks (3.0 s) shows 1.
        List<String> out = game.run("join", "spawn minecraft:evoker 5 64 0", "data 1 16 boolean false",
                "/bossmusic record start", "tick", "data 1 16 boolean true", "tick 19", "data 1 16 boolean false",
                "tick 20", "/bossmusic record status", "data 1 16 boolean true", "tick 20", "/bossmusic record status",
                "/bossmusic record cancel", "leave");
        assertTrue(out.contains("[chat] Recording minecraft:evoker for 2.0 s: 0 transitions, 0 marks, 0 events"), out::toString);
        assertTrue(out.contains("[chat] Recording minecraft:evoker for 3.0 s: 1 transitions, 0 marks, 0 events"), out::toString);
    }

    @Test
    void aBossLostFromTrackingEndsTheRecordingAfterFiveSeconds() throws IOException {
        // The entity is removed after 1 tick; after 100 more ticks (5.1 s) the recording is still
        // running.
        List<String> out = game.run("join", "spawn minecraft:ravager 5 64 0", "/bossmusic record start", "tick",
                "remove 1", "tick 100", "/bossmusic record status");
        assertTrue(out.getLast().startsWith("[chat] Recording minecraft:ravager for 5.1 s"), out::toString);
        // The next tick ends it.
        out = game.run("tick", "leave");
        assertTrue(out.getFirst().startsWith("[chat] Recording of minecraft:ravager finished: 0 phase suggestion(s)"), out::toString);
        assertTrue(read("recordings", "ravager").contains("- Completion: entity left client tracking range"));
    }

    /** The one recording file of that entity in a config folder. */
    private static String read(String folder, String entity) throws IOException {
        // Try-with-resources closes the directory stream; files are matched by the
        // recording_minecraft_<entity>_ prefix.
        try (Stream<Path> files = Files.list(game.config().resolve(folder))) {
            List<Path> found = files.filter(p -> p.getFileName().toString().startsWith("recording_minecraft_" + entity + "_")).toList();
            // Fails on zero as well as several matches.
            assertEquals(1, found.size(), found::toString);
            return Files.readString(found.getFirst());
        }
    }
}

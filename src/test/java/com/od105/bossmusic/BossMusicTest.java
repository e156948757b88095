/*
 * Tests boss music end to end. It covers turning the music folder into sounds, starting, fading
 * and stopping tracks.json music by range, phases from health and synced data, play modes, muting
 * other music, and warnings for bad entries. One game is shared by the class and System.err is
 * teed into LOG so that warnings can be checked. tracks() rewrites tracks.json, clears LOG,
 * reloads and joins, and reset() leaves, ticks and reloads after each test so state does not carry
 * over.
 */
package com.od105.bossmusic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J2 (the music folder as sounds) and J3 (boss music from tracks.json), one game for the class. */
class BossMusicTest {
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    private static Game game;

    @BeforeAll
    static void start() {
        PrintStream err = System.err;
        // Every byte written to stderr goes both into LOG and to the original stream; the true
        // flag makes the print stream flush automatically.
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                LOG.write(b);
                err.write(b);
            }
        }, true));
        game = Game.start(config -> {
            // fake.ogg has an .ogg name but is not an Ogg file, and notes.mp3 has the wrong
            // format, so both skip paths are covered.
            Game.ogg(config.resolve("music/sub/boss.ogg"), "ten_seconds");
            Game.ogg(config.resolve("music/rage.ogg"), "three_seconds");
            Game.ogg(config.resolve("music/roar.ogg"), "one_second");
            Game.write(config.resolve("music/fake.ogg"), "not an ogg file");
            Game.write(config.resolve("music/sub/notes.mp3"), "ID3");
        });
    }

    @AfterEach
    void reset() {
        game.run("leave", "tick", "reload");
    }

    /** Writes tracks.json with these entries, reloads and joins; returns the reload's chat line. */
    private static String tracks(String... entries) {
        Game.write(game.config().resolve("tracks.json"), "{\"tracks\":[" + String.join(",", entries) + "]}");
        // Clearing LOG before the reload means later checks only see warnings from this reload.
        LOG.reset();
        // The reload runs before join, so the first output line is the reload summary.
        return game.run("/bossmusic reload", "join").getFirst();
    }

    /** Runs the lines and keeps what the sound engine printed. */
    private static List<String> sounds(String... lines) {
        // The "[sound" prefix keeps both "[sound]" event lines and "[sounds]" listing lines.
        return game.run(lines).stream().filter(line -> line.startsWith("[sound")).toList();
    }

    private static List<String> plays(String... lines) {
        return sounds(lines).stream().filter(line -> line.startsWith("[sound] play")).toList();
    }

    @Test
    void oggInSubfolderBecomesASoundAndOtherFilesAreSkipped() {
        tracks();
        assertTrue(LOG.toString().contains("Skipping sub/notes.mp3 - Minecraft only plays Ogg Vorbis"));
        // The mp3 is skipped at load time, so its id is refused as an unknown sound event.
        assertEquals(List.of("[sound] play bossmusic:sub/boss music volume=1.00 loop=false",
                "[sound] refused bossmusic:sub/notes: unknown sound event"),
                sounds("play bossmusic:sub/boss music", "play bossmusic:sub/notes music"));
    }

    @Test
    void bossInRangeFadesInWithItsVoiceAndFadesOutAfterTheGraceTime() {
        tracks("{\"entity\":\"minecraft:warden\",\"music\":\"sub/boss.ogg\",\"voice\":\"roar\",\"radius\":20}");
        // The warden spawns at 30, outside the 20-block radius, so the game music keeps playing.
        assertEquals(List.of("[sound] play minecraft:music.game music volume=1.00 loop=false"),
                sounds("music", "spawn minecraft:warden 30 64 0", "tick 5"));
        // Moving it to 10 stops the game music, starts the boss music looping at volume 0 and
        // plays the voice once; after 21 ticks the fade has reached 0.50.
        List<String> fight = sounds("move 1 10 64 0", "tick 21", "sounds");
        assertEquals(List.of("[sound] stop minecraft:music.game",
                "[sound] play bossmusic:sub/boss music volume=0.00 loop=true",
                "[sound] play bossmusic:roar voice volume=1.00 loop=false",
                "[sound] end bossmusic:roar"), fight.subList(0, 4));
        assertTrue(fight.get(4).startsWith("[sounds] bossmusic:sub/boss music volume=0.50"), fight.get(4));
        // Forty ticks after removal the music is still at full volume, which shows the grace time
        // before the fade-out.
        assertTrue(sounds("tick 40", "remove 1", "tick 40", "sounds").getFirst()
                .startsWith("[sounds] bossmusic:sub/boss music volume=1.00"));
        assertTrue(sounds("tick 30", "sounds").getFirst().startsWith("[sounds] bossmusic:sub/boss music volume=0.5"));
        assertEquals(List.of("[sound] stop bossmusic:sub/boss", "[sounds] none"), sounds("tick 31", "sounds"));
    }

    @Test
    void healthAndSyncedDataSelectThePhaseWhichOnlyAdvances() {
        tracks("{\"entity\":\"minecraft:wither\",\"music\":\"sub/boss\",\"phases\":[{\"health_below\":0.5,\"music\":\"rage\"},"
                + "{\"when\":{\"data_id\":5,\"type\":\"boolean\",\"equals\":\"true\"},\"music\":\"roar\"}]}");
        assertEquals(List.of("[sound] play bossmusic:sub/boss music volume=0.00 loop=true"),
                plays("spawn minecraft:wither 5 64 0 300 300", "tick"));
        assertEquals(List.of("[sound] play bossmusic:rage music volume=0.00 loop=true"), plays("health 1 100", "tick"));
        // Raising health again keeps the rage phase. A string-typed "true" does not satisfy the
        // boolean condition, so nothing new plays.
        assertEquals(List.of(), plays("health 1 300", "data 1 5 string true", "tick 5"));
        assertEquals(List.of("[sound] play bossmusic:roar music volume=0.00 loop=true"),
                plays("data 1 5 boolean true", "tick"));
        // Setting the slot back to false does not return to an earlier phase.
        assertEquals(List.of(), plays("data 1 5 boolean false", "tick 5"));
    }

    @Test
    void musicWaitsForSightAndRepeatsOnceOrAtItsInterval() {
        tracks("{\"entity\":\"minecraft:zombie\",\"music\":\"roar\",\"music_mode\":\"once\",\"fade_in\":0,"
                + "\"require_line_of_sight\":true}",
                "{\"entity\":\"minecraft:skeleton\",\"music\":\"roar\",\"music_mode\":\"interval\",\"fade_in\":0,"
                + "\"music_interval_seconds\":1}");
        // With line of sight off, the zombie's once-mode music does not start at all.
        assertEquals(List.of(), sounds("spawn minecraft:zombie 5 64 0", "sight 1 off", "tick 10"));
        List<String> once = List.of("[sound] play bossmusic:roar music volume=1.00 loop=false", "[sound] end bossmusic:roar");
        assertEquals(once, sounds("sight 1 on", "tick 80"));
        game.run("remove 1", "leave", "tick", "join");
        List<String> twice = sounds("spawn minecraft:skeleton 5 64 0", "tick 80");
        // In 80 ticks, interval mode plays the one-second clip twice, where once mode played it a
        // single time.
        assertEquals(List.of(once.get(0), once.get(1), once.get(0), once.get(1)), twice);
    }

    @Test
    void otherMusicIsSilencedOnlyWhileMuteOtherMusic() {
        tracks("{\"entity\":\"minecraft:warden\",\"music\":\"sub/boss\"}",
                "{\"entity\":\"minecraft:zombie\",\"music\":\"rage\",\"mute_other_music\":false}");
        String disc = "[sound] play minecraft:music_disc.cat record volume=1.00 loop=false";
        String stopDisc = "[sound] stop minecraft:music_disc.cat";
        // With mute_other_music left at its default, the disc is stopped when the boss music
        // starts, and again when played during the fight.
        assertEquals(List.of(disc, stopDisc, "[sound] play bossmusic:sub/boss music volume=0.00 loop=true", disc, stopDisc),
                sounds("play minecraft:music_disc.cat record", "spawn minecraft:warden 5 64 0", "tick",
                        "play minecraft:music_disc.cat record", "tick"));
        // The zombie entry sets mute_other_music to false, so the disc is never stopped and is
        // still listed at full volume.
        game.run("leave", "tick", "reload", "join");
        List<String> kept = sounds("play minecraft:music_disc.cat record", "spawn minecraft:zombie 5 64 0", "tick",
                "play minecraft:music_disc.cat record", "tick", "sounds");
        assertTrue(kept.contains("[sound] play bossmusic:rage music volume=0.00 loop=true"), kept.toString());
        assertFalse(kept.contains(stopDisc), kept.toString());
        assertTrue(kept.getLast().startsWith("[sounds] minecraft:music_disc.cat record volume=1.00"), kept.toString());
    }

    @Test
    void refusedFilesAndBadEntriesAreSkippedWithWarnings() {
        // Only two of the four entries load, the zombie and the wither; the other two fail on a
        // bad id and a missing file. The wither's phase threshold of 150 only produces a warning.
        assertEquals("[chat] Reloaded: 2 boss tracks, 0 structure tracks, 0 rules, 0 rule-pack issues", tracks(
                "{\"entity\":\"minecraft:zombie\",\"music\":\"fake.ogg\"}",
                "{\"entity\":\"Bad Id!\",\"music\":\"rage\"}",
                "{\"entity\":\"minecraft:skeleton\",\"music\":\"missing.ogg\"}",
                "{\"entity\":\"minecraft:wither\",\"music\":\"rage\",\"phases\":[{\"health_below\":150,\"music\":\"roar\"}]}"));
        String log = LOG.toString();
        for (String warning : List.of("'Bad Id!' is not a valid entity id, skipping",
                "Music 'missing.ogg' is not in", "No playable music is configured for minecraft:skeleton",
                "Phase health threshold for minecraft:wither must be between 0 and 1")) {
            assertTrue(log.contains(warning), warning);
        }
        // fake.ogg passes loading by its name but is refused by the engine when it is played.
        assertTrue(sounds("spawn minecraft:zombie 5 64 0", "tick 2").getFirst()
                .startsWith("[sound] refused bossmusic:fake: not Ogg Vorbis"));
        assertTrue(LOG.toString().contains("The engine refused 'fake.ogg'."));
    }
}

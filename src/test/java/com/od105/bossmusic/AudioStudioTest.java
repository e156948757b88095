/*
 * Tests the Audio Studio screen through the shared Game harness by sending scripted input lines
 * such as "type N text", "click label", "key", "tick" and "screen", then checking the tagged lines
 * the harness prints back. One game is started for the whole class with theme.ogg in the music
 * folder. Each test starts by joining and pressing F8, and the screen that opens must be the
 * studio and nothing else; each test ends by leaving. Method ordering puts the recording test,
 * ordered at Integer.MAX_VALUE, after the others, since its recording leaves a draft that the
 * studio then opens instead of a new pack.
 */
package com.od105.bossmusic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** J9: F8 opens the Audio Studio; its pages, rules, Validate, Preview, Save, Ctrl+S and the recording's draft. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AudioStudioTest {
    static Game game;

    @BeforeAll
    static void start() {
        // A three-second ogg, so previews of it run for 60 ticks.
        game = Game.start(config -> Game.ogg(config.resolve("music/theme.ogg"), "three_seconds"));
    }

    @BeforeEach
    void open() {
        // assertEquals on the whole output ensures opening the studio prints exactly one
        // screen-open line.
        assertEquals(List.of("[screen] open Boss Music Audio Studio"), game.run("join", "key f8", "tick"));
    }

    @AfterEach
    void leave() {
        game.run("leave");
    }

    @Test
    void f8OpensTheStudioAndSaveWritesAPackWhoseRulePlays() {
        // The ▶ clicks move forward through the pages, and "type 2" fills the audio page's second
        // field. Save writes packs/studio_fight.json, and "Open folder" opens the config
        // directory.
        List<String> out = game.run("type 1 fight", "click Enabled", "click ▶", "click ▶", "type 2 theme.ogg",
                "click Save", "screen", "click Open folder", "click Done");
        assertTrue(out.containsAll(List.of("[label] Audio", "[field 2] theme.ogg", "[text] Body",
                "[text] Saved studio_fight.json (0 issue(s))", "[open] " + game.config(), "[screen] close")), out::toString);
        assertTrue(Files.exists(game.config().resolve("packs/studio_fight.json")));
        // The saved rule is named after the pack id with the default rule name. It fails until a
        // warden is near, and after that it plays theme as music.
        assertTrue(game.run("/bossmusic rules").contains("[chat]   fight:boss_phase_1 FAIL, matching 0 ticks, cooldown 0"));
        assertTrue(game.run("spawn minecraft:warden 5 64 0", "tick 5").stream()
                .anyMatch(line -> line.startsWith("[sound] play bossmusic:theme music")));
    }

    @Test
    void validateReportsABadPackIdAndAMissingFileWhichSaveThenLoads() {
        // "Bad Id!" breaks the pack-id rule and late.ogg does not exist, giving two issues; once
        // the id is fixed, only the missing file remains.
        List<String> out = game.run("type 1 Bad Id!", "click ▶", "click ▶", "type 2 late.ogg", "click Validate", "screen");
        assertTrue(out.contains("[text] 2 issue(s): Pack ID must use lowercase letters, numbers, _, . or -"), out::toString);
        out = game.run("click ▶", "click ▶", "type 1 late", "click Validate", "screen");
        assertTrue(out.contains("[text] 1 issue(s): Rule 1: missing audio late.ogg"), out::toString);
        // The file added while the studio is open becomes a sound once saved.
        Game.ogg(game.config().resolve("music/late.ogg"), "one_second");
        out = game.run("click Validate", "screen", "click Save", "click Preview", "key escape");
        assertTrue(out.containsAll(List.of("[text] The pack is valid", "[sound] play bossmusic:late music volume=1.00 loop=false",
                "[sound] stop bossmusic:late", "[screen] close")), out::toString);
    }

    @Test
    void previewSaysWhenTheFileIsMissingAndPlaysAPresentOneWithTheMix() {
        // Preview names the missing file in its message rather than failing silently.
        List<String> out = game.run("click ▶", "click ▶", "type 2", "type 1 nothere", "click Preview", "screen");
        assertTrue(out.contains("[text] Audio file not found: nothere"), out::toString);
        // The mix page sets volume 0.5 and switches the category to record. Sixty ticks let the
        // three-second preview end on its own before the screen closes.
        out = game.run("type 1 theme", "click ▶", "type 1 0.5", "click Category", "click Preview", "screen", "tick 60", "close");
        assertTrue(out.containsAll(List.of("[button] Category: record", "[text] Previewing theme",
                "[sound] play bossmusic:theme record volume=0.50 loop=false", "[sound] end bossmusic:theme")), out::toString);
        assertEquals("[screen] close", out.getLast());
    }

    @Test
    void rulesAreAddedAndRemovedAndCtrlSSavesThemToOneFile() throws IOException {
        assertTrue(game.run("screen").contains("[label] Remove rule"));
        // Add rule creates a second rule, which is named "second" in field 5, and "◀ 2" steps back
        // to rule 1.
        List<String> out = game.run("type 1 rules", "click Enabled", "click Add rule", "type 5 second", "click ◀ 2", "screen");
        assertTrue(out.containsAll(List.of("[field 1] rules", "[field 5] boss_phase_1", "[text] Rule 1 of 2")), out::toString);
        out = game.run("click 1 ▶", "screen", "key ctrl+s", "/bossmusic rules");
        // The added rule starts with default values, and its default audio file is missing, so
        // Ctrl+S saves a pack that /bossmusic rules reports as an ERROR.
        assertTrue(out.containsAll(List.of("[field 5] second", "[field 6] 110", "[field 7] main_music", "[button] Remove rule",
                "[chat] ERROR [studio_rules.json/rules:second] Audio file not found: boss_theme.ogg")), out::toString);
        assertEquals(2, savedRules("rules"));
        // Removing the rule and saving again overwrites the same file, so the array shrinks to one
        // rule instead of growing.
        out = game.run("type 2 Renamed", "click Remove rule", "key ctrl+s", "screen", "key escape");
        assertTrue(out.containsAll(List.of("[field 2] Renamed", "[field 5] boss_phase_1", "[text] Rule 1 of 1", "[label] Remove rule",
                "[text] Saved studio_rules.json (1 issue(s))")), out::toString);
        assertEquals(1, savedRules("rules"));
    }

    @Test
    void pageArrowsKeepTheTypedValues() {
        // Values typed on one page must survive moving to other pages and back again.
        List<String> out = game.run("type 2 Kept Name", "click ◀", "screen", "type 1 0.3", "click ▶", "screen",
                "click ▶", "type 1 minecraft:wither", "click ◀", "click ◀", "screen", "click ▶", "click ▶", "screen", "close");
        assertTrue(out.containsAll(List.of("[label] Mix", "[field 2] Kept Name", "[field 1] 0.3", "[field 1] minecraft:wither")),
                out::toString);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void theStudioOpensTheLastRecordingsDraft() {
        // Records a warden from spawn to death, waits 40 ticks for the recording to finish, and
        // then opens the studio with F8.
        List<String> out = game.run("close", "spawn minecraft:warden 5 64 0", "/bossmusic record start", "tick 5", "kill 1",
                "tick 40", "key f8", "tick", "screen", "close");
        // The draft's label line looks like "[text] recording_x.json". substring drops the
        // 7-character "[text] " prefix and the last five characters, leaving "recording_x", which
        // is expected to be the pack id in field 1.
        String draft = out.stream().filter(line -> line.startsWith("[text] recording_")).findFirst().orElseThrow();
        assertTrue(out.contains("[field 1] " + draft.substring(7, draft.length() - 5)), out::toString);
        assertTrue(out.containsAll(List.of("[field 5] phase_1", "[field 2] Recorded minecraft:warden")), out::toString);
        assertFalse(out.contains("[text] New pack"));
    }

    private static int savedRules(String id) throws IOException {
        // Reads the saved packs/studio_<id>.json and counts the entries in its rules array.
        JsonObject pack = JsonParser.parseString(Files.readString(game.config().resolve("packs/studio_" + id + ".json"))).getAsJsonObject();
        return pack.getAsJsonArray("rules").size();
    }
}

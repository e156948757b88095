/*
 * Tests book narration: opening a written book plays the books.json entry that matches its title,
 * author or text, and the entry's options decide looping and whether closing the book stops the
 * sound. One game is shared by the class, with four oggs and five books.json entries that each
 * exercise one case. The "book" script line takes title|author|text, and an optional " lectern"
 * suffix places the book on a lectern instead of in hand.
 */
package com.od105.bossmusic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J4: opening a written book, in hand or on a lectern, plays its books.json narration. */
class BookNarrationTest {
    /**
     * Title and author differ in letter case from the books.json entry, so narrating this book
     * shows that matching ignores case.
     */
    private static final String KINGDOM = "book the fall of the kingdom|ROYAL ARCHIVIST|Once upon a time|The end";
    private static Game game;

    @BeforeAll
    static void start() {
        game = Game.start(config -> {
            Game.ogg(config.resolve("music/kingdom.ogg"), "three_seconds");
            Game.ogg(config.resolve("music/tales/dragon.ogg"), "one_second");
            Game.ogg(config.resolve("music/bell.ogg"), "one_second");
            Game.ogg(config.resolve("music/chant.ogg"), "one_second");
            // The entries in order are: a full match, one with no matcher, one whose audio is
            // missing, a second "Silent Tome" entry that keeps playing after close, and a text
            // match that loops.
            Game.write(config.resolve("books.json"), """
                    {"books": [
                      {"title": "The Fall of the Kingdom", "author": "Royal Archivist", "audio": "kingdom.ogg"},
                      {"audio": "chant.ogg"},
                      {"title": "Silent Tome", "audio": "missing.ogg"},
                      {"title": "Silent Tome", "audio": ["bell"], "stop_on_close": false},
                      {"text_contains": "DRAGON", "audio": "dragon.ogg", "playback_mode": "loop"}
                    ]}""");
        });
    }

    @Test
    void matchingBookNarratesAndStopsOnClose() {
        // The full output is compared, so the narration must stop exactly when the book closes.
        List<String> out = game.run("join", KINGDOM, "tick 5", "close", "tick", "leave");
        assertEquals(List.of("[screen] open Book", "[sound] play bossmusic:kingdom voice volume=1.00 loop=false",
                "[screen] close", "[sound] stop bossmusic:kingdom"), out);
    }

    @Test
    void textContainsAloneMatchesAndLoopPlaysOn() {
        // Forty-five ticks outlast the one-second clip, so a missing "end" line together with a
        // still-listed sound proves it loops. The uppercase "DRAGON" matcher finding "dragon"
        // shows text matching also ignores case.
        List<String> out = game.run("join", "book Tales|Bard|Here a dragon slept", "tick 45", "sounds", "close", "tick", "leave");
        assertTrue(out.contains("[sound] play bossmusic:tales/dragon voice volume=1.00 loop=true"), out.toString());
        assertFalse(out.contains("[sound] end bossmusic:tales/dragon"), out.toString());
        assertTrue(out.stream().anyMatch(line -> line.startsWith("[sounds] bossmusic:tales/dragon ")), out.toString());
        assertTrue(out.contains("[sound] stop bossmusic:tales/dragon"), out.toString());
    }

    /** All given fields must match; the entry without any matcher is skipped rather than matching every book. */
    @Test
    void bookMatchingNothingStaysSilent() {
        // The first book matches the title but not the author, and the second matches nothing, so
        // neither may play.
        List<String> out = game.run("join", "book The Fall of the Kingdom|Someone Else|No wyrm here", "tick 5",
                "book Cookbook|Chef|Bread", "tick 5", "close", "tick", "leave");
        assertTrue(out.stream().noneMatch(line -> line.startsWith("[sound]")), out.toString());
    }

    @Test
    void lecternBookNarratesWithoutBeingHeld() {
        // The narration runs from the lectern while /bossmusic book still says no book is held.
        List<String> out = game.run("join", KINGDOM + " lectern", "tick 5", "/bossmusic book", "close", "tick", "leave");
        assertEquals(List.of("[screen] open Book", "[sound] play bossmusic:kingdom voice volume=1.00 loop=false",
                "[chat] Hold a written book", "[screen] close", "[sound] stop bossmusic:kingdom"), out);
    }

    /** The entry whose audio is missing is skipped; the next one plays once and on after the book is closed. */
    @Test
    void onceWithoutStopOnClosePlaysOnAfterClose() {
        // Thirty ticks after close are enough for the one-second bell to end on its own rather
        // than be stopped.
        List<String> out = game.run("join", "book Silent Tome|Monk|Hush", "tick 5", "close", "tick 30", "leave");
        assertEquals(List.of("[screen] open Book", "[sound] play bossmusic:bell voice volume=1.00 loop=false",
                "[screen] close", "[sound] end bossmusic:bell"), out);
    }

    @Test
    void bookCommandNamesTheHeldBook() {
        // Before a book is held the command fails; after it is closed, it is still in hand and
        // gets named.
        assertEquals(List.of("[chat] Hold a written book", "[screen] open Book", "[screen] close",
                "[chat] Title \"Cookbook\", author \"Chef\""),
                game.run("join", "/bossmusic book", "book Cookbook|Chef|Bread", "close", "/bossmusic book", "leave"));
    }
}

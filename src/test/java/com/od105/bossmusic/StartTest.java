/*
 * Starts a fresh game with no seeded files and checks what the mod sets up on its own. The listed
 * config files and folders must exist, including an example pack and a schema. A key mapping
 * key.bossmusic.open_studio must have default key code 297. A /bossmusic reload after joining must
 * report zero tracks, rules and issues.
 */
package com.od105.bossmusic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.KeyMapping;

import org.junit.jupiter.api.Test;

/** J1: the game constructs the mod, which lays down its config folder and registers F8 and /bossmusic. */
class StartTest {
    @Test
    void startWritesTheConfigFolderAndRegistersKeyAndCommand() {
        Game game = Game.start();
        for (String file : List.of("music", "tracks.json", "books.json", "structures.json", "packs/example.json",
                "bossmusic-pack.schema.json")) {
            assertTrue(Files.exists(game.config().resolve(file)), file);
        }
        assertTrue(KeyMapping.all().stream().anyMatch(key -> key.getName().equals("key.bossmusic.open_studio")
                && key.getDefaultKey() == 297));
        assertEquals(List.of("[chat] Reloaded: 0 boss tracks, 0 structure tracks, 0 rules, 0 rule-pack issues"),
                game.run("join", "tick 20", "/bossmusic reload", "leave"));
    }
}

package com.od105.bossmusic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import net.minecraft.client.main.Main;

/** The stand-in game in a temporary game folder, fed console lines; one per test class (its own JVM). */
final class Game {
    final Path dir;
    final Main main;

    private Game(Path dir, Main main) {
        this.dir = dir;
        this.main = main;
    }

    /** Starts the game after {@code setup} has laid files into the new game folder. */
    static Game start(FolderSetup setup, String... extraMods) {
        try {
            Path dir = Files.createTempDirectory("bossmusic-game");
            // Files are laid down before the game starts, so the first load sees them.
            setup.prepare(dir.resolve("config/bossmusic"));
            return new Game(dir, Main.start(dir, List.of(extraMods)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static Game start() {
        return start(config -> {});
    }

    Path config() {
        return dir.resolve("config/bossmusic");
    }

    /** Runs the lines and returns what they printed on stdout, a line each. */
    List<String> run(String... lines) {
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush, with UTF-8 matching the decode below.
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            for (String line : lines) main.run(line);
        } finally {
            // Restored in finally, so a throwing line does not leave stdout captured.
            System.setOut(original);
        }
        String text = captured.toString(StandardCharsets.UTF_8);
        // Echoed so the output still shows in the test log.
        original.print(text);
        return text.lines().toList();
    }

    /** Copies a test .ogg ({@code one_second}, {@code three_seconds} or {@code ten_seconds}) to a config path. */
    static void ogg(Path target, String fixture) {
        try (InputStream in = Game.class.getResourceAsStream("/ogg/" + fixture + ".ogg")) {
            Files.createDirectories(target.getParent());
            // Lets a test overwrite a file that is already there.
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void write(Path target, String text) {
        try {
            Files.createDirectories(target.getParent());
            Files.writeString(target, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    interface FolderSetup {
        void prepare(Path config) throws IOException;
    }
}

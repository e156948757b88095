// Stand-in for FML's FMLPaths: the config folder inside the game folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    private static Path gameDir = Path.of(".").toAbsolutePath().normalize();

    public Path get() {
        return gameDir.resolve("config");
    }

    /** Set once by the launcher, before any mod loads. */
    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath().normalize();
    }
}

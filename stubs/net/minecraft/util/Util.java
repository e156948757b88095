// Stand-in for Minecraft's Util: the platform that opens a folder (printed as "[open] <path>").
package net.minecraft.util;

import java.nio.file.Path;

public final class Util {
    private static final OS PLATFORM = new OS();

    private Util() {}

    public static OS getPlatform() { return PLATFORM; }

    public static final class OS {
        public void openPath(Path path) {
            System.out.println("[open] " + path);
        }
    }
}

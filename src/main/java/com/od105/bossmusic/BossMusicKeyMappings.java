package com.od105.bossmusic;

import java.util.function.Consumer;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

/** The client-side keys used by the studio. */
public final class BossMusicKeyMappings {
    /**
     * The category is registered once, when this class loads, under the id bossmusic:studio. The
     * key defaults to F8.
     */
    private static final KeyMapping OPEN_STUDIO = new KeyMapping(
            "key.bossmusic.open_studio",
            GLFW.GLFW_KEY_F8,
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("bossmusic", "studio"))
    );

    private BossMusicKeyMappings() {}

    /**
     * Hands the one shared mapping to the caller's callback. consumeOpenStudio reads the same
     * instance.
     */
    public static void register(Consumer<KeyMapping> register) {
        register.accept(OPEN_STUDIO);
    }

    /** Returns true once per keypress, the standard way to read a keybind. */
    public static boolean consumeOpenStudio() {
        return OPEN_STUDIO.consumeClick();
    }
}

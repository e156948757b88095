// Stand-in for Minecraft's KeyEvent: a key press with its GLFW modifiers.
package net.minecraft.client.input;

import org.lwjgl.glfw.GLFW;

public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean hasControlDown() {
        return (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
    }

    /** Control, or command on macOS; the stand-in is not a Mac. */
    public boolean hasControlDownWithQuirk() {
        return hasControlDown();
    }
}

// Stand-in for Minecraft's GuiGraphics: keeps the text drawn in one frame, which the console's "screen" prints.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    private final List<String> drawn = new ArrayList<>();

    public List<String> drawn() { return drawn; }

    /**
     * Records only the text and ignores coordinates, colour and shadow, so nothing is actually
     * drawn.
     */
    public void drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        drawn.add(text);
    }

    public void drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        drawn.add(text.getString());
    }

    public void drawString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawn.add(text.getString());
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawn.add(text);
    }
}

// Stand-in for Minecraft's HoverEvent: text shown when chat text is hovered.
package net.minecraft.network.chat;

public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }
}

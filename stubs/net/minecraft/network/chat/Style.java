// Stand-in for Minecraft's Style: a colour and a click action.
package net.minecraft.network.chat;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;

public record Style(@Nullable ChatFormatting color, @Nullable ClickEvent clickEvent, @Nullable HoverEvent hoverEvent) {
    public static final Style EMPTY = new Style(null, null, null);

    public Style withColor(ChatFormatting color) { return new Style(color, clickEvent, hoverEvent); }
    public Style applyFormat(ChatFormatting format) { return withColor(format); }
    public Style withClickEvent(ClickEvent event) { return new Style(color, event, hoverEvent); }
    public Style withHoverEvent(HoverEvent event) { return new Style(color, clickEvent, event); }
    public ChatFormatting getColor() { return color; }
    public ClickEvent getClickEvent() { return clickEvent; }
}

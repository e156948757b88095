// Stand-in for Minecraft's Style: a colour and a click action.
package net.minecraft.network.chat;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;

public record Style(@Nullable ChatFormatting color, @Nullable ClickEvent clickEvent) {
    public static final Style EMPTY = new Style(null, null);

    public Style withColor(ChatFormatting color) { return new Style(color, clickEvent); }
    /**
     * Stores any format, bold included, as the colour; Minecraft's Style keeps bold as a flag.
     */
    public Style applyFormat(ChatFormatting format) { return withColor(format); }
    public Style withClickEvent(ClickEvent event) { return new Style(color, event); }
    public ClickEvent getClickEvent() { return clickEvent; }
}

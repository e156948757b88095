// Stand-in for Minecraft's Gui: chat and the overlay message above the hotbar ("[overlay] …").
// As Mixin does at run time, it implements the mod's accessor over its real field.
package net.minecraft.client.gui;

import com.od105.bossmusic.mixin.GuiAccessor;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Gui implements GuiAccessor {
    private final ChatComponent chat = new ChatComponent();
    private int overlayMessageTime;

    public ChatComponent getChat() { return chat; }

    public void setOverlayMessage(Component message, boolean animateColor) {
        overlayMessageTime = 60;
        System.out.println("[overlay] " + message.getString());
    }

    @Override
    public void bossmusic$setOverlayMessageTime(int value) {
        overlayMessageTime = value;
    }

    public void tick() {
        if (overlayMessageTime > 0) overlayMessageTime--;
    }
}

package com.od105.bossmusic.mixin;

import net.minecraft.client.gui.Gui;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes a setter for the Gui overlayMessageTime field.
 */
@Mixin(Gui.class)
public interface GuiAccessor {
    /**
     * The bossmusic$ prefix keeps this generated method from clashing with other mods.
     */
    @Accessor(value = "overlayMessageTime")
    void bossmusic$setOverlayMessageTime(int value);
}

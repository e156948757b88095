package com.od105.bossmusic.mixin;

import net.minecraft.client.gui.Gui;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * 暴露 Gui 的 overlayMessageTime 字段写入。
 */
@Mixin(Gui.class)
public interface GuiAccessor {
    @Accessor(value = "overlayMessageTime")
    void bossmusic$setOverlayMessageTime(int value);
}

/*
 * Mixin accessor that exposes the private progress map held by ClientAdvancements.
 */
package com.od105.bossmusic.mixin;

import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.client.multiplayer.ClientAdvancements;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientAdvancements.class)
public interface ClientAdvancementsAccessor {
    /**
     * Returns the field's map object itself, so changes made through it also change the client's
     * advancement progress state.
     */
    @Accessor("progress")
    Map<AdvancementHolder, AdvancementProgress> bossmusic$getProgress();
}

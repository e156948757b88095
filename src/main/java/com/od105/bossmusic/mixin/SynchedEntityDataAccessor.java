/*
 * Mixin accessor that exposes an entity data object's private itemsById array of synced data
 * items.
 */
package com.od105.bossmusic.mixin;

import net.minecraft.network.syncher.SynchedEntityData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SynchedEntityData.class)
public interface SynchedEntityDataAccessor {
    @Accessor(value = "itemsById")
    SynchedEntityData.DataItem<?>[] bossmusic$getItemsById();
}

/*
 * Mixin accessor that exposes the private bookAccess field of a BookViewScreen.
 */
package com.od105.bossmusic.mixin;

import net.minecraft.client.gui.screens.inventory.BookViewScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BookViewScreen.class)
public interface BookViewScreenAccessor {
    /**
     * Returns the field's current value, which is the screen's source of pages.
     */
    @Accessor(value = "bookAccess")
    BookViewScreen.BookAccess bossmusic$getBookAccess();
}

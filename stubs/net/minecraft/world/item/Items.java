// Stand-in for Minecraft's Items: the vanilla items the stand-in game knows.
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new Item();
    public static final Item WRITTEN_BOOK = new Item();

    private Items() {}
}

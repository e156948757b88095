// Stand-in for Minecraft's EntityDataSerializer: the type of one synced data slot.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    /** Reads a slot value from console text. */
    T parse(String text);
}

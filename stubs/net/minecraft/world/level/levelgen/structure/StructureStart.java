// Stand-in for Minecraft's StructureStart: one placed structure, or none.
package net.minecraft.world.level.levelgen.structure;

public record StructureStart(boolean valid) {
    public static final StructureStart INVALID_START = new StructureStart(false);

    public boolean isValid() { return valid; }
}

// Stand-in for Minecraft's StructureManager: the structures placed in a level, each by its box.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final List<Placed> placed = new ArrayList<>();

    public void place(Structure structure, BlockPos min, BlockPos max) {
        placed.add(new Placed(structure, min, max));
    }

    public StructureStart getStructureAt(BlockPos pos, Structure structure) {
        for (Placed p : placed) {
            if (p.structure == structure && pos.x() >= p.min.x() && pos.x() <= p.max.x() && pos.y() >= p.min.y()
                    && pos.y() <= p.max.y() && pos.z() >= p.min.z() && pos.z() <= p.max.z()) {
                // Each hit returns a new valid start that carries no data. Minecraft instead
                // returns the start of the placed structure itself.
                return new StructureStart(true);
            }
        }
        return StructureStart.INVALID_START;
    }

    private record Placed(Structure structure, BlockPos min, BlockPos max) {
    }
}

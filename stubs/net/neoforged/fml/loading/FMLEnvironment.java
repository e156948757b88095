// Stand-in for FML's FMLEnvironment: the side the game was started as.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    private static final Dist DIST = Dist.CLIENT;

    private FMLEnvironment() {}

    public static Dist getDist() { return DIST; }
}

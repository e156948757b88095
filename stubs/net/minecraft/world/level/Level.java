// Stand-in for Minecraft's Level: dimension, time, weather and the biome the stand-in world is made of.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    private ResourceKey<Level> dimension = OVERWORLD;
    private long gameTime;
    private long dayTime = 1000L;
    private boolean raining;
    private boolean thundering;
    private Holder<Biome> biome = BuiltInRegistries.BIOME.get(Identifier.withDefaultNamespace("plains")).orElseThrow();

    public ResourceKey<Level> dimension() { return dimension; }
    public void setDimension(ResourceKey<Level> dimension) { this.dimension = dimension; }
    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public void setDayTime(long dayTime) { this.dayTime = dayTime; }
    public boolean isRaining() { return raining; }
    public boolean isThundering() { return thundering; }

    public void setWeather(boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    /** The stand-in world has one biome everywhere. */
    public Holder<Biome> getBiome(BlockPos pos) { return biome; }
    public void setBiome(Holder<Biome> biome) { this.biome = biome; }

    public RegistryAccess registryAccess() { return RegistryAccess.INSTANCE; }

    /** One game tick: game time and day time move on. */
    public void tickTime() {
        // Day time advances every tick here; Minecraft's server level holds it still when the
        // daylight-cycle game rule is off.
        gameTime++;
        dayTime++;
    }
}

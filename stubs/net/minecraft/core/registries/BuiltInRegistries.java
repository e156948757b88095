// Stand-in for Minecraft's BuiltInRegistries, with the vanilla ids the stand-in game knows.
package net.minecraft.core.registries;

import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class BuiltInRegistries {
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE);
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);
    public static final Registry<MobEffect> MOB_EFFECT = new Registry<>(Registries.MOB_EFFECT);
    /** Data-driven in the game; here the stand-in's world generation. */
    public static final Registry<Biome> BIOME = new Registry<>(Registries.BIOME);
    /**
     * In the game, structures also come from data packs rather than from BuiltInRegistries.
     */
    public static final Registry<Structure> STRUCTURE = new Registry<>(Registries.STRUCTURE);
    private static final Map<ResourceKey<?>, Registry<?>> BY_KEY = Map.of(Registries.ENTITY_TYPE, ENTITY_TYPE,
            Registries.ITEM, ITEM, Registries.MOB_EFFECT, MOB_EFFECT, Registries.BIOME, BIOME, Registries.STRUCTURE, STRUCTURE);

    static {
        ENTITY_TYPE.register(Identifier.withDefaultNamespace("player"), EntityType.PLAYER);
        // Only these ids are registered, each to a fresh object with no properties or behaviour,
        // whereas the game registers every vanilla entry with its real data.
        for (String id : new String[] {"warden", "wither", "ender_dragon", "elder_guardian", "zombie", "skeleton",
                "creeper", "pig", "cow", "villager", "blaze", "ravager", "evoker", "piglin_brute", "enderman"}) {
            ENTITY_TYPE.register(Identifier.withDefaultNamespace(id), new EntityType<>());
        }
        ITEM.register(Identifier.withDefaultNamespace("air"), Items.AIR);
        ITEM.register(Identifier.withDefaultNamespace("written_book"), Items.WRITTEN_BOOK);
        for (String id : new String[] {"diamond_sword", "netherite_sword", "bow", "shield", "totem_of_undying",
                "diamond_helmet", "diamond_chestplate", "elytra", "compass", "torch", "iron_pickaxe", "lantern"}) {
            ITEM.register(Identifier.withDefaultNamespace(id), new Item());
        }
        for (String id : new String[] {"speed", "slowness", "strength", "regeneration", "poison", "wither", "darkness",
                "blindness", "night_vision", "invisibility", "bad_omen", "hero_of_the_village", "glowing"}) {
            MOB_EFFECT.register(Identifier.withDefaultNamespace(id), new MobEffect());
        }
        for (String id : new String[] {"plains", "forest", "desert", "deep_dark", "swamp", "the_void", "snowy_plains",
                "nether_wastes", "the_end", "basalt_deltas", "ocean", "jungle", "dark_forest"}) {
            BIOME.register(Identifier.withDefaultNamespace(id), new Biome());
        }
        for (String id : new String[] {"ancient_city", "stronghold", "fortress", "bastion_remnant", "end_city",
                "mansion", "monument", "village_plains", "trial_chambers", "desert_pyramid"}) {
            STRUCTURE.register(Identifier.withDefaultNamespace(id), new Structure());
        }
    }

    private BuiltInRegistries() {}

    @SuppressWarnings("unchecked")
    public static <T> Registry<T> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> registry = BY_KEY.get(key);
        if (registry == null) throw new IllegalStateException("Missing registry: " + key);
        return (Registry<T>) registry;
    }
}

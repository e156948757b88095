/*
 * Answers the questions rule conditions ask about the client: player, dimension, biome, weather,
 * day time, held or worn items, effects, advancements and nearby entities. Structure ids and
 * server triggers come from the constructor rather than the world. The entity list is built on
 * first request and then reused, so later calls on the same context see that first snapshot.
 */
package com.od105.bossmusic;

import com.od105.bossmusic.mixin.ClientAdvancementsAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;

public final class RuleContext {
    private final Minecraft minecraft;
    private final Set<Identifier> structures;
    private final Set<Identifier> serverTriggers;
    /**
     * Null until entities() first runs, then kept for the life of this context.
     */
    private List<Entity> entities;

    public RuleContext(Minecraft minecraft, Set<Identifier> structures, Set<Identifier> serverTriggers) {
        this.minecraft = minecraft;
        // Structures are copied, while serverTriggers keeps the caller's set, so later changes to
        // that set show through.
        this.structures = Set.copyOf(structures);
        this.serverTriggers = serverTriggers;
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    public Player player() {
        return minecraft.player;
    }

    public boolean insideStructure(Identifier id) { return structures.contains(id); }

    public boolean serverTriggered(Identifier id) { return serverTriggers.contains(id); }

    /**
     * Skips the local player and dead entities; with no level it caches and returns an empty list.
     */
    public List<Entity> entities() {
        if (entities == null) {
            entities = new ArrayList<>();
            if (minecraft.level == null) return entities;
            for (Entity entity : minecraft.level.entitiesForRendering())
                if (entity != minecraft.player && entity.isAlive()) entities.add(entity);
        }
        return entities;
    }

    /**
     * Expects a loaded level, as weather and dayTime also do.
     */
    public Identifier dimension() {
        return minecraft.level.dimension().identifier();
    }

    public @Nullable Identifier biome() {
        if (minecraft.level == null || minecraft.player == null) return null;
        var biome = minecraft.level.getBiome(minecraft.player.blockPosition());
        return biome.unwrapKey().map(key -> key.identifier()).orElse(null);
    }

    public boolean biomeIs(TagKey<Biome> tag) {
        return minecraft.level != null && minecraft.player != null && minecraft.level.getBiome(minecraft.player.blockPosition()).is(tag);
    }

    public String weather() {
        if (minecraft.level.isThundering()) return "thunder";
        if (minecraft.level.isRaining()) return "rain";
        return "clear";
    }

    /**
     * Folds the running day counter into a single day, e.g. 30000 becomes 6000.
     */
    public long dayTime() {
        return minecraft.level.getDayTime() % 24000L;
    }

    /**
     * An id that resolves to null or to air returns false before any stack is checked.
     */
    public boolean hasItem(Identifier id, boolean equipmentOnly) {
        var item = BuiltInRegistries.ITEM.getValue(id);
        if (item == null || item == Items.AIR) return false;
        return itemStacks(equipmentOnly).stream().anyMatch(stack -> stack.is(item));
    }

    public boolean hasItem(TagKey<Item> tag, boolean equipmentOnly) {
        return itemStacks(equipmentOnly).stream().anyMatch(stack -> stack.is(tag));
    }

    /**
     * Equipment mode reads every EquipmentSlot value, hands included; otherwise only the main hand
     * and off hand.
     */
    private List<ItemStack> itemStacks(boolean equipmentOnly) {
        List<ItemStack> stacks = new ArrayList<>();
        if (equipmentOnly) {
            for (EquipmentSlot slot : EquipmentSlot.values())
                stacks.add(player().getItemBySlot(slot));
        } else {
            stacks.add(player().getMainHandItem());
            stacks.add(player().getOffhandItem());
        }
        return stacks;
    }

    public boolean hasEffect(Identifier id) {
        var effect = BuiltInRegistries.MOB_EFFECT.get(id).orElse(null);
        return effect != null && player().hasEffect(effect);
    }

    /**
     * Reads the client's progress map through a mixin accessor and matches an entry with this id
     * that is done.
     */
    public boolean advancementDone(Identifier id) {
        if (minecraft.getConnection() == null) return false;
        var progress = ((ClientAdvancementsAccessor) minecraft.getConnection().getAdvancements()).bossmusic$getProgress();
        return progress.entrySet().stream().anyMatch(entry -> entry.getKey().id().equals(id) && entry.getValue().isDone());
    }

    // NaN when the entity has no health to compare against.
    public static double healthRatio(Entity entity) {
        // Example: 10 of 20 health gives 0.5; zero max health also gives NaN.
        return entity instanceof LivingEntity living && living.getMaxHealth() > 0.0F
                ? living.getHealth() / living.getMaxHealth()
                : Double.NaN;
    }

    public static Identifier entityId(Entity entity) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
    }
}

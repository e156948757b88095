// Stand-in for Minecraft's LivingEntity: health, effects, equipment and line of sight.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private float health;
    private float maxHealth;
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.maxHealth = 20.0F;
        this.health = 20.0F;
    }

    public float getHealth() { return health; }
    public float getMaxHealth() { return maxHealth; }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, maxHealth)); }
    public void setMaxHealth(float maxHealth) { this.maxHealth = maxHealth; }
    public boolean isDeadOrDying() { return health <= 0.0F; }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    public Collection<MobEffectInstance> getActiveEffects() { return effects.values(); }
    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect); }
    public void addEffect(MobEffectInstance effect) { effects.put(effect.getEffect(), effect); }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public boolean hasLineOfSight(Entity other) {
        // Sees any entity in the same level unless its hiddenFromSight flag is set; Minecraft also
        // traces a clip through blocks between the eyes and gives false beyond 128 blocks.
        return other.level() == level && !other.hiddenFromSight;
    }
}

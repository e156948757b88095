// Stand-in for Minecraft's Entity: position, type, synced data, pose and names.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

public class Entity {
    private static int nextId = 1;
    private final EntityType<?> type;
    private final int id = nextId++;
    protected Level level;
    protected UUID uuid = UUID.randomUUID();
    private final SynchedEntityData entityData = new SynchedEntityData();
    private double x;
    private double y;
    private double z;
    private Pose pose = Pose.STANDING;
    private boolean invulnerable;
    private boolean removed;
    public int tickCount;
    /** Stand-in: whether walls hide this entity from others' line of sight. */
    public boolean hiddenFromSight;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public Level level() { return level; }
    public SynchedEntityData getEntityData() { return entityData; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; }
    public boolean isInvulnerable() { return invulnerable; }
    public boolean isRemoved() { return removed; }
    public void discard() { removed = true; }
    public boolean isAlive() { return !removed; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    public Component getName() {
        // Gives the type's registry id as text, such as minecraft:warden, where Minecraft gives a
        // custom name if one is set, else the type's translated name.
        return Component.literal(String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(type)));
    }
}

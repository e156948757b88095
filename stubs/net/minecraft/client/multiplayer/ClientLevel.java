// Stand-in for Minecraft's ClientLevel: the entities the client tracks.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final List<Entity> entities = new ArrayList<>();

    public Iterable<Entity> entitiesForRendering() { return List.copyOf(entities); }

    public void addEntity(Entity entity) { entities.add(entity); }

    /**
     * Takes the entity itself and discards it, unlike Minecraft's ClientLevel, whose removeEntity
     * takes an entity id and a removal reason.
     */
    public void removeEntity(Entity entity) {
        entity.discard();
        entities.remove(entity);
    }
}

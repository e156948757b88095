/*
 * Works out, on the server, which subscribed structures contain each player and sends that list to
 * the client when it changes. Two static maps keyed by player UUID hold the subscribed ids and the
 * last list sent. subscribe stores the ids and forces a send, tick rechecks every tenth player
 * tick, and logout removes both entries.
 */
package com.od105.bossmusic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class StructureServerTracker {
    private static final Map<UUID, List<Identifier>> SUBSCRIPTIONS = new HashMap<>();
    private static final Map<UUID, List<Identifier>> CURRENT = new HashMap<>();
    private StructureServerTracker() {}

    public static void subscribe(StructureSubscriptionPayload payload, ServerPlayer player) {
        // The LinkedHashSet removes duplicates while keeping first-seen order. The cap of 128
        // matches the list bound in both payload codecs.
        List<Identifier> ids = new ArrayList<>(new LinkedHashSet<>(payload.structures()));
        if (ids.size() > 128) ids = ids.subList(0, 128);
        SUBSCRIPTIONS.put(player.getUUID(), List.copyOf(ids));
        // Clearing the stored list and forcing the update means the client always receives a
        // reply, even when the list is empty or unchanged.
        CURRENT.remove(player.getUUID());
        update(player, true);
    }

    public static void tick(ServerPlayer player) {
        // Only players with a subscription are checked, and only on every tenth tick.
        if (player.tickCount % 10 != 0 || !SUBSCRIPTIONS.containsKey(player.getUUID())) return;
        update(player, false);
    }

    public static void logout(ServerPlayer player) {
        UUID id = player.getUUID();
        SUBSCRIPTIONS.remove(id);
        CURRENT.remove(id);
    }

    private static void update(ServerPlayer player, boolean force) {
        List<Identifier> found = find(player);
        List<Identifier> previous = CURRENT.getOrDefault(player.getUUID(), List.of());
        // Lists are compared in order, and the order always follows the subscription, so an
        // unchanged set of structures compares equal.
        if (!force && found.equals(previous)) return;
        // An empty result is removed instead of stored; the getOrDefault above treats a missing
        // entry as empty, so the comparison does not change.
        if (found.isEmpty()) CURRENT.remove(player.getUUID());
        else CURRENT.put(player.getUUID(), found);
        NeoForgePlatform.sendStructures(player, found);
    }

    private static List<Identifier> find(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return List.of();
        Registry<Structure> registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        List<Identifier> found = new ArrayList<>();
        for (Identifier id : SUBSCRIPTIONS.getOrDefault(player.getUUID(), List.of())) {
            Structure structure = registry.getValue(id);
            // Ids that are not in the structure registry are skipped without error.
            if (structure != null && level.structureManager().getStructureAt(player.blockPosition(), structure).isValid()) found.add(id);
        }
        return List.copyOf(found);
    }
}

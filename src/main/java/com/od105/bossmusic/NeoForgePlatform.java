/*
 * Wraps the NeoForge calls the rest of the mod needs: the config directory, whether the
 * Configuration mod is loaded, resolving multipart entity parents, and checking payload channels
 * and sending payloads.
 */
package com.od105.bossmusic;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Small loader facade for the NeoForge-specific calls. */
public final class NeoForgePlatform {
	private NeoForgePlatform() {
	}

	public static Path configDirectory() {
		return FMLPaths.CONFIGDIR.get();
	}

	public static boolean configurationAvailable() {
		return ModList.get().isLoaded("configuration");
	}

	/** Resolves a part of a multipart entity to its parent entity. */
	public static Entity parentEntity(Entity entity) {
		// A part resolves to its parent; any other entity, a parent included, is returned as is.
		return entity instanceof PartEntity<?> part ? part.getParent() : entity;
	}

	public static boolean canSubscribe() {
		ClientPacketListener connection = Minecraft.getInstance().getConnection();
		// False while not connected; otherwise true only if the connection has the subscription
		// payload's channel.
		return connection != null && NetworkRegistry.hasChannel(connection, StructureSubscriptionPayload.TYPE.id());
	}

	public static boolean canSendCue(ServerPlayer player) {
		return NetworkRegistry.hasChannel(player.connection, ServerAudioCuePayload.TYPE.id());
	}

	/**
	 * Sends without the channel check that sendStructures performs; canSendCue offers that check
	 * separately.
	 */
	public static void sendCue(ServerPlayer player, ServerAudioCuePayload payload) {
		PacketDistributor.sendToPlayer(player, payload);
	}

	public static void sendStructures(ServerPlayer player, List<Identifier> ids) {
		// Players whose connection lacks the structure state channel get nothing.
		if (NetworkRegistry.hasChannel(player.connection, StructureStatePayload.TYPE.id())) {
			PacketDistributor.sendToPlayer(player, new StructureStatePayload(ids));
		}
	}
}

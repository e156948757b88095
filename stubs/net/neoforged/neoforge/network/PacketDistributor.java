// Stand-in for NeoForge's PacketDistributor: server to client.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * This stub hands the payload to the receiving handler within the same call, with the local client
 * player as receiver, unlike NeoForge, which sends it over the player's network connection.
 */
public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        NetworkRegistry.deliver(player.connection, payload, false, Minecraft.getInstance().player);
    }
}

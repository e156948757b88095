// Stand-in for NeoForge's ClientPacketDistributor: client to server.
package net.neoforged.neoforge.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class ClientPacketDistributor {
    private ClientPacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload) {
        // The handler runs at once, in this process. NeoForge sends the payload over the network
        // instead.
        NetworkRegistry.deliver(Minecraft.getInstance().getConnection(), payload, true, Main.game().serverPlayer());
    }
}

/*
 * Registers the mod's payloads as an optional channel with version "2". The subscription payload
 * goes from client to server and reaches StructureServerTracker. The structure-state and audio-cue
 * payloads go from server to client and are forwarded to BossMusicClient only when running on the
 * physical client.
 */
package com.od105.bossmusic;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class StructureNetwork {
    private StructureNetwork() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("2").optional();
        // Payloads whose context player is not a ServerPlayer are ignored.
        registrar.playToServer(StructureSubscriptionPayload.TYPE, StructureSubscriptionPayload.STREAM_CODEC,
                (payload, context) -> { if (context.player() instanceof ServerPlayer player) StructureServerTracker.subscribe(payload, player); });
        // On a dedicated server, the client-bound payloads are still registered but get handlers
        // that do nothing, so BossMusicClient is never called there.
        IPayloadHandler<StructureStatePayload> state = FMLEnvironment.getDist() == Dist.CLIENT
                ? (payload, context) -> BossMusicClient.structuresChanged(payload.structures())
                : (payload, context) -> {};
        IPayloadHandler<ServerAudioCuePayload> cue = FMLEnvironment.getDist() == Dist.CLIENT
                ? (payload, context) -> BossMusicClient.serverCue(payload)
                : (payload, context) -> {};
        registrar.playToClient(StructureStatePayload.TYPE, StructureStatePayload.STREAM_CODEC, state);
        registrar.playToClient(ServerAudioCuePayload.TYPE, ServerAudioCuePayload.STREAM_CODEC, cue);
    }

    /**
     * The server replaces the player's whole subscription with this list and replies at once with
     * the current state.
     */
    public static void sendSubscription(List<Identifier> ids) {
        ClientPacketDistributor.sendToServer(new StructureSubscriptionPayload(ids));
    }
}

/*
 * Network payload, under the type id bossmusic:server_audio_cue, that carries a rule id, a
 * play-or-stop flag and a starting game time. STREAM_CODEC writes the identifier, then the
 * boolean, then the time as a variable-length long, and decodes through the canonical constructor,
 * so the sending and receiving sides must agree on this field order.
 */
package com.od105.bossmusic;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server cue telling the client to play or stop a rule from a given game time.
 */
public record ServerAudioCuePayload(Identifier rule, boolean play, long startGameTime)
        implements CustomPacketPayload {
    public static final Type<ServerAudioCuePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("bossmusic", "server_audio_cue"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerAudioCuePayload> STREAM_CODEC =
            StreamCodec.composite(
                    Identifier.STREAM_CODEC, ServerAudioCuePayload::rule,
                    ByteBufCodecs.BOOL, ServerAudioCuePayload::play,
                    ByteBufCodecs.VAR_LONG, ServerAudioCuePayload::startGameTime,
                    ServerAudioCuePayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

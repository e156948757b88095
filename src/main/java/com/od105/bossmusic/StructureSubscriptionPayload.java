/*
 * The client-to-server packet under "bossmusic:structure_subscription", carrying the structure ids
 * the client wants tracked. The server removes duplicates and keeps at most 128 of them.
 */
package com.od105.bossmusic;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record StructureSubscriptionPayload(List<Identifier> structures) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<StructureSubscriptionPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bossmusic", "structure_subscription"));

    /**
     * Limited to 128 identifiers per list, like the state payload.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StructureSubscriptionPayload> STREAM_CODEC =
            StreamCodec.composite(
                    Identifier.STREAM_CODEC.apply(ByteBufCodecs.list(128)),
                    StructureSubscriptionPayload::structures,
                    StructureSubscriptionPayload::new);

    /**
     * Stores an immutable copy, so a list decoded or passed in cannot be changed afterwards.
     */
    public StructureSubscriptionPayload {
        structures = List.copyOf(structures);
    }

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * The server-to-client packet under "bossmusic:structure_state", carrying the ids of the
 * structures that contain the player.
 */
package com.od105.bossmusic;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server-authored structure IDs containing the player. The server owns this decision. */
public record StructureStatePayload(List<Identifier> structures) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<StructureStatePayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bossmusic", "structure_state"));

    /**
     * The list codec accepts at most 128 identifiers, the same bound StructureServerTracker trims
     * subscriptions to.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StructureStatePayload> STREAM_CODEC =
            StreamCodec.composite(
                    Identifier.STREAM_CODEC.apply(ByteBufCodecs.list(128)),
                    StructureStatePayload::structures,
                    StructureStatePayload::new);

    /**
     * List.copyOf makes the list immutable and throws on null elements.
     */
    public StructureStatePayload {
        structures = List.copyOf(structures);
    }

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

// Stand-in for Minecraft's ByteBufCodecs: the codecs the payloads compose.
package net.minecraft.network.codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    public static final StreamCodec<FriendlyByteBuf, Boolean> BOOL = StreamCodec.of(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean);
    public static final StreamCodec<FriendlyByteBuf, Long> VAR_LONG = StreamCodec.of(FriendlyByteBuf::writeVarLong, FriendlyByteBuf::readVarLong);

    private ByteBufCodecs() {}

    /** A list of at most {@code max} elements, prefixed by its size. */
    public static <B extends FriendlyByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int max) {
        return element -> StreamCodec.of((buf, list) -> {
            // Too many elements throw IllegalArgumentException in this stub, where Minecraft
            // throws its EncoderException on writing and DecoderException on reading.
            if (list.size() > max) throw new IllegalArgumentException(list.size() + " elements exceed the maximum of " + max);
            buf.writeVarInt(list.size());
            list.forEach(value -> element.encode(buf, value));
        }, buf -> {
            int size = buf.readVarInt();
            if (size > max) throw new IllegalArgumentException(size + " elements exceed the maximum of " + max);
            List<V> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) list.add(element.decode(buf));
            return list;
        });
    }
}

// Stand-in for Minecraft's FriendlyByteBuf (over Netty's ByteBuf): a growable byte buffer with var-ints and strings.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FriendlyByteBuf {
    private byte[] bytes = new byte[64];
    private int writerIndex;
    private int readerIndex;

    public void writeByte(int value) {
        if (writerIndex == bytes.length) bytes = Arrays.copyOf(bytes, bytes.length * 2);
        bytes[writerIndex++] = (byte) value;
    }

    public byte readByte() {
        if (readerIndex >= writerIndex) throw new IndexOutOfBoundsException("Read past the end of the buffer");
        return bytes[readerIndex++];
    }

    public int readableBytes() { return writerIndex - readerIndex; }

    public void writeBoolean(boolean value) { writeByte(value ? 1 : 0); }
    public boolean readBoolean() { return readByte() != 0; }

    public void writeVarLong(long value) {
        while ((value & ~0x7FL) != 0) {
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte((int) value);
    }

    public long readVarLong() {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
            if (shift > 63) throw new IllegalStateException("VarLong too big");
        }
    }

    public void writeVarInt(int value) { writeVarLong(value & 0xFFFFFFFFL); }
    public int readVarInt() { return (int) readVarLong(); }

    /**
     * Writes the UTF-8 bytes after a var-int length with no cap on size, unlike Minecraft's
     * writeUtf, which throws for a string longer than 32767 characters.
     */
    public void writeUtf(String text) {
        byte[] raw = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(raw.length);
        for (byte b : raw) writeByte(b);
    }

    /**
     * Accepts any length the buffer still holds, whereas Minecraft's readUtf also rejects a string
     * longer than 32767 characters.
     */
    public String readUtf() {
        int length = readVarInt();
        if (length > readableBytes()) throw new IndexOutOfBoundsException("String longer than the buffer");
        String text = new String(bytes, readerIndex, length, StandardCharsets.UTF_8);
        readerIndex += length;
        return text;
    }
}

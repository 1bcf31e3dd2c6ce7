// Stand-in for Minecraft's FriendlyByteBuf: a growable byte buffer with VarInts.
package net.minecraft.network;

import java.util.Arrays;

public class FriendlyByteBuf {
    private byte[] data;
    private int writer, reader;

    public FriendlyByteBuf() { data = new byte[64]; }
    public FriendlyByteBuf(byte[] bytes) { data = bytes; writer = bytes.length; }

    public void writeBytes(byte[] b) {
        if (writer + b.length > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writer + b.length));
        System.arraycopy(b, 0, data, writer, b.length);
        writer += b.length;
    }

    /**
     * This returns a fresh byte array, whereas FriendlyByteBuf inherits Netty's readBytes(int),
     * which returns a new ByteBuf.
     */
    public byte[] readBytes(int n) {
        if (n < 0 || reader + n > writer) throw new IndexOutOfBoundsException("read " + n + " of " + (writer - reader) + " bytes");
        byte[] b = Arrays.copyOfRange(data, reader, reader + n);
        reader += n;
        return b;
    }

    public void writeVarInt(int v) {
        while ((v & ~0x7F) != 0) { writeBytes(new byte[]{(byte) ((v & 0x7F) | 0x80)}); v >>>= 7; }
        writeBytes(new byte[]{(byte) v});
    }

    public int readVarInt() {
        int v = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = readBytes(1)[0];
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
        throw new IllegalArgumentException("VarInt too big");
    }

    public byte[] toByteArray() { return Arrays.copyOf(data, writer); }
}

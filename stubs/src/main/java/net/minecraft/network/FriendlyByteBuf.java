/* Stand-in for Minecraft's FriendlyByteBuf (1.20.1, SRG names): a byte buffer written then read, with netty's own names for the plain values. */
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class FriendlyByteBuf {
    private byte[] bytes = new byte[64];
    private int read;
    private int write;

    public FriendlyByteBuf() {}

    /** writeUtf(text, maxLength) */
    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        m_130130_(b.length);
        put(b);
        return this;
    }

    /** writeByteArray */
    public FriendlyByteBuf m_130087_(byte[] array) {
        m_130130_(array.length);
        put(array);
        return this;
    }

    /** readByteArray(maxLength) */
    public byte[] m_130101_(int maxLength) {
        int n = m_130242_();
        byte[] b = Arrays.copyOfRange(bytes, read, read + n);
        read += n;
        return b;
    }

    /** writeVarInt */
    public FriendlyByteBuf m_130130_(int value) { return writeInt(value); }

    /** readUtf(maxLength) */
    public String m_130136_(int maxLength) {
        int n = m_130242_();
        String s = new String(bytes, read, n, StandardCharsets.UTF_8);
        read += n;
        return s;
    }

    /** readVarInt */
    public int m_130242_() { return readInt(); }

    /** writeCollection */
    public <T> void m_236828_(Collection<T> items, BiConsumer<FriendlyByteBuf, T> writer) {
        m_130130_(items.size());
        for (T t : items) writer.accept(this, t);
    }

    /** readList */
    public <T> List<T> m_236845_(Function<FriendlyByteBuf, T> reader) {
        int n = m_130242_();
        List<T> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(reader.apply(this));
        return out;
    }

    private void put(byte[] b) {
        if (write + b.length > bytes.length) bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, write + b.length));
        System.arraycopy(b, 0, bytes, write, b.length);
        write += b.length;
    }

    public boolean readBoolean() { return bytes[read++] != 0; }

    public double readDouble() { return Double.longBitsToDouble(readLong()); }

    public float readFloat() { return Float.intBitsToFloat(readInt()); }

    public int readInt() {
        int v = 0;
        for (int i = 0; i < 4; i++) v = (v << 8) | (bytes[read++] & 0xFF);
        return v;
    }

    public long readLong() { return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL); }

    /** Bytes written and not yet read. */
    public int readableBytes() { return write - read; }

    public FriendlyByteBuf writeBoolean(boolean v) { put(new byte[] {(byte) (v ? 1 : 0)}); return this; }

    public FriendlyByteBuf writeDouble(double v) { return writeLong(Double.doubleToLongBits(v)); }

    public FriendlyByteBuf writeFloat(float v) { return writeInt(Float.floatToIntBits(v)); }

    public FriendlyByteBuf writeInt(int v) {
        put(new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v});
        return this;
    }

    public FriendlyByteBuf writeLong(long v) {
        writeInt((int) (v >>> 32));
        return writeInt((int) v);
    }
}

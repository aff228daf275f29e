/* Stand-in for Minecraft's FriendlyByteBuf (1.20.1, SRG names): a growable byte buffer with Minecraft's encodings (VarInt, UTF with caps, UUID, NBT, lists). */
package net.minecraft.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public class FriendlyByteBuf {
    private byte[] bytes = new byte[64];
    private int readerIndex;
    private int writerIndex;

    /**
     * Minecraft's version wraps a netty ByteBuf given to its constructor; this stub owns a plain
     * array of 64 bytes that grows as data is written.
     */
    public FriendlyByteBuf() {
    }

    private void ensure(int more) {
        if (writerIndex + more > bytes.length) bytes = java.util.Arrays.copyOf(bytes, Math.max(bytes.length * 2, writerIndex + more));
    }

    private byte next() {
        if (readerIndex >= writerIndex) throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + 1 exceeds writerIndex(" + writerIndex + ")");
        return bytes[readerIndex++];
    }

    /** readEnum */
    public <T extends Enum<T>> T m_130066_(Class<T> type) { return type.getEnumConstants()[m_130242_()]; }

    /** writeEnum */
    public FriendlyByteBuf m_130068_(Enum<?> value) { return m_130130_(value.ordinal()); }

    /** writeUtf */
    public FriendlyByteBuf m_130072_(String s, int max) {
        // Minecraft throws EncoderException here and also rejects strings whose UTF-8 bytes exceed
        // three times max; this stub checks only the character count and throws
        // IllegalArgumentException.
        if (s.length() > max) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + max + ")");
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        m_130130_(b.length);
        writeBytes(b);
        return this;
    }

    /** writeUUID */
    public FriendlyByteBuf m_130077_(UUID id) { writeLong(id.getMostSignificantBits()); writeLong(id.getLeastSignificantBits()); return this; }

    /** writeNbt */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        // Minecraft writes the tag's NBT bytes directly with no length prefix; this stub writes a
        // 1 marker and a VarInt length first, so its bytes are not Minecraft's wire format.
        if (tag == null) { writeByte(0); return this; }
        writeByte(1);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            NbtIo.m_128947_(tag, out);
            m_130087_(out.toByteArray());
        } catch (IOException e) { throw new UncheckedIOException(e); }
        return this;
    }

    /** writeByteArray */
    public FriendlyByteBuf m_130087_(byte[] b) { m_130130_(b.length); writeBytes(b); return this; }

    /** readByteArray */
    public byte[] m_130101_(int max) {
        int n = m_130242_();
        if (n > max) throw new IllegalStateException("ByteArray with size " + n + " is bigger than allowed " + max);
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = next();
        return b;
    }

    /** writeVarLong */
    public FriendlyByteBuf m_130103_(long v) {
        while ((v & -128L) != 0L) { writeByte((int) (v & 127L) | 128); v >>>= 7; }
        writeByte((int) v);
        return this;
    }

    /** writeVarInt */
    public FriendlyByteBuf m_130130_(int v) {
        while ((v & -128) != 0) { writeByte(v & 127 | 128); v >>>= 7; }
        writeByte(v);
        return this;
    }

    /** readBlockPos */
    public BlockPos m_130135_() { return new BlockPos(readInt(), readInt(), readInt()); }

    /** readUtf */
    public String m_130136_(int max) {
        int n = m_130242_();
        if (n > max * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + max * 3 + ")");
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = next();
        String s = new String(b, StandardCharsets.UTF_8);
        if (s.length() > max) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + max + ")");
        return s;
    }

    /** readVarInt */
    public int m_130242_() {
        int v = 0, shift = 0;
        byte b;
        do {
            b = next();
            v |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 128) != 0);
        return v;
    }

    /** readVarLong */
    public long m_130258_() {
        long v = 0L;
        int shift = 0;
        byte b;
        do {
            b = next();
            v |= (long) (b & 127) << shift;
            shift += 7;
            if (shift > 70) throw new RuntimeException("VarLong too big");
        } while ((b & 128) != 0);
        return v;
    }

    /** readUUID */
    public UUID m_130259_() { return new UUID(readLong(), readLong()); }

    /** readNbt */
    public CompoundTag m_130260_() {
        // Minecraft caps a read tag at 2 MiB through an NbtAccounter; this stub sets no cap.
        if (readByte() == 0) return null;
        try {
            return NbtIo.m_128939_(new ByteArrayInputStream(m_130101_(Integer.MAX_VALUE)));
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** writeBlockPos */
    public FriendlyByteBuf m_130064_(BlockPos pos) { writeInt(pos.m_123341_()); writeInt(pos.m_123342_()); return writeInt(pos.m_123343_()); }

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

    public boolean readBoolean() { return next() != 0; }

    public byte readByte() { return next(); }

    public double readDouble() { return Double.longBitsToDouble(readLong()); }

    public float readFloat() { return Float.intBitsToFloat(readInt()); }

    public int readInt() { return (next() & 255) << 24 | (next() & 255) << 16 | (next() & 255) << 8 | next() & 255; }

    public long readLong() { return (long) readInt() << 32 | readInt() & 0xFFFFFFFFL; }

    public int readableBytes() { return writerIndex - readerIndex; }

    public FriendlyByteBuf writeBoolean(boolean v) { return writeByte(v ? 1 : 0); }

    public FriendlyByteBuf writeByte(int v) { ensure(1); bytes[writerIndex++] = (byte) v; return this; }

    public FriendlyByteBuf writeBytes(byte[] b) { ensure(b.length); System.arraycopy(b, 0, bytes, writerIndex, b.length); writerIndex += b.length; return this; }

    public FriendlyByteBuf writeDouble(double v) { return writeLong(Double.doubleToLongBits(v)); }

    public FriendlyByteBuf writeFloat(float v) { return writeInt(Float.floatToIntBits(v)); }

    public FriendlyByteBuf writeInt(int v) { writeByte(v >>> 24); writeByte(v >>> 16); writeByte(v >>> 8); return writeByte(v); }

    public FriendlyByteBuf writeLong(long v) { writeInt((int) (v >>> 32)); return writeInt((int) v); }
}

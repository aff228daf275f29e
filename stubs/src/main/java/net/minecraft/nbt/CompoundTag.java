/* Stand-in for Minecraft's CompoundTag (1.20.1, SRG names): named tags, kept in a real map. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * getBoolean is true only for a ByteTag that is not zero. Minecraft reads any numeric tag through
 * getByte, so an IntTag holding 1 counts as true there but false here.
 */
public class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    /**
     * Keys keep the order they were put in, so write, copy and toString follow that order.
     * Minecraft's compound uses a HashMap, which keeps no such order.
     */
    public CompoundTag() { this(new LinkedHashMap<>()); }

    private CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    @Override
    public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    /** getUUID: from a four-int array. */
    public UUID m_128342_(String key) {
        int[] a = m_128465_(key);
        // Anything but a four-int array gives the UUID 0-0 here, whereas Minecraft's getUUID
        // throws.
        return a.length == 4 ? new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL)) : new UUID(0, 0);
    }

    /** putByte */
    public void m_128344_(String key, byte value) { tags.put(key, ByteTag.m_128266_(value)); }

    /** putDouble */
    public void m_128347_(String key, double value) { tags.put(key, DoubleTag.m_128500_(value)); }

    /** putFloat */
    public void m_128350_(String key, float value) { tags.put(key, FloatTag.m_128566_(value)); }

    /** putLong */
    public void m_128356_(String key, long value) { tags.put(key, LongTag.m_128882_(value)); }

    /** putString */
    public void m_128359_(String key, String value) { tags.put(key, StringTag.m_129297_(value)); }

    /** putUUID: as four ints. */
    public void m_128362_(String key, UUID value) {
        long m = value.getMostSignificantBits(), l = value.getLeastSignificantBits();
        m_128385_(key, new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }

    /** put */
    public Tag m_128365_(String key, Tag value) { return tags.put(key, value); }

    /** putShort */
    public void m_128376_(String key, short value) { tags.put(key, ShortTag.m_129258_(value)); }

    /** putBoolean */
    public void m_128379_(String key, boolean value) { tags.put(key, ByteTag.m_128273_(value)); }

    /** putByteArray */
    public void m_128382_(String key, byte[] value) { tags.put(key, new ByteArrayTag(value)); }

    /** putIntArray */
    public void m_128385_(String key, int[] value) { tags.put(key, new IntArrayTag(value)); }

    /** putLongArray */
    public void m_128388_(String key, long[] value) { tags.put(key, new LongArrayTag(value)); }

    /** hasUUID */
    public boolean m_128403_(String key) { return tags.get(key) instanceof IntArrayTag a && a.m_128648_().length == 4; }

    /** putInt */
    public void m_128405_(String key, int value) { tags.put(key, IntTag.m_128679_(value)); }

    /** get */
    public Tag m_128423_(String key) { return tags.get(key); }

    /** contains(key, type): 99 matches any number. */
    public boolean m_128425_(String key, int type) {
        Tag t = tags.get(key);
        if (t == null) return false;
        return t.m_7060_() == type || type == 99 && number(t) != null;
    }

    /** getAllKeys */
    public Set<String> m_128431_() { return tags.keySet(); }

    /** getList(key, element type): the stored list when it holds that type or is empty, else a new empty one. */
    public ListTag m_128437_(String key, int type) {
        return tags.get(key) instanceof ListTag l && (l.isEmpty() || l.m_7264_() == type) ? l : new ListTag();
    }

    /** contains */
    public boolean m_128441_(String key) { return tags.containsKey(key); }

    /** getByte */
    public byte m_128445_(String key) { Number n = number(tags.get(key)); return n == null ? 0 : n.byteValue(); }

    /** getShort */
    public short m_128448_(String key) { Number n = number(tags.get(key)); return n == null ? 0 : n.shortValue(); }

    /** getInt: 0 when absent or not a number. */
    public int m_128451_(String key) { Number n = number(tags.get(key)); return n == null ? 0 : n.intValue(); }

    /** getLong */
    public long m_128454_(String key) { Number n = number(tags.get(key)); return n == null ? 0 : n.longValue(); }

    /** isEmpty */
    public boolean m_128456_() { return tags.isEmpty(); }

    /** getFloat */
    public float m_128457_(String key) { Number n = number(tags.get(key)); return n == null ? 0 : n.floatValue(); }

    /** getDouble */
    public double m_128459_(String key) { Number n = number(tags.get(key)); return n == null ? 0 : n.doubleValue(); }

    /** getString: "" when absent or not a string. */
    public String m_128461_(String key) { return tags.get(key) instanceof StringTag t ? t.m_7916_() : ""; }

    /** getByteArray */
    public byte[] m_128463_(String key) { return tags.get(key) instanceof ByteArrayTag a ? a.m_128227_() : new byte[0]; }

    /** getIntArray */
    public int[] m_128465_(String key) { return tags.get(key) instanceof IntArrayTag a ? a.m_128648_() : new int[0]; }

    /** getLongArray */
    public long[] m_128467_(String key) { return tags.get(key) instanceof LongArrayTag a ? a.m_128851_() : new long[0]; }

    /** getCompound: an empty one when absent. */
    public CompoundTag m_128469_(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    /** getBoolean: false when absent or not a number. */
    public boolean m_128471_(String key) { return tags.get(key) instanceof ByteTag b && b.m_7063_() != 0; }

    /** remove */
    public void m_128473_(String key) { tags.remove(key); }

    /** copy */
    @Override
    public CompoundTag m_6426_() {
        Map<String, Tag> copy = new LinkedHashMap<>();
        tags.forEach((k, v) -> copy.put(k, v.m_6426_()));
        return new CompoundTag(copy);
    }

    /** write: each named tag, then the end byte. */
    @Override
    public void m_6434_(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().m_7060_());
            out.writeUTF(e.getKey());
            e.getValue().m_6434_(out);
        }
        out.writeByte(0);
    }

    @Override
    public byte m_7060_() { return 10; }

    /** The numeric value under a key, or null. */
    private Number number(String key) {
        Tag t = tags.get(key);
        if (t instanceof ByteTag b) return b.m_7063_();
        if (t instanceof ShortTag sh) return sh.m_7053_();
        if (t instanceof IntTag i) return i.m_7047_();
        if (t instanceof LongTag l) return l.m_7046_();
        if (t instanceof FloatTag f) return f.m_7057_();
        if (t instanceof DoubleTag d) return d.m_7061_();
        return null;
    }

    /**
     * Prints as a Java map, {a=1, b="x"}, not as the SNBT form {a:1,b:"x"} that Minecraft prints.
     */
    @Override
    public String toString() { return tags.toString(); }

    private static Number number(Tag t) {
        if (t instanceof ByteTag b) return b.m_7063_();
        if (t instanceof ShortTag sh) return sh.m_7053_();
        if (t instanceof IntTag i) return i.m_7047_();
        if (t instanceof LongTag l) return l.m_7046_();
        if (t instanceof FloatTag f) return f.m_7057_();
        if (t instanceof DoubleTag d) return d.m_7061_();
        return null;
    }

    /** size */
    public int m_128440_() { return tags.size(); }
}

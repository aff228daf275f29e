/* Stand-in for Minecraft's CompoundTag (1.20.1, SRG names): named tags, kept in a real map. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    public CompoundTag() { this(new LinkedHashMap<>()); }

    private CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    @Override
    public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    /** put */
    public Tag m_128365_(String key, Tag value) { return tags.put(key, value); }

    /** putBoolean */
    public void m_128379_(String key, boolean value) { tags.put(key, ByteTag.m_128273_(value)); }

    /** get */
    public Tag m_128423_(String key) { return tags.get(key); }

    /** getAllKeys */
    public Set<String> m_128431_() { return tags.keySet(); }

    /** contains */
    public boolean m_128441_(String key) { return tags.containsKey(key); }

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

    @Override
    public String toString() { return tags.toString(); }
}

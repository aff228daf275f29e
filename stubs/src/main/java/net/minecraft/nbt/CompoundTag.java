/* Stand-in for Minecraft's CompoundTag (1.20.1, SRG names): named tags, kept in a real map. */
package net.minecraft.nbt;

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

    @Override
    public byte m_7060_() { return 10; }

    @Override
    public String toString() { return tags.toString(); }
}

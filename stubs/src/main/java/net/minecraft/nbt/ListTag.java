/* Stand-in for Minecraft's ListTag (1.20.1, SRG names): a list of tags of one type, a real list. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    public ListTag() {}

    @Override
    public void add(int index, Tag tag) { list.add(index, tag); }

    @Override
    public Tag get(int index) { return list.get(index); }

    /** getCompound: an empty one when out of range or not a compound. */
    public CompoundTag m_128728_(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** getInt */
    public int m_128763_(int index) { return index >= 0 && index < list.size() && list.get(index) instanceof IntTag t ? t.m_7047_() : 0; }

    /** getString: "" when out of range; the string form of any other tag. */
    public String m_128778_(int index) { return index >= 0 && index < list.size() ? list.get(index).m_7916_() : ""; }

    /** copy */
    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.add(t.m_6426_());
        return copy;
    }

    /** write: element type, count, payloads. */
    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeByte(m_7264_());
        out.writeInt(list.size());
        for (Tag t : list) t.m_6434_(out);
    }

    @Override
    public byte m_7060_() { return 9; }

    /** getElementType: the type of the first element; 0 when empty. */
    public int m_7264_() { return list.isEmpty() ? 0 : list.get(0).m_7060_(); }

    @Override
    public Tag remove(int index) { return list.remove(index); }

    @Override
    public Tag set(int index, Tag tag) { return list.set(index, tag); }

    @Override
    public int size() { return list.size(); }

    /** getDouble(index): 0 when it is no double. */
    public double m_128772_(int index) { return index < list.size() && list.get(index) instanceof DoubleTag d ? d.m_7061_() : 0; }
}

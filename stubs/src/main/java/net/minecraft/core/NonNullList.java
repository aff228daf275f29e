/* Stand-in for Minecraft's NonNullList (1.20.1, SRG names): a list with no nulls; a fixed-size one clears back to its default. */
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NonNullList<E> extends AbstractList<E> {
    private final E defaultValue;
    private final List<E> list;

    protected NonNullList(List<E> list, E defaultValue) {
        this.list = list;
        this.defaultValue = defaultValue;
    }

    /** create: a growable list. */
    public static <E> NonNullList<E> m_122779_() { return new NonNullList<>(new ArrayList<>(), null); }

    /** withSize: a fixed-size list filled with the default. */
    @SuppressWarnings("unchecked")
    public static <E> NonNullList<E> m_122780_(int size, E fill) {
        Object[] all = new Object[size];
        Arrays.fill(all, fill);
        return new NonNullList<>(Arrays.asList((E[]) all), fill);
    }

    @Override
    public void add(int index, E value) { list.add(index, value); }

    @Override
    public void clear() {
        if (defaultValue == null) list.clear();
        else for (int i = 0; i < list.size(); i++) list.set(i, defaultValue);
    }

    @Override
    public E get(int index) { return list.get(index); }

    @Override
    public E remove(int index) { return list.remove(index); }

    @Override
    public E set(int index, E value) { return list.set(index, value); }

    @Override
    public int size() { return list.size(); }
}

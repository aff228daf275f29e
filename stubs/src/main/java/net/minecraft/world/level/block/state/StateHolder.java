/* Stand-in for Minecraft's StateHolder (1.20.1, SRG names): one combination of property values; setValue answers the holder of the other combination. */
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O f_61112_;
    private Map<Map<Property<?>, Comparable<?>>, S> table;
    private final Map<Property<?>, Comparable<?>> values;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.f_61112_ = owner;
        this.values = values;
    }

    void link(Map<Map<Property<?>, Comparable<?>>, S> table) { this.table = table; }

    /** setValue */
    public <T extends Comparable<T>, V extends T> S m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + f_61112_);
        Map<Property<?>, Comparable<?>> wanted = new LinkedHashMap<>(values);
        wanted.put(property, value);
        S s = table.get(wanted);
        if (s == null) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + f_61112_);
        return s;
    }

    /** hasProperty */
    public boolean m_61138_(Property<?> property) { return values.containsKey(property); }

    /** getValue */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + f_61112_);
        return (T) v;
    }

    /** getValues */
    public Map<Property<?>, Comparable<?>> m_61148_() { return values; }

    /**
     * Minecraft writes the values as name=value pairs in square brackets, while this stub appends
     * the map's own toString, in braces.
     */
    @Override
    public String toString() { return f_61112_ + (values.isEmpty() ? "" : values.toString()); }
}

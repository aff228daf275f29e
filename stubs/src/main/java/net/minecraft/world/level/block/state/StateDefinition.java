/* Stand-in for Minecraft's StateDefinition (1.20.1, SRG names): every state of a block, one object per combination of property values. */
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final List<Property<?>> properties;
    private final List<S> states = new ArrayList<>();

    @SuppressWarnings({"unchecked", "rawtypes"})
    private StateDefinition(O owner, List<Property<?>> properties, BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        // Properties keep the order they were added in, while Minecraft sorts them by name, so
        // getProperties, the order of states and the state any returns can differ.
        this.properties = List.copyOf(properties);
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> p : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> c : combos)
                for (Object v : p.m_6908_()) { Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c); m.put(p, (Comparable) v); next.add(m); }
            combos = next;
        }
        Map<Map<Property<?>, Comparable<?>>, S> table = new LinkedHashMap<>();
        for (Map<Property<?>, Comparable<?>> c : combos) { S s = factory.apply(owner, c); table.put(c, s); states.add(s); }
        for (S s : states) ((StateHolder) s).link(table);
    }

    /** getPossibleStates */
    public List<S> m_61056_() { return states; }

    /** any */
    public S m_61090_() { return states.get(0); }

    /** getProperties */
    public java.util.Collection<Property<?>> m_61092_() { return properties; }

    public static class Builder<O, S> {
        private final O owner;
        /**
         * Nothing here checks property names, duplicates or properties with fewer than two values,
         * all of which Minecraft's builder rejects.
         */
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) { this.owner = owner; }

        /** create */
        public StateDefinition<O, S> m_61101_(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }

        /** add */
        public Builder<O, S> m_61104_(Property<?>... more) { properties.addAll(List.of(more)); return this; }
    }
}

/* Stand-in for Minecraft's AttributeSupplier (1.20.1, SRG names): an entity type's attributes and their base values. */
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeSupplier {
    private final Map<Attribute, Double> base;

    AttributeSupplier(Map<Attribute, Double> base) { this.base = base; }

    /** A fresh instance of each attribute, at its base value. */
    public Map<Attribute, AttributeInstance> instances() {
        Map<Attribute, AttributeInstance> out = new LinkedHashMap<>();
        base.forEach((a, v) -> out.put(a, new AttributeInstance(a, v)));
        return out;
    }

    /** This supplier with one more attribute at the given base value. */
    AttributeSupplier with(Attribute attribute, double value) {
        Map<Attribute, Double> more = new LinkedHashMap<>(base);
        more.put(attribute, value);
        return new AttributeSupplier(more);
    }

    /** builder */
    public static Builder m_22244_() { return new Builder(); }

    public static class Builder {
        private final Map<Attribute, Double> base = new LinkedHashMap<>();

        /** build */
        public AttributeSupplier m_22265_() { return new AttributeSupplier(new LinkedHashMap<>(base)); }

        /** add at the attribute's default */
        public Builder m_22266_(Attribute attribute) { return m_22268_(attribute, attribute.m_22082_()); }

        /** add */
        public Builder m_22268_(Attribute attribute, double value) { base.put(attribute, value); return this; }
    }
}

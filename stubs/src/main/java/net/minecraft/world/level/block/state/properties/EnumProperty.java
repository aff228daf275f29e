/* Stand-in for Minecraft's EnumProperty (1.20.1, SRG names): a block state property over an enum's values. */
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final Class<T> type;

    protected EnumProperty(String name, Class<T> type) {
        super(name);
        this.type = type;
    }

    /** create */
    public static <T extends Enum<T>> EnumProperty<T> m_61587_(String name, Class<T> type) { return new EnumProperty<>(name, type); }

    /** getPossibleValues */
    @Override
    public Collection<T> m_6908_() { return List.of(type.getEnumConstants()); }
}

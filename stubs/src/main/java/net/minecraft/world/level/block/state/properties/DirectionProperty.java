/* Stand-in for Minecraft's DirectionProperty (1.20.1): a property holding a direction. */
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;

import net.minecraft.core.Direction;

/**
 * Unlike Minecraft's, this stub extends Property rather than EnumProperty and has a public
 * constructor.
 */
public class DirectionProperty extends Property<Direction> {
    private final List<Direction> values;

    public DirectionProperty(String name, Direction... values) {
        super(name);
        this.values = List.of(values);
    }

    @Override
    public Collection<Direction> m_6908_() { return values; }
}

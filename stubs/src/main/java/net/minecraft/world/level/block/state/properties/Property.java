/* Stand-in for Minecraft's Property (1.20.1, SRG names): a named block state property and its values. */
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) { this.name = name; }

    /** getName */
    public String m_61708_() { return name; }

    /** getPossibleValues */
    public abstract Collection<T> m_6908_();

    @Override
    public String toString() { return name; }
}

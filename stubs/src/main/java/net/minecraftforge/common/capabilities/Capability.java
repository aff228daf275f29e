/* Stand-in for Forge's Capability: a named kind of interface that block entities and others can offer. */
package net.minecraftforge.common.capabilities;

public final class Capability<T> {
    private final String name;

    public Capability(String name) { this.name = name; }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}

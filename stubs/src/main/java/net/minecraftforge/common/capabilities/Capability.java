/* Stand-in for Forge's Capability: a named kind of interface that block entities and others can offer. */
package net.minecraftforge.common.capabilities;

public final class Capability<T> {
    private final String name;

    public Capability(String name) { this.name = name; }

    public String getName() { return name; }

    /** The instance when the asked capability is this one, else empty. */
    public <R> net.minecraftforge.common.util.LazyOptional<R> orEmpty(Capability<R> toCheck, net.minecraftforge.common.util.LazyOptional<T> inst) {
        return this == toCheck ? inst.cast() : net.minecraftforge.common.util.LazyOptional.empty();
    }

    @Override
    public String toString() { return name; }
}

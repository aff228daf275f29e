/* Stand-in for Minecraft's SimpleParticleType (1.20.1, SRG names): a particle kind with no options. */
package net.minecraft.core.particles;

public class SimpleParticleType implements ParticleOptions {
    /** The particle's id. */
    public final String id;
    private final String name;

    public SimpleParticleType(String name) {
        this.name = name;
        this.id = name;
    }

    @Override
    public String toString() { return name; }
}

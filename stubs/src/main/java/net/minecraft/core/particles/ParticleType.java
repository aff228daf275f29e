/* Stand-in for Minecraft's ParticleType (1.20.1, SRG names): a particle kind whose options carry data. */
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
    private final String id;

    public ParticleType(String id) { this.id = id; }

    @Override
    public String toString() { return id; }
}

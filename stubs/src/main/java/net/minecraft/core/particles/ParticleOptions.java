/* Stand-in for Minecraft's ParticleOptions (1.20.1, SRG names): what a particle is. */
package net.minecraft.core.particles;

public interface ParticleOptions {
}

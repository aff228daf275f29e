/* Stand-in for Minecraft's DustParticleOptions (1.20.1, SRG names): coloured dust of a size. */
package net.minecraft.core.particles;

import org.joml.Vector3f;

public record DustParticleOptions(Vector3f color, float scale) implements ParticleOptions {
}

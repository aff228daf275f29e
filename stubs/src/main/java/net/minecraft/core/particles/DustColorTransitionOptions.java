/* Stand-in for Minecraft's DustColorTransitionOptions (1.20.1, SRG names): dust that fades from one colour to another. */
package net.minecraft.core.particles;

import org.joml.Vector3f;

public record DustColorTransitionOptions(Vector3f fromColor, Vector3f toColor, float scale) implements ParticleOptions {
}

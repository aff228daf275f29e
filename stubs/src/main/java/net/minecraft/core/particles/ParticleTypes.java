/* Stand-in for Minecraft's ParticleTypes (1.20.1, SRG names): the vanilla particles the mods show. */
package net.minecraft.core.particles;

public final class ParticleTypes {
    /** FLAME */
    public static final SimpleParticleType f_123744_ = new SimpleParticleType("flame");
    /** SMOKE */
    public static final SimpleParticleType f_123762_ = new SimpleParticleType("smoke");
    /** SPLASH */
    public static final SimpleParticleType f_123769_ = new SimpleParticleType("splash");
    /** CLOUD */
    public static final SimpleParticleType f_123790_ = new SimpleParticleType("cloud");
    /** BUBBLE */
    public static final SimpleParticleType f_123796_ = new SimpleParticleType("bubble");

    private ParticleTypes() {}
}

/* Stand-in for Minecraft's MobEffects (1.20.1, SRG names): the vanilla effects the mods give. */
package net.minecraft.world.effect;

public final class MobEffects {
    /** MOVEMENT_SLOWDOWN */
    public static final MobEffect f_19597_ = new MobEffect("slowness");

    private MobEffects() {}
}

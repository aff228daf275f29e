/* Stand-in for Minecraft's SoundEvents (1.20.1, SRG names): the vanilla sounds the mods play. */
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    /** BELL_BLOCK */
    public static final SoundEvent f_11699_ = of("block.bell.use");
    /** BOAT_PADDLE_WATER */
    public static final SoundEvent f_11886_ = of("entity.boat.paddle_water");
    /** GENERIC_SPLASH */
    public static final SoundEvent f_11917_ = of("entity.generic.splash");
    /** FIRE_EXTINGUISH */
    public static final SoundEvent f_11937_ = of("block.fire.extinguish");
    /** FLINTANDSTEEL_USE */
    public static final SoundEvent f_11942_ = of("item.flintandsteel.use");

    private SoundEvents() {}

    private static SoundEvent of(String id) { return new SoundEvent(new ResourceLocation(id)); }
}

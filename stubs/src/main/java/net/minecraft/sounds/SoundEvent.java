/* Stand-in for Minecraft's SoundEvent (1.20.1, SRG names): a sound, named by its location. */
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;

    // Whatever names a sound first, the vanilla ones are registered by then (SoundEvents does it).
    static {
        try {
            Class.forName("net.minecraft.sounds.SoundEvents");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private SoundEvent(ResourceLocation location) { this.location = location; }

    /** getLocation */
    public ResourceLocation m_11660_() { return location; }

    /** createVariableRangeEvent */
    public static SoundEvent m_262824_(ResourceLocation location) { return new SoundEvent(location); }

    @Override
    public String toString() { return "SoundEvent{" + location + "}"; }
}

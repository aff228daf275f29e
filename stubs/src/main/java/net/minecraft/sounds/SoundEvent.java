/* Stand-in for Minecraft's SoundEvent (1.20.1): a named sound. */
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    public final ResourceLocation location;

    public SoundEvent(ResourceLocation location) { this.location = location; }

    @Override
    public String toString() { return "SoundEvent[" + location + "]"; }
}

/* Stand-in for Minecraft's AbstractTickableSoundInstance (1.20.1, SRG names): a playing sound that updates itself each tick. */
package net.minecraft.client.resources.sounds;

public abstract class AbstractTickableSoundInstance implements SoundInstance {
}

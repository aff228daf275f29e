/* Stand-in for Minecraft's SimpleSoundInstance (1.20.1, SRG names): a one-shot sound. */
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance implements SoundInstance {
}

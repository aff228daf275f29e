/* Stand-in for Minecraft's SoundInstance (1.20.1, SRG names): a sound the client plays. */
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}

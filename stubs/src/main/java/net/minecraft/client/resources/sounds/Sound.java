/* Stand-in for Minecraft's Sound (1.20.1, SRG names): one sound file that an event may play, at its own volume and pitch. */
package net.minecraft.client.resources.sounds;

public class Sound {
    /** The file's volume and pitch, which a sound instance's own are multiplied by. */
    final float volume, pitch;

    public Sound(float volume, float pitch) {
        this.volume = volume;
        this.pitch = pitch;
    }
}

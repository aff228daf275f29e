/* Stand-in for Minecraft's SoundManager (1.20.1, SRG names): the client's sounds; the stand-in keeps what was played and plays nothing. */
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    /** What was played, oldest first. */
    public final List<SoundInstance> played = new ArrayList<>();

    /** play */
    public void m_120367_(SoundInstance sound) { played.add(sound); }
}

/* Stand-in for Minecraft's SoundManager (1.20.1, SRG names): plays nothing, keeps the sounds started so a run can see them. */
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    /** The sounds started, in order (the host's record). */
    public final List<SoundInstance> played = new ArrayList<>();

    /** play */
    public void m_120367_(SoundInstance sound) { played.add(sound); }

    /** stop(sound) */
    public void m_120399_(SoundInstance sound) { played.remove(sound); }
}

/* Stand-in for Minecraft's SoundManager (1.20.1, SRG names): plays nothing, keeps the sounds started so a run can see them; it holds no sound files, so each event has one sound at volume and pitch 1. */
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;

public class SoundManager {
    /** The sounds started, in order (the host's record). */
    public final List<SoundInstance> played = new ArrayList<>();

    /** play: as the engine does, PlaySoundEvent may swap or drop the sound first, and what plays is then resolved. */
    public void m_120367_(SoundInstance sound) {
        PlaySoundEvent e = new PlaySoundEvent(sound);
        MinecraftForge.EVENT_BUS.post(e);
        if (e.getSound() == null) return;
        e.getSound().m_6775_(this);
        played.add(e.getSound());
    }

    /** getSoundEvent */
    public WeighedSoundEvents m_120384_(net.minecraft.resources.ResourceLocation location) { return new WeighedSoundEvents(List.of(new Sound(1.0F, 1.0F))); }

    /** stop(sound) */
    public void m_120399_(SoundInstance sound) { played.remove(sound); }
}

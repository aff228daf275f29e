/* Stand-in for Minecraft's WeighedSoundEvents (1.20.1, SRG names): the sounds that one event may play, one picked each time. */
package net.minecraft.client.sounds;

import java.util.List;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.util.RandomSource;

public class WeighedSoundEvents {
    private final List<Sound> sounds;

    public WeighedSoundEvents(List<Sound> sounds) { this.sounds = sounds; }

    /** getSound(random) */
    public Sound m_213718_(RandomSource random) { return sounds.get(random.m_188503_(sounds.size())); }
}

/* Stand-in for Minecraft's ClientLevel (1.20.1, SRG names): the client's copy of a level; its particles and sounds are kept, not shown. */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class ClientLevel extends Level {
    /** The particles and sounds asked for, oldest first. */
    public final List<Object> effects = new ArrayList<>();
    private final List<LocalPlayer> players = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension, int minY, int height, ChunkGenerator generator) {
        super(dimension, true, minY, height, generator);
    }

    /** players */
    @Override
    public List<LocalPlayer> m_6907_() { return players; }

    /** addParticle */
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) { effects.add(particle); }

    /** playLocalSound */
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delayed) {
        effects.add(sound);
    }
}

/* Stand-in for Minecraft's ClientLevel (1.20.1, SRG names): the client's copy of a level; the entities the client adds by id and its players. */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class ClientLevel extends Level {
    /** The particles and sounds asked for, oldest first. */
    public final List<Object> effects = new ArrayList<>();
    private final List<LocalPlayer> players = new ArrayList<>();
    public ClientLevel(ResourceKey<Level> dimension, int minY, int height, ChunkGenerator generator) {
        super(dimension, true, minY, height, generator);
    }

    /** addEntity: puts an entity the client made into the level under the given id. */
    public void m_104627_(int id, Entity entity) {
        entity.m_20234_(id);
        entities.removeIf(e -> e.m_19879_() == id);
        entities.add(entity);
    }

    /** removeEntity */
    public void m_171642_(int id, Entity.RemovalReason reason) { entities.removeIf(e -> e.m_19879_() == id); }

    /** players */
    @Override
    public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof AbstractClientPlayer p) out.add(p);
        return out;
    }

    /** addParticle */
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) { effects.add(particle); }

    /** playLocalSound */
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delayed) {
        effects.add(sound);
    }

    /** getPlayerByUUID */
    public net.minecraft.world.entity.player.Player m_46003_(java.util.UUID id) {
        for (AbstractClientPlayer p : m_6907_()) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    /** disconnect: the client's level goes */
    public void m_7462_() { entities.clear(); }
}

/* Stand-in for Forge's ExplosionEvent: an explosion in a level; Detonate lets listeners spare blocks and entities. */
package net.minecraftforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;

public class ExplosionEvent extends Event {
    private final Explosion explosion;
    private final Level level;

    public ExplosionEvent(Level level, Explosion explosion) {
        this.level = level;
        this.explosion = explosion;
    }

    public Explosion getExplosion() { return explosion; }

    public Level getLevel() { return level; }

    /** The blocks and entities about to be hit, which listeners may remove. */
    public static class Detonate extends ExplosionEvent {
        private final List<Entity> entities;

        public Detonate(Level level, Explosion explosion, List<Entity> entities) {
            super(level, explosion);
            this.entities = entities;
        }

        public List<BlockPos> getAffectedBlocks() { return getExplosion().m_46081_(); }

        public List<Entity> getAffectedEntities() { return entities; }
    }
}

/* Stand-in for Forge's EntityJoinLevelEvent: an entity is added to a level; cancelling keeps it out. */
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class EntityJoinLevelEvent extends EntityEvent {
    private final Level level;

    public EntityJoinLevelEvent(Entity entity, Level level) {
        super(entity);
        this.level = level;
    }

    public Level getLevel() { return level; }

    /** Whether the entity comes from a saved chunk rather than being new (the host adds only new ones). */
    public boolean loadedFromDisk() { return false; }
}

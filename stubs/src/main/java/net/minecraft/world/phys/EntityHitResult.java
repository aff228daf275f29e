/* Stand-in for Minecraft's EntityHitResult (1.20.1, SRG names): a hit on an entity. */
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public class EntityHitResult extends HitResult {
    private final Entity entity;

    public EntityHitResult(Entity entity, Vec3 location) {
        super(location);
        this.entity = entity;
    }

    /** getType */
    @Override
    public Type m_6662_() { return Type.ENTITY; }

    /** getEntity */
    public Entity m_82443_() { return entity; }
}

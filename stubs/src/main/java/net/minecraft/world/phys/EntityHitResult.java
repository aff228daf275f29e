/* Stand-in for Minecraft's EntityHitResult (1.20.1, SRG names): a look that met an entity. */
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public class EntityHitResult extends HitResult {
    private final Entity entity;

    public EntityHitResult(Entity entity) {
        super(entity.m_20182_());
        this.entity = entity;
    }

    /** getEntity */
    public Entity m_82443_() { return entity; }

    /** getType */
    @Override
    public HitResult.Type m_6662_() { return HitResult.Type.ENTITY; }
}

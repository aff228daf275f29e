/* Stand-in for Minecraft's Projectile (1.20.1, SRG names): a thrown or shot entity that remembers its owner. */
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity {
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    /** getOwner */
    public Entity m_19749_() { return owner; }

    /** setOwner */
    public void m_5602_(Entity owner) { this.owner = owner; }
}

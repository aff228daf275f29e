/* Stand-in for Minecraft's DamageSource (1.20.1, SRG names): what hurt an entity: the entity that caused it and the one that dealt it. */
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Entity causing;
    private final Entity direct;

    public DamageSource(Entity direct, Entity causing) {
        this.direct = direct;
        this.causing = causing;
    }

    /** getEntity: who is to blame (the shooter of an arrow). */
    public Entity m_7639_() { return causing; }

    /** getDirectEntity: what dealt the blow (the arrow). */
    public Entity m_7640_() { return direct; }
}

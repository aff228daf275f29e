/* Stand-in for Minecraft's DamageSource (1.20.1, SRG names): what did some damage, and who. */
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Entity causing;
    private final Entity direct;
    /** What kind of harm it is (an entity's blow is "mob"). */
    public final String id;

    public DamageSource(String id, Entity direct, Entity causing) {
        this.id = id;
        this.direct = direct;
        this.causing = causing;
    }

    public DamageSource(Entity direct, Entity causing) { this("mob", direct, causing); }

    public DamageSource(String id) { this(id, null, null); }

    /** getMsgId */
    public String m_19385_() { return id; }

    /** getEntity: who is to blame. */
    public Entity m_7639_() { return causing; }

    /** getDirectEntity */
    public Entity m_7640_() { return direct; }

    @Override
    public String toString() { return "DamageSource[" + id + "]"; }
}

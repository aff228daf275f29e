/* Stand-in for Minecraft's DamageSource (1.20.1, SRG names): what did some damage, and who. */
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Entity causing;
    private final Entity direct;
    private final String type;

    public DamageSource(String type, Entity direct, Entity causing) {
        this.type = type;
        this.id = type;
        this.direct = direct;
        this.causing = causing;
    }

    public DamageSource(Entity direct, Entity causing) { this("generic", direct, causing); }

    /** getMsgId */
    public String m_19385_() { return type; }

    /** getEntity: who is to blame. */
    public Entity m_7639_() { return causing; }

    /** getDirectEntity */
    public Entity m_7640_() { return direct; }

    /** What kind of harm it is (an entity's blow is "mob"). */
    public final String id;

    public DamageSource(String id) { this(id, null, null); }

    @Override
    public String toString() { return "DamageSource[" + id + "]"; }
}

/* Stand-in for Minecraft's DamageSource (1.20.1, SRG names): what hurt an entity: the entity that caused it and the one that dealt it. */
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Entity causing;
    private final Entity direct;
    /** What kind of harm it is (an entity's blow is "mob"). */
    public final String id;

    public DamageSource(Entity direct, Entity causing) {
        this.direct = direct;
        this.causing = causing;
        this.id = "mob";
    }

    public DamageSource(String id) {
        this.direct = null;
        this.causing = null;
        this.id = id;
    }

    /** is(tag): whether this kind of harm is in the damage-type tag (its id, read as minecraft:<id>). */
    public boolean m_269533_(net.minecraft.tags.TagKey<DamageType> tag) { return tag.contains(new net.minecraft.resources.ResourceLocation(id)); }

    /** getEntity: who is to blame (the shooter of an arrow). */
    public Entity m_7639_() { return causing; }

    /** getDirectEntity: what dealt the blow (the arrow). */
    public Entity m_7640_() { return direct; }

    @Override
    public String toString() { return "DamageSource[" + id + "]"; }
}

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

    public DamageSource(String id, Entity direct, Entity causing) {
        this.id = id;
        this.direct = direct;
        this.causing = causing;
    }

    public DamageSource(net.minecraft.core.Holder<DamageType> type) { this(type, null, null); }

    public DamageSource(net.minecraft.core.Holder<DamageType> type, Entity entity) { this(type, entity, entity); }

    public DamageSource(net.minecraft.core.Holder<DamageType> type, Entity direct, Entity causing) {
        this(type.m_203543_().map(k -> k.m_135782_().toString()).orElse(type.m_203334_().f_268677_()), direct, causing);
    }

    /** getMsgId */
    public String m_19385_() { return id; }

    /** getEntity: who is to blame (the shooter of an arrow). */
    public Entity m_7639_() { return causing; }

    /** getDirectEntity: what dealt the blow (the arrow). */
    public Entity m_7640_() { return direct; }

    /** getLocalizedDeathMessage: death.attack.<id>, naming the dead and who is to blame, if anyone. */
    public net.minecraft.network.chat.Component m_6157_(net.minecraft.world.entity.LivingEntity dead) {
        return causing == null ? net.minecraft.network.chat.Component.m_237110_("death.attack." + id, dead.m_5446_())
                : net.minecraft.network.chat.Component.m_237110_("death.attack." + id + ".player", dead.m_5446_(), causing.m_5446_());
    }

    /** is(tag): the kind of harm is in the tag. */
    public boolean m_269533_(net.minecraft.tags.TagKey<DamageType> tag) { return tag.contains(net.minecraft.resources.ResourceLocation.m_135820_(id)); }

    /** is(key): the harm is of that kind. */
    public boolean m_276093_(net.minecraft.resources.ResourceKey<DamageType> key) { return key.m_135782_().equals(net.minecraft.resources.ResourceLocation.m_135820_(id)); }

    @Override
    public String toString() { return "DamageSource[" + id + "]"; }

}

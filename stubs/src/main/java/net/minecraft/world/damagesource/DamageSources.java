/* Stand-in for Minecraft's DamageSources (1.20.1, SRG names): makes the damage sources the mods deal. */
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Built without a RegistryAccess, with each kind named by a plain id string, while Minecraft backs
 * every source with a DamageType holder and caches one source each for wither, starve, generic,
 * magic and lightning.
 */
public class DamageSources {
    private final DamageSource drown = new DamageSource("drown");
    private final DamageSource freeze = new DamageSource("freeze");
    private final DamageSource generic = new DamageSource("generic");

    /** wither */
    public DamageSource m_269047_() { return new DamageSource("wither", null, null); }

    /** drown */
    public DamageSource m_269063_() { return drown; }

    /** starve */
    public DamageSource m_269064_() { return new DamageSource("starve", null, null); }

    /** playerAttack */
    public DamageSource m_269075_(Player player) { return new DamageSource("player", player, player); }

    /** indirectMagic */
    public DamageSource m_269104_(Entity direct, Entity causing) { return new DamageSource("indirectMagic", direct, causing); }

    /** freeze */
    public DamageSource m_269109_() { return freeze; }

    /** generic */
    public DamageSource m_269264_() { return new DamageSource("generic", null, null); }

    /** mobAttack */
    public DamageSource m_269333_(LivingEntity mob) { return new DamageSource("mob", mob, mob); }

    /** thorns */
    public DamageSource m_269374_(Entity entity) { return new DamageSource("thorns", entity, entity); }

    /** arrow */
    public DamageSource m_269418_(Entity arrow, Entity shooter) { return new DamageSource("arrow", arrow, shooter); }

    /** magic */
    public DamageSource m_269425_() { return new DamageSource("magic", null, null); }

    /** lightningBolt */
    public DamageSource m_269548_() { return new DamageSource("lightningBolt", null, null); }
}

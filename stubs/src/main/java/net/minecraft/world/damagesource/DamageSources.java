/* Stand-in for Minecraft's DamageSources (1.20.1, SRG names): the damage sources of a level. */
package net.minecraft.world.damagesource;

public class DamageSources {
    private final DamageSource drown = new DamageSource("drown");
    private final DamageSource freeze = new DamageSource("freeze");
    private final DamageSource generic = new DamageSource("generic");

    /** drown */
    public DamageSource m_269063_() { return drown; }

    /** freeze */
    public DamageSource m_269109_() { return freeze; }

    /** generic */
    public DamageSource m_269264_() { return generic; }
}

/* Stand-in for Minecraft's Attributes (1.20.1, SRG names): the vanilla attributes the mods read. */
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    /** MAX_HEALTH */
    public static final Attribute f_22276_ = new RangedAttribute("attribute.name.generic.max_health", 20, 1, 1024);
    /** MOVEMENT_SPEED */
    public static final Attribute f_22279_ = new RangedAttribute("attribute.name.generic.movement_speed", 0.7, 0, 1024);

    /** ATTACK_DAMAGE */
    public static final Attribute f_22281_ = new RangedAttribute("attribute.name.generic.attack_damage", 2, 0, 2048);

    private Attributes() {}
}

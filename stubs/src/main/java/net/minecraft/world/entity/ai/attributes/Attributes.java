/* Stand-in for Minecraft's Attributes (1.20.1, SRG names): the vanilla attributes the mods read. */
package net.minecraft.world.entity.ai.attributes;

/**
 * Holds ten vanilla attributes and registers each in Forge's attribute registry under its
 * description id without the attribute.name. prefix, such as generic.max_health. Unlike vanilla,
 * attack knockback, horse jump strength and zombie reinforcement chance are absent.
 */
public final class Attributes {
    /** MAX_HEALTH */
    public static final Attribute f_22276_ = new RangedAttribute("attribute.name.generic.max_health", 20, 1, 1024);
    /** FOLLOW_RANGE */
    public static final Attribute f_22277_ = new RangedAttribute("attribute.name.generic.follow_range", 32, 0, 2048);
    /** KNOCKBACK_RESISTANCE */
    public static final Attribute f_22278_ = new RangedAttribute("attribute.name.generic.knockback_resistance", 0, 0, 1);
    /** MOVEMENT_SPEED */
    public static final Attribute f_22279_ = new RangedAttribute("attribute.name.generic.movement_speed", 0.7, 0, 1024);
    /** FLYING_SPEED */
    public static final Attribute f_22280_ = new RangedAttribute("attribute.name.generic.flying_speed", 0.4, 0, 1024);
    /** ATTACK_DAMAGE */
    public static final Attribute f_22281_ = new RangedAttribute("attribute.name.generic.attack_damage", 2, 0, 2048);
    /** ATTACK_SPEED */
    public static final Attribute f_22283_ = new RangedAttribute("attribute.name.generic.attack_speed", 4, 0, 1024);
    /** ARMOR */
    public static final Attribute f_22284_ = new RangedAttribute("attribute.name.generic.armor", 0, 0, 30);
    /** ARMOR_TOUGHNESS */
    public static final Attribute f_22285_ = new RangedAttribute("attribute.name.generic.armor_toughness", 0, 0, 20);
    /** LUCK */
    public static final Attribute f_22286_ = new RangedAttribute("attribute.name.generic.luck", 0, -1024, 1024);

    static {
        // The vanilla attributes are in the registry under their ids (generic.max_health, ...).
        for (java.lang.reflect.Field f : Attributes.class.getFields()) {
            try {
                Attribute a = (Attribute) f.get(null);
                ((net.minecraftforge.registries.ForgeRegistry<Attribute>) net.minecraftforge.registries.ForgeRegistries.ATTRIBUTES)
                        .register(a.descriptionId().replace("attribute.name.", ""), a);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private Attributes() {}
}

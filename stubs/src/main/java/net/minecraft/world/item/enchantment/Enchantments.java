/* Stand-in for Minecraft's Enchantments (1.20.1, SRG names): the vanilla enchantments the mods name. */
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;

public final class Enchantments {
    /** ALL_DAMAGE_PROTECTION */
    public static final Enchantment f_44965_ = new Enchantment(new ResourceLocation("protection"));
    /** THORNS */
    public static final Enchantment f_44972_ = new Enchantment(new ResourceLocation("thorns"));
    /** BLOCK_EFFICIENCY */
    public static final Enchantment f_44984_ = new Enchantment(new ResourceLocation("efficiency"));
    /** SILK_TOUCH */
    public static final Enchantment f_44985_ = new Enchantment(new ResourceLocation("silk_touch"));
    /** UNBREAKING */
    public static final Enchantment f_44986_ = new Enchantment(new ResourceLocation("unbreaking"));

    private Enchantments() {}
}

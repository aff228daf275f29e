/* Stand-in for Minecraft's ArmorMaterials: the vanilla armour materials. */
package net.minecraft.world.item;

import java.util.Locale;

public enum ArmorMaterials implements ArmorMaterial {
    LEATHER, CHAIN, IRON, GOLD, DIAMOND, TURTLE, NETHERITE;

    @Override
    public String m_6082_() { return name().toLowerCase(Locale.ROOT); }
}

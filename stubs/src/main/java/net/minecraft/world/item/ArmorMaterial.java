/* Stand-in for Minecraft's ArmorMaterial (1.20.1, SRG names): what armour is made of. */
package net.minecraft.world.item;

public interface ArmorMaterial {
    /** getName */
    String m_6082_();
}

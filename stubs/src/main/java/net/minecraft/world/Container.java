/* Stand-in for Minecraft's Container (1.20.1, SRG names): numbered slots of item stacks. */
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    /** stopOpen */
    default void m_5785_(Player player) {}

    /** startOpen */
    default void m_5856_(Player player) {}

    /** clearContent */
    void m_6211_();

    /** stillValid */
    boolean m_6542_(Player player);

    /** setChanged */
    void m_6596_();

    /** getContainerSize */
    int m_6643_();

    /** setItem */
    void m_6836_(int slot, ItemStack stack);

    /** removeItem */
    ItemStack m_7407_(int slot, int count);

    /** isEmpty */
    boolean m_7983_();

    /** removeItemNoUpdate */
    ItemStack m_8016_(int slot);

    /** getItem */
    ItemStack m_8020_(int slot);
}

/* Stand-in for Minecraft's Container (1.20.1, SRG names): numbered slots of item stacks. */
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface Container {
    /** stillValidBlockEntity: the block entity is still in place and the player within eight blocks. */
    static boolean m_272074_(BlockEntity entity, Player player) {
        return entity.m_58904_() != null && entity.m_58904_().m_7702_(entity.m_58899_()) == entity
                && player.m_20275_(entity.m_58899_().m_123341_() + 0.5, entity.m_58899_().m_123342_() + 0.5, entity.m_58899_().m_123343_() + 0.5) <= 64.0;
    }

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

    /** canPlaceItem */
    default boolean m_7013_(int slot, ItemStack stack) { return true; }

    /** removeItem */
    ItemStack m_7407_(int slot, int count);

    /** isEmpty */
    boolean m_7983_();

    /** removeItemNoUpdate */
    ItemStack m_8016_(int slot);

    /** getItem */
    ItemStack m_8020_(int slot);
}

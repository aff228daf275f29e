/* Stand-in for Minecraft's Slot (1.20.1, SRG names): one index of one container, where it sits on the screen, and what it accepts. */
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    /** container */
    public final Container f_40218_;
    /** index: the slot's index in its container */
    public final int f_40219_;
    /** x */
    public final int f_40220_;
    /** y */
    public final int f_40221_;

    public Slot(Container container, int index) { this(container, index, 0, 0); }

    public Slot(Container container, int index, int x, int y) {
        this.f_40218_ = container;
        this.f_40219_ = index;
        this.f_40220_ = x;
        this.f_40221_ = y;
    }

    /** set */
    public void m_5852_(ItemStack stack) { f_40218_.m_6836_(f_40219_, stack); }

    /** onTake: a player took the stack out (nothing more happens for a plain slot). */
    public void m_142406_(Player player, ItemStack stack) {}

    /** mayPlace */
    public boolean m_5857_(ItemStack stack) { return true; }

    /** getItem */
    public ItemStack m_7993_() { return f_40218_.m_8020_(f_40219_); }

    /** mayPickup */
    public boolean m_8010_(Player player) { return true; }
}

/* Stand-in for Minecraft's AbstractContainerMenu (1.20.1, SRG names): an open menu's slots; clicks move stacks between a container and the player's inventory. */
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    /** containerId */
    public final int f_38840_;
    /** The stack held on the cursor. */
    private ItemStack carried = ItemStack.f_41583_;
    /** slots: each a container and an index. */
    public final List<Slot> f_38839_ = new ArrayList<>();
    private final MenuType<?> type;

    protected AbstractContainerMenu(MenuType<?> type, int id) {
        this.type = type;
        this.f_38840_ = id;
    }

    /** getSlot */
    public Slot m_38853_(int index) { return f_38839_.get(index); }

    /** addSlot */
    protected Slot m_38897_(Slot slot) {
        f_38839_.add(slot);
        return slot;
    }

    /** getCarried */
    public ItemStack m_142621_() { return carried; }

    /** setCarried */
    public void m_142503_(ItemStack stack) { carried = stack; }

    /** clicked: PICKUP swaps the slot with the cursor when the slot lets go of its stack and takes the cursor's (the slot is told what was taken); QUICK_MOVE asks quickMoveStack. */
    public void m_150399_(int slot, int button, ClickType type, Player player) {
        if (slot < 0 || slot >= f_38839_.size()) return;
        Slot s = f_38839_.get(slot);
        if (type == ClickType.QUICK_MOVE) {
            m_7648_(player, slot);
        } else if (type == ClickType.PICKUP) {
            if (!s.m_7993_().m_41619_() && !s.m_8010_(player) || !carried.m_41619_() && !s.m_5857_(carried)) return;
            ItemStack was = s.m_7993_();
            s.m_5852_(carried);
            carried = was;
            if (!was.m_41619_()) s.m_142406_(player, was);
        }
    }

    /** getType */
    public MenuType<?> m_6772_() { return type; }

    /** stillValid */
    public abstract boolean m_6875_(Player player);

    /** removed: the cursor stack goes back to the player. */
    public void m_6877_(Player player) {
        if (!carried.m_41619_()) {
            player.m_150109_().m_150079_(carried);
            carried = ItemStack.f_41583_;
        }
    }

    /** quickMoveStack */
    public abstract ItemStack m_7648_(Player player, int index);

    /** broadcastChanges: the client is told of changed slots (nothing to tell in the stand-in) */
    public void m_38946_() {}
}

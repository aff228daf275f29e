/* Stand-in for Minecraft's PlayerEnderChestContainer (1.20.1, SRG names): a player's 27 ender chest slots, saved as a list of slotted stacks. */
package net.minecraft.world.inventory;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/**
 * Minecraft's version also tracks the open ender chest block entity for stillValid; this stub does
 * not.
 */
public class PlayerEnderChestContainer extends SimpleContainer {
    public PlayerEnderChestContainer() { super(27); }

    /** fromTag */
    public void m_7797_(ListTag list) {
        m_6211_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            int slot = t.m_128451_("Slot") & 255;
            if (slot < m_6643_()) m_6836_(slot, ItemStack.m_41712_(t));
        }
    }

    /** createTag */
    public ListTag m_7927_() {
        ListTag list = new ListTag();
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack s = m_8020_(i);
            if (s.m_41619_()) continue;
            CompoundTag t = new CompoundTag();
            t.m_128344_("Slot", (byte) i);
            s.m_41739_(t);
            list.add(t);
        }
        return list;
    }
}

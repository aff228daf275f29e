/* Stand-in for Minecraft's AnvilMenu (1.20.1, SRG names): an anvil's two inputs and output, and the level cost of the repair. */
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class AnvilMenu extends AbstractContainerMenu {
    /** cost */
    private int cost;
    private final SimpleContainer slots = new SimpleContainer(3);

    public AnvilMenu(int id, Inventory inventory) {
        super(null, id);
        for (int i = 0; i < 3; i++) m_38897_(new Slot(slots, i));
    }

    public AnvilMenu(int id, Inventory inventory, ContainerLevelAccess access) { this(id, inventory); }

    /** getCost */
    public int m_39028_() { return cost; }

    /** Sets the level cost (what the anvil's update works out). */
    public void setCost(int value) { cost = value; }

    @Override
    public boolean m_6875_(Player player) { return true; }

    @Override
    public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
}

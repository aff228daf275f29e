/* Stand-in for Minecraft's CraftingMenu (1.20.1, SRG names): a crafting table's result slot (0), its three-by-three grid (1 to 9) and the player's inventory (10 to 36 the pack, 37 to 45 the hotbar); the result is what the host's recipes make of the grid. */
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class CraftingMenu extends AbstractContainerMenu {
    private final ContainerLevelAccess access;
    private final TransientCraftingContainer grid = new TransientCraftingContainer(this, 3, 3);
    private final SimpleContainer result = new SimpleContainer(1);

    public CraftingMenu(int id, Inventory inventory, ContainerLevelAccess access) {
        super(null, id);
        this.access = access;
        m_38897_(new Slot(result, 0) {
            @Override
            public boolean m_5857_(ItemStack stack) { return false; }

            /** ResultSlot.onTake: the craft is told (Forge's ItemCraftedEvent) and each grid stack gives one. */
            @Override
            public void m_142406_(Player player, ItemStack stack) {
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player, stack, grid));
                for (int i = 0; i < grid.m_6643_(); i++) if (!grid.m_8020_(i).m_41619_()) grid.m_8020_(i).m_41774_(1);
                m_6199_(grid);
            }
        });
        for (int i = 0; i < 9; i++) m_38897_(new Slot(grid, i) {
            @Override
            public void m_5852_(ItemStack stack) {
                super.m_5852_(stack);
                m_6199_(grid);
            }
        });
        for (int i = 9; i < 36; i++) m_38897_(new Slot(inventory, i));
        for (int i = 0; i < 9; i++) m_38897_(new Slot(inventory, i));
    }

    /** slotsChanged: the result is worked out again from the grid. */
    public void m_6199_(Container container) { result.m_6836_(0, host.Crafting.result(grid)); }

    @Override
    public boolean m_6875_(Player player) { return true; }

    /** quickMoveStack: the result goes into the inventory (hotbar first, from its end), the craft is told of it and the grid gives its share. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = m_38853_(index);
        ItemStack stack = slot.m_7993_();
        if (index != 0 || stack.m_41619_()) return ItemStack.f_41583_;
        ItemStack copy = stack.m_41777_();
        for (int i = 45; i >= 10 && !stack.m_41619_(); i--) {
            if (m_38853_(i).m_7993_().m_41619_()) m_38853_(i).m_5852_(stack.m_41620_(stack.m_41741_()));
        }
        if (stack.m_41613_() == copy.m_41613_()) return ItemStack.f_41583_;
        result.m_6836_(0, ItemStack.f_41583_);
        slot.m_142406_(player, copy);
        return copy;
    }
}

/* Stand-in for Minecraft's AnvilMenu (1.20.1, SRG names): an anvil's two inputs and output; a repair with the tool's material costs levels, which the taker pays. */
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AnvilRepairEvent;

public class AnvilMenu extends AbstractContainerMenu {
    /** cost */
    private int cost;
    /** repairItemCountCost: how many of the material the repair uses up. */
    private int repairItemCountCost;
    private final SimpleContainer slots = new SimpleContainer(3);

    public AnvilMenu(int id, Inventory inventory) {
        super(null, id);
        for (int i = 0; i < 2; i++) m_38897_(new Slot(slots, i) {
            @Override
            public void m_5852_(ItemStack stack) {
                super.m_5852_(stack);
                m_6640_();
            }
        });
        m_38897_(new Slot(slots, 2) {
            @Override
            public boolean m_5857_(ItemStack stack) { return false; }

            @Override
            public boolean m_8010_(Player player) { return (player.m_150110_().f_35937_ || player.f_36078_ >= cost) && cost > 0; }

            @Override
            public void m_142406_(Player player, ItemStack stack) { AnvilMenu.this.m_142406_(player, stack); }
        });
    }

    public AnvilMenu(int id, Inventory inventory, ContainerLevelAccess access) { this(id, inventory); }

    /** getCost */
    public int m_39028_() { return cost; }

    /** onTake: the levels are paid, Forge's AnvilRepairEvent is told, the inputs are used up. */
    protected void m_142406_(Player player, ItemStack stack) {
        if (!player.m_150110_().f_35937_) player.m_6749_(-cost);
        MinecraftForge.EVENT_BUS.post(new AnvilRepairEvent(player, slots.m_8020_(0), slots.m_8020_(1), stack));
        slots.m_6836_(0, ItemStack.f_41583_);
        ItemStack material = slots.m_8020_(1);
        if (repairItemCountCost > 0 && material.m_41613_() > repairItemCountCost) material.m_41774_(repairItemCountCost);
        else slots.m_6836_(1, ItemStack.f_41583_);
        cost = 0;
    }

    /** createResult: a damaged tool and its material give the tool mended a quarter of its durability per item used; each item costs a level on top of the tool's earlier work. */
    public void m_6640_() {
        ItemStack left = slots.m_8020_(0);
        ItemStack right = slots.m_8020_(1);
        ItemStack result = left.m_41777_();
        int used = 0;
        repairItemCountCost = 0;
        if (!left.m_41619_() && !right.m_41619_() && result.m_41763_() && result.m_41720_().m_6832_(left, right)) {
            int mend = Math.min(result.m_41773_(), result.m_41776_() / 4);
            for (; mend > 0 && used < right.m_41613_(); used++) {
                result.m_41721_(result.m_41773_() - mend);
                mend = Math.min(result.m_41773_(), result.m_41776_() / 4);
            }
            repairItemCountCost = used;
        }
        cost = used > 0 ? left.m_41610_() + right.m_41610_() + used : 0;
        if (used <= 0) {
            result = ItemStack.f_41583_;
        } else {
            result.m_41742_(left.m_41610_() * 2 + 1);
        }
        slots.m_6836_(2, result);
    }

    @Override
    public boolean m_6875_(Player player) { return true; }

    @Override
    public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
}

/* Stand-in for Forge's AnvilUpdateEvent: the anvil's two inputs changed; listeners may set the output, its level cost and how many of the right stack it takes. */
package net.minecraftforge.event;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class AnvilUpdateEvent extends Event {
    private long cost;
    private final ItemStack left;
    private int materialCost;
    private final String name;
    private ItemStack output = ItemStack.f_41583_;
    private final Player player;
    private final ItemStack right;

    public AnvilUpdateEvent(ItemStack left, ItemStack right, String name, long cost, Player player) {
        this.left = left;
        this.right = right;
        this.name = name;
        this.cost = cost;
        this.player = player;
    }

    public long getCost() { return cost; }

    public ItemStack getLeft() { return left; }

    public int getMaterialCost() { return materialCost; }

    public String getName() { return name; }

    public ItemStack getOutput() { return output; }

    public Player getPlayer() { return player; }

    public ItemStack getRight() { return right; }

    public void setCost(long cost) { this.cost = cost; }

    public void setMaterialCost(int materialCost) { this.materialCost = materialCost; }

    public void setOutput(ItemStack output) { this.output = output; }
}

/* Stand-in for Forge's AnvilRepairEvent: a player takes the output of an anvil. */
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class AnvilRepairEvent extends PlayerEvent {
    private final ItemStack left;
    private final ItemStack output;
    private final ItemStack right;

    /**
     * Lacks Forge's settable anvil break chance.
     */
    public AnvilRepairEvent(Player player, ItemStack left, ItemStack right, ItemStack output) {
        super(player);
        this.left = left;
        this.right = right;
        this.output = output;
    }

    public ItemStack getLeft() { return left; }

    public ItemStack getOutput() { return output; }

    public ItemStack getRight() { return right; }
}

/* Stand-in for Forge's PlayerEvent: an event about a player; login and logout. */
package net.minecraftforge.event.entity.player;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEvent;

public class PlayerEvent extends LivingEvent {
    public PlayerEvent(Player player) { super(player); }

    @Override
    public Player getEntity() { return (Player) super.getEntity(); }

    /** A player is breaking a block: the speed it breaks at, which listeners may change. */
    @net.minecraftforge.eventbus.api.Cancelable
    public static class BreakSpeed extends PlayerEvent {
        private float newSpeed;
        private final float originalSpeed;
        private final java.util.Optional<net.minecraft.core.BlockPos> pos;
        private final net.minecraft.world.level.block.state.BlockState state;

        public BreakSpeed(Player player, net.minecraft.world.level.block.state.BlockState state, float original,
                net.minecraft.core.BlockPos pos) {
            super(player);
            this.state = state;
            this.originalSpeed = original;
            this.newSpeed = original;
            this.pos = java.util.Optional.ofNullable(pos);
        }

        public float getNewSpeed() { return newSpeed; }

        public float getOriginalSpeed() { return originalSpeed; }

        public java.util.Optional<net.minecraft.core.BlockPos> getPosition() { return pos; }

        public net.minecraft.world.level.block.state.BlockState getState() { return state; }

        public void setNewSpeed(float newSpeed) { this.newSpeed = newSpeed; }
    }

    /** A player took a crafted stack out of a crafting grid. */
    public static class ItemCraftedEvent extends PlayerEvent {
        private final ItemStack crafting;

        public ItemCraftedEvent(Player player, ItemStack crafted, Container matrix) {
            super(player);
            this.crafting = crafted;
        }

        public ItemStack getCrafting() { return crafting; }
    }

    /** A player took a smelted stack out of a furnace. */
    public static class ItemSmeltedEvent extends PlayerEvent {
        private final ItemStack smelting;

        public ItemSmeltedEvent(Player player, ItemStack smelted) {
            super(player);
            this.smelting = smelted;
        }

        public ItemStack getSmelting() { return smelting; }
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) { super(player); }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) { super(player); }
    }

    /** A player came back into the world after death (or from the End). */
    public static class PlayerRespawnEvent extends PlayerEvent {
        private final boolean endConquered;

        public PlayerRespawnEvent(Player player, boolean endConquered) {
            super(player);
            this.endConquered = endConquered;
        }

        public boolean isEndConquered() { return endConquered; }
    }
}

/* Stand-in for Forge's PlayerEvent: an event about a player; login and logout. */
package net.minecraftforge.event.entity.player;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraft.network.chat.Component;

public class PlayerEvent extends LivingEvent {
    public PlayerEvent(Player player) { super(player); }

    @Override
    public Player getEntity() { return (Player) super.getEntity(); }

    /** Forge's BreakSpeed: how fast a player breaks a block; listeners may change the speed. */
    @net.minecraftforge.eventbus.api.Cancelable
    public static class BreakSpeed extends PlayerEvent {
        private float newSpeed;
        private final float originalSpeed;
        private final java.util.Optional<net.minecraft.core.BlockPos> pos;
        private final net.minecraft.world.level.block.state.BlockState state;

        public BreakSpeed(Player player, net.minecraft.world.level.block.state.BlockState state, float original, net.minecraft.core.BlockPos pos) {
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

        /**
         * The crafting grid argument is ignored here, while Forge keeps it and returns it from
         * getInventory.
         */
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

    /** The player moved from one level to another. */
    public static class PlayerChangedDimensionEvent extends PlayerEvent {
        private final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> from;
        private final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> to;

        public PlayerChangedDimensionEvent(Player player, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> from,
                                           net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> to) {
            super(player);
            this.from = from;
            this.to = to;
        }

        public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> getFrom() { return from; }

        public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> getTo() { return to; }
    }

    /** The player's display name is being made; listeners may replace it. */
    /** The player picked up an item from the ground. */
    public static class ItemPickupEvent extends PlayerEvent {
        private final net.minecraft.world.entity.item.ItemEntity originalEntity;
        private final ItemStack stack;

        public ItemPickupEvent(Player player, net.minecraft.world.entity.item.ItemEntity originalEntity, ItemStack stack) {
            super(player);
            this.originalEntity = originalEntity;
            this.stack = stack;
        }

        public net.minecraft.world.entity.item.ItemEntity getOriginalEntity() { return originalEntity; }

        public ItemStack getStack() { return stack; }
    }

    public static class NameFormat extends PlayerEvent {
        private Component displayname;
        private final Component username;

        public NameFormat(Player player, Component username) {
            super(player);
            this.username = username;
            this.displayname = username;
        }

        public Component getDisplayname() { return displayname; }

        public Component getUsername() { return username; }

        public void setDisplayname(Component name) { this.displayname = name; }
    }

    /** The player's name in the player list is being made; null keeps the plain name. */
    public static class TabListNameFormat extends PlayerEvent {
        private Component displayName;

        public TabListNameFormat(Player player) { super(player); }

        public Component getDisplayName() { return displayName; }

        public void setDisplayName(Component name) { this.displayName = name; }
    }

    /** Whether the player's tool harvests a block; listeners may allow it. */
    public static class HarvestCheck extends PlayerEvent {
        private boolean success;
        private final net.minecraft.world.level.block.state.BlockState state;

        public HarvestCheck(Player player, net.minecraft.world.level.block.state.BlockState state, boolean success) {
            super(player);
            this.state = state;
            this.success = success;
        }

        public boolean canHarvest() { return success; }

        public net.minecraft.world.level.block.state.BlockState getTargetBlock() { return state; }

        public void setCanHarvest(boolean success) { this.success = success; }
    }
}

/* Stand-in for Forge's BlockEvent: events about a block at a position in a level (break, place, crop growth). */
package net.minecraftforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.HasResult;

public class BlockEvent extends Event {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    public BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public LevelAccessor getLevel() { return level; }

    public BlockPos getPos() { return pos; }

    public BlockState getState() { return state; }

    /** A tool is about to change the block (a hoe tilling, an axe stripping); cancelling stops it. */
    @Cancelable
    public static class BlockToolModificationEvent extends BlockEvent {
        private final Player player;
        private final boolean simulate;
        private final net.minecraftforge.common.ToolAction toolAction;

        public BlockToolModificationEvent(LevelAccessor level, BlockPos pos, BlockState state, Player player,
                net.minecraftforge.common.ToolAction toolAction, boolean simulate) {
            super(level, pos, state);
            this.player = player;
            this.toolAction = toolAction;
            this.simulate = simulate;
        }

        public Player getPlayer() { return player; }

        public net.minecraftforge.common.ToolAction getToolAction() { return toolAction; }

        public boolean isSimulated() { return simulate; }
    }

    /** A player is about to break the block; cancelling keeps it. */
    @Cancelable
    public static class BreakEvent extends BlockEvent {
        private final Player player;

        public BreakEvent(LevelAccessor level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() { return player; }
    }

    /** A crop is about to grow (Pre: DENY stops it, ALLOW forces it). */
    public static class CropGrowEvent extends BlockEvent {
        public CropGrowEvent(LevelAccessor level, BlockPos pos, BlockState state) { super(level, pos, state); }

        @HasResult
        public static class Pre extends CropGrowEvent {
            public Pre(LevelAccessor level, BlockPos pos, BlockState state) { super(level, pos, state); }
        }
    }

    /** An entity placed a block that took more than one position (a door, a bed). */
    @Cancelable
    public static class EntityMultiPlaceEvent extends EntityPlaceEvent {
        private final List<BlockSnapshot> snapshots;

        public EntityMultiPlaceEvent(List<BlockSnapshot> snapshots, BlockState placedAgainst, Entity entity) {
            super(snapshots.get(0).getLevel(), snapshots.get(0).getPos(), snapshots.get(0).getLevel().m_8055_(snapshots.get(0).getPos()), entity);
            this.snapshots = snapshots;
        }

        public List<BlockSnapshot> getReplacedBlockSnapshots() { return snapshots; }
    }

    /** An entity placed the block; cancelling takes it back. */
    @Cancelable
    public static class EntityPlaceEvent extends BlockEvent {
        private final Entity entity;

        public EntityPlaceEvent(LevelAccessor level, BlockPos pos, BlockState placed, Entity entity) {
            super(level, pos, placed);
            this.entity = entity;
        }

        public Entity getEntity() { return entity; }

        public BlockState getPlacedBlock() { return getState(); }
    }
}

/* Stand-in for Forge's PistonEvent: a piston moves blocks; Pre can be cancelled. */
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.Cancelable;

public class PistonEvent extends BlockEvent {
    private final Direction direction;
    private final boolean extend;

    public PistonEvent(Level level, BlockPos pos, Direction direction, boolean extend) {
        super(level, pos, level.m_8055_(pos));
        this.direction = direction;
        this.extend = extend;
    }

    public Direction getDirection() { return direction; }

    /** The blocks the piston would push or pull, or null when it cannot move them. */
    public PistonStructureResolver getStructureHelper() {
        PistonStructureResolver helper = new PistonStructureResolver((Level) getLevel(), getPos(), direction, extend);
        return helper.m_60422_() ? helper : null;
    }

    /** Before the piston moves. */
    @Cancelable
    public static class Pre extends PistonEvent {
        public Pre(Level level, BlockPos pos, Direction direction, boolean extend) { super(level, pos, direction, extend); }
    }
}

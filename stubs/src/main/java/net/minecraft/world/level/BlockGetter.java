/* Stand-in for Minecraft's BlockGetter (1.20.1, SRG names): what reads blocks by position. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter extends LevelHeightAccessor {
    /** clip: the first block (or, when the context says so, fluid) along the ray, else a miss at its end. */
    default BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.m_45702_(), to = context.m_45693_();
        double length = from.m_82554_(to);
        for (double d = 0; d <= length; d += 0.05) {
            Vec3 at = length == 0 ? from : from.m_165921_(to, d / length);
            BlockPos pos = BlockPos.m_274561_(at.f_82479_, at.f_82480_, at.f_82481_);
            BlockState state = m_8055_(pos);
            boolean fluid = !state.m_60819_().m_76178_();
            if ((!state.m_60795_() && !fluid) || (fluid && context.stopsAtFluid())) {
                return new BlockHitResult(at, Direction.UP, pos, false);
            }
        }
        return BlockHitResult.m_82426_(to, Direction.UP, BlockPos.m_274561_(to.f_82479_, to.f_82480_, to.f_82481_));
    }

    /** getBlockState */
    BlockState m_8055_(BlockPos pos);
}

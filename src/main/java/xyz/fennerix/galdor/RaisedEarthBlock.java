/*
 * A temporary earth block that needs no age tracking. Each placement hands LIFE_TICKS to the level
 * along with its position and the block itself, and when that tick arrives the block removes
 * itself with drops turned off.
 */
package xyz.fennerix.galdor;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Raised earth: a temporary block that breaks itself, without drops,
 * {@link #LIFE_TICKS} ticks after it is placed.
 */
public final class RaisedEarthBlock extends Block {

    public static final int LIFE_TICKS = 300;   // 15 s at 20 ticks/s

    public RaisedEarthBlock() {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_220843_)
                .m_60913_(1.5f, 3.0f)
                .m_222994_());
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos,
                         BlockState old, boolean moving) {
        // The moving flag is not checked, so every call schedules the full 300 ticks whichever way
        // the block arrived.
        level.m_186460_(pos, this, LIFE_TICKS);
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos,
                           RandomSource random) {
        // The false argument keeps the break drop-free, and the ServerLevel parameter means this
        // only ever runs server-side.
        level.m_46961_(pos, false);
    }
}

/*
 * Keeps Godas told where siphon blocks stand. On a ServerLevel whose dimension equals
 * Level.f_46428_, each hook that sees the block present calls Godas.placed with the position, and
 * the removal hook calls Godas.removed. Only the placement override that receives an ItemStack
 * passes a name, taken from the stack's text. The other paths pass null.
 */
package xyz.fennerix.auren.godas;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The siphon block. In the overworld it registers itself with {@link Godas}
 * when placed or randomly ticked, and unregisters when removed.
 */
public final class SiphonBlock extends Block {

    public SiphonBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state,
                        @Nullable LivingEntity placer, ItemStack stack) {
        if (level instanceof ServerLevel sl
                && level.m_46472_() == Level.f_46428_
                && stack.m_41788_()) {
            // A named stack gives the siphon its name.
            Godas.removed(sl, pos); // clear any earlier record at this position
            // Godas.removed runs just before this, so the named record is written fresh at the
            // position. The name is the plain string of m_41786_().
            Godas.placed(sl, pos, stack.m_41786_().getString());
        }
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos,
                        BlockState oldState, boolean isMoving) {
        super.m_6807_(state, level, pos, oldState, isMoving);
        // The m_60713_ test against the old state's block skips the call when the old state was
        // already this block, so a change of the siphon's own state does not register it again.
        if (level instanceof ServerLevel sl && level.m_46472_() == Level.f_46428_
                && !state.m_60713_(oldState.m_60734_())) {
            Godas.placed(sl, pos, null);
        }
    }

    @Override
    public boolean m_6724_(BlockState state) {
        // Random ticks re-register the siphon.
        return true;
    }

    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (level.m_46472_() == Level.f_46428_) {
            // This runs on every random tick, because m_6724_ returns true unconditionally, so the
            // same position is reported again and again with a null name.
            Godas.placed(level, pos, null);
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        if (level instanceof ServerLevel sl && !state.m_60713_(newState.m_60734_())) {
            // Only when the siphon itself goes - not every block-state change.
            Godas.removed(sl, pos);
        }
        // The super call comes after Godas.removed, so the record is dropped before the base
        // block's own removal handling runs.
        super.m_6810_(state, level, pos, newState, isMoving);
    }
}

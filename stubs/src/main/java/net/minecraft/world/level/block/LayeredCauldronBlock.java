/* Stand-in for Minecraft's LayeredCauldronBlock (1.20.1, SRG names): a cauldron holding one to three levels of water. */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class LayeredCauldronBlock extends Block {
    /** LEVEL */
    public static final IntegerProperty f_153514_ = IntegerProperty.m_61631_("level", 1, 3);

    public LayeredCauldronBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49965_().m_61090_().m_61124_(f_153514_, 3));
    }

    /** lowerFillLevel: one level less, an empty cauldron after the last. */
    public static void m_153559_(BlockState state, Level level, BlockPos pos) {
        int next = state.m_61143_(f_153514_) - 1;
        level.m_46597_(pos, next == 0 ? Blocks.f_50256_.m_49966_() : state.m_61124_(f_153514_, next));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_153514_); }
}

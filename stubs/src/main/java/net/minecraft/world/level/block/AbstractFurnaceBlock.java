/* Stand-in for Minecraft's AbstractFurnaceBlock (1.20.1, SRG names): a furnace, smoker or blast furnace, lit while it burns. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class AbstractFurnaceBlock extends Block {
    /** LIT */
    public static final BooleanProperty f_48684_ = BlockStateProperties.f_61443_;

    public AbstractFurnaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_48684_, false));
    }

    /** createBlockStateDefinition */
    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_48684_); }
}

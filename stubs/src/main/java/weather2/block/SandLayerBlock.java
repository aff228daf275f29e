/* Stand-in for Weather2's sand layer block: one to eight layers of drifted sand. */
package weather2.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * The shape stays a full cube here; Weather2's shape grows with its layers.
 */
public class SandLayerBlock extends Block {
    public static final IntegerProperty LAYERS = IntegerProperty.m_61631_("layers", 1, 8);

    public SandLayerBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(LAYERS); }
}

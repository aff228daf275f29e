/*
 * Defines the offering bowl as a block with a single WATER flag. The flag defaults to false, and
 * every state shares one fixed, low, centred shape.
 */
package xyz.fennerix.blot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The offering bowl: a small basin, dry or holding water. */
public final class OfferingBowlBlock extends Block {
    public static final BooleanProperty WATER = BooleanProperty.m_61465_("water");
    /**
     * Measured in sixteenths of a block: 10 wide, 10 deep and 5 tall, centred on the block.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(3, 0, 3, 13, 5, 13);

    public OfferingBowlBlock() {
        // Copies the base properties of an existing block and sets its own strength of 0.8.
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50276_).m_60978_(0.8F).m_60955_());
        // The default state can set WATER only because m_7926_ has registered the property.
        m_49959_(f_49792_.m_61090_().m_61124_(WATER, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(WATER); }
    /**
     * Water or dry, the bowl always returns the same shape.
     */
    @Override public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return SHAPE; }
}

/* Stand-in for Minecraft's CropBlock (1.20.1, SRG names): a crop aged 0 to 7 that grows on random ticks (as Forge's crop-grow event allows) and with bone meal. */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;

public class CropBlock extends Block implements BonemealableBlock {
    /** AGE */
    public static final IntegerProperty f_52244_ = IntegerProperty.m_61631_("age", 0, 7);

    public CropBlock(BlockBehaviour.Properties properties) { super(properties); }

    /** randomTick: one step of growth, unless the crop-grow event denies it (ALLOW forces it). */
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (m_52307_(state)) return;
        BlockEvent.CropGrowEvent.Pre pre = new BlockEvent.CropGrowEvent.Pre(level, pos, state);
        MinecraftForge.EVENT_BUS.post(pre);
        if (pre.getResult() == Event.Result.DENY) return;
        if (pre.getResult() == Event.Result.ALLOW || random.m_188503_(4) == 0) {
            level.m_7731_(pos, state.m_61124_(f_52244_, state.m_61143_(f_52244_) + 1), 2);
        }
    }

    /** performBonemeal: two to five steps of growth, up to the top. */
    public void m_214148_(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        int age = Math.min(7, state.m_61143_(f_52244_) + 2 + random.m_188503_(4));
        level.m_7731_(pos, state.m_61124_(f_52244_, age), 2);
    }

    /** getStateForAge */
    public BlockState m_52289_(int age) { return m_49966_().m_61124_(f_52244_, age); }

    /** isMaxAge */
    public boolean m_52307_(BlockState state) { return state.m_61143_(f_52244_) >= 7; }

    /** getBaseSeedId: wheat seeds. */
    protected ItemLike m_6404_() { return Items.f_42404_; }

    /** isValidBonemealTarget: not yet grown. */
    public boolean m_7370_(LevelReader level, BlockPos pos, BlockState state, boolean isClient) { return !m_52307_(state); }

    /** getCloneItemStack: the seeds. */
    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) { return new ItemStack(m_6404_()); }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_52244_); }
}

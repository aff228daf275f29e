/* Stand-in for Minecraft's BlockState (1.20.1, SRG names): a block with its property values; asks its block what to do. */
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AirBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

public class BlockState extends StateHolder<Block, BlockState> {
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

    /** Forge's canHarvestBlock: a block that needs the right tool drops only for a held pickaxe (no tiers kept). */
    public boolean canHarvestBlock(BlockGetter level, BlockPos pos, Player player) {
        return !f_61112_.properties().requiresTool || player.m_21205_().m_41720_() instanceof net.minecraft.world.item.PickaxeItem;
    }

    /** Forge: whether fire can burn this face (wood, leaves and wool, by name). */
    public boolean isFlammable(BlockGetter level, BlockPos pos, net.minecraft.core.Direction face) {
        String id = String.valueOf(f_61112_);
        return id.contains("planks") || id.contains("log") || id.contains("leaves") || id.contains("wool") || id.contains("grass");
    }

    /** hasBlockEntity */
    public boolean m_155947_() { return f_61112_ instanceof net.minecraft.world.level.block.EntityBlock; }

    /** is(tag): the block is in the tag. */
    public boolean m_204336_(TagKey<Block> tag) { return tag.contains(ForgeRegistries.BLOCKS.getKey(f_61112_)); }

    /** canBeReplaced: air only. */
    public boolean m_247087_() { return m_60795_(); }

    /** liquid: holds a fluid. */
    public boolean m_278721_() { return !m_60819_().m_76178_(); }

    /** isSolid: a block that is no air and has collision. */
    public boolean m_280296_() { return !m_60795_() && f_61112_.properties().hasCollision(); }

    /** use */
    public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return f_61112_.m_6227_(this, level, hit.m_82425_(), player, hand, hit);
    }

    /** entityInside */
    public void m_60682_(Level level, BlockPos pos, Entity entity) { f_61112_.m_7892_(this, level, pos, entity); }

    /** canSurvive */
    public boolean m_60710_(net.minecraft.world.level.LevelReader level, BlockPos pos) { return true; }

    /** is(block) */
    public boolean m_60713_(Block block) { return f_61112_ == block; }

    /** getBlock */
    public Block m_60734_() { return f_61112_; }

    /** getCollisionShape */
    public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext context) { return f_61112_.m_5939_(this, level, pos, context); }

    /** getLightEmission */
    public int m_60791_() { return f_61112_.properties().lightEmission.applyAsInt(this); }

    /** isAir */
    public boolean m_60795_() { return f_61112_ instanceof AirBlock; }

    /** getDestroySpeed: how hard the block is (-1 for unbreakable). */
    public float m_60800_(net.minecraft.world.level.BlockGetter level, BlockPos pos) { return f_61112_.properties().destroyTime; }

    /** isRedstoneConductor: a full, solid block. */
    public boolean m_60804_(BlockGetter level, BlockPos pos) { return m_280296_(); }

    /** getCollisionShape */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return m_60742_(level, pos, CollisionContext.m_82749_()); }

    /** getFluidState: no fluids in the host's worlds. */
    public net.minecraft.world.level.material.FluidState m_60819_() {
        if (f_61112_ == net.minecraft.world.level.block.Blocks.f_49991_) return net.minecraft.world.level.material.Fluids.f_76195_.m_76145_();
        return f_61112_ == net.minecraft.world.level.block.Blocks.f_49990_
                ? net.minecraft.world.level.material.Fluids.f_76193_.m_76145_() : net.minecraft.world.level.material.FluidState.EMPTY;
    }

    /** isSolidRender: a solid block that hides what is behind it. */
    public boolean m_60838_(BlockGetter level, BlockPos pos) { return m_280296_() && f_61112_.properties().occlusion(); }

    /** isFaceSturdy: a solid block's every face holds */
    public boolean m_60783_(BlockGetter level, BlockPos pos, net.minecraft.core.Direction face) { return m_280296_(); }
}

/* Stand-in for Minecraft's BlockBehaviour (1.20.1, SRG names): what a block does (shape, use, entities inside) and its Properties. */
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties f_60439_;

    protected BlockBehaviour(Properties properties) { f_60439_ = properties; }

    /** tick: a scheduled tick; nothing happens. */
    public void m_213897_(BlockState state, net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource random) {}

    /** randomTick: nothing happens. */
    public void m_213898_(BlockState state, net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource random) {}

    /** getCollisionShape: none for a block without collision, else the full block. */
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return f_60439_.hasCollision ? Shapes.m_83144_() : Shapes.m_83040_();
    }

    /** getShape: a full block unless the block says otherwise. */
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.m_83144_(); }

    /** isRandomlyTicking */
    public boolean m_6724_(BlockState state) { return f_60439_.randomTicks; }

    /** onPlace: nothing happens. */
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {}

    /** onRemove: a replaced block's block entity goes with it. */
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        if (!state.m_60713_(next.m_60734_())) level.m_46747_(pos);
    }

    /** use: nothing happens. */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** updateShape: the state stays as it is. */
    public BlockState m_7417_(BlockState state, net.minecraft.core.Direction direction, BlockState neighbour,
                              net.minecraft.world.level.LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        return state;
    }

    /** entityInside: nothing happens. */
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {}

    /** canSurvive */
    public boolean m_7898_(BlockState state, net.minecraft.world.level.LevelReader level, BlockPos pos) { return true; }

    public Properties properties() { return f_60439_; }

    public static class Properties {
        net.minecraft.world.level.material.MapColor mapColor;
        float destroyTime;
        float explosionResistance;
        boolean hasCollision = true;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        boolean noLoot;
        /** The block whose loot this one drops, or null. */
        java.util.function.Supplier<? extends net.minecraft.world.level.block.Block> lootFrom;
        boolean occlusion = true;
        boolean randomTicks;
        boolean requiresTool;
        net.minecraft.world.level.block.SoundType sound = net.minecraft.world.level.block.SoundType.f_56742_;

        public boolean hasCollision() { return hasCollision; }

        /** Whether the block hides what is behind it. */
        public boolean occlusion() { return occlusion; }

        public boolean noLoot() { return noLoot; }

        /** Whether the block ticks at random. */
        public boolean randomTicks() { return randomTicks; }

        /** Forge: drops the loot of another block */
        public Properties lootFrom(java.util.function.Supplier<? extends net.minecraft.world.level.block.Block> block) { lootFrom = block; return this; }

        /** noLootTable */
        public Properties m_222994_() { noLoot = true; return this; }

        /** mapColor */
        public Properties m_284180_(net.minecraft.world.level.material.MapColor colour) { mapColor = colour; return this; }

        /** of */
        public static Properties m_284310_() { return new Properties(); }

        /** noCollission */
        public Properties m_60910_() { hasCollision = false; occlusion = false; return this; }

        /** strength */
        /** strength: one value for destroy time and explosion resistance. */
        public Properties m_60978_(float strength) { return m_60913_(strength, strength); }

        public Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = explosionResistance;
            return this;
        }

        /** copy: another block's properties. */
        public static Properties m_60926_(BlockBehaviour block) {
            Properties from = block.f_60439_, p = new Properties();
            p.destroyTime = from.destroyTime;
            p.explosionResistance = from.explosionResistance;
            p.hasCollision = from.hasCollision;
            p.lightEmission = from.lightEmission;
            p.noLoot = from.noLoot;
            p.lootFrom = from.lootFrom;
            p.occlusion = from.occlusion;
            p.randomTicks = from.randomTicks;
            p.requiresTool = from.requiresTool;
            p.sound = from.sound;
            return p;
        }

        /** lightLevel */
        public Properties m_60953_(ToIntFunction<BlockState> light) { lightEmission = light; return this; }

        /** noOcclusion */
        public Properties m_60955_() { occlusion = false; return this; }

        /** sound */
        public Properties m_60918_(net.minecraft.world.level.block.SoundType type) { sound = type; return this; }

        /** instabreak */
        public Properties m_60966_() { destroyTime = 0; explosionResistance = 0; return this; }

        /** requiresCorrectToolForDrops */
        public Properties m_60999_() { requiresTool = true; return this; }

        /** randomTicks */
        public Properties m_60977_() { randomTicks = true; return this; }
    }
}

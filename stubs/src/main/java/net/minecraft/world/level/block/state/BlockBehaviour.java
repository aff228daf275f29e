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

    /** getCollisionShape: none for a block without collision, else the full block. */
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return f_60439_.hasCollision ? Shapes.m_83144_() : Shapes.m_83040_();
    }

    /** onRemove: a replaced block's block entity goes with it. */
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        if (!state.m_60713_(next.m_60734_())) level.m_46747_(pos);
    }

    /** use: nothing happens. */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** entityInside: nothing happens. */
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {}

    public Properties properties() { return f_60439_; }

    public static class Properties {
        float destroyTime;
        float explosionResistance;
        boolean hasCollision = true;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        java.util.function.Supplier<? extends net.minecraft.world.level.block.Block> lootFrom;

        boolean noLoot;
        boolean occlusion = true;
        boolean requiresTool;
        net.minecraft.world.level.block.SoundType sound = net.minecraft.world.level.block.SoundType.f_56742_;

        public boolean hasCollision() { return hasCollision; }

        /** Forge: the block whose loot this one drops. */
        public Properties lootFrom(java.util.function.Supplier<? extends net.minecraft.world.level.block.Block> block) { lootFrom = block; return this; }

        public boolean noLoot() { return noLoot; }

        /** noLootTable */
        public Properties m_222994_() { noLoot = true; return this; }

        /** of */
        public static Properties m_284310_() { return new Properties(); }

        /** mapColor */
        public Properties m_284180_(net.minecraft.world.level.material.MapColor colour) { return this; }

        /** noCollission */
        public Properties m_60910_() { hasCollision = false; occlusion = false; return this; }

        /** strength */
        public Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = explosionResistance;
            return this;
        }

        /** strength, the same against explosions */
        public Properties m_60978_(float strength) { return m_60913_(strength, strength); }

        /** copy: another block's properties. */
        public static Properties m_60926_(BlockBehaviour block) {
            Properties from = block.f_60439_, p = new Properties();
            p.destroyTime = from.destroyTime;
            p.explosionResistance = from.explosionResistance;
            p.hasCollision = from.hasCollision;
            p.lightEmission = from.lightEmission;
            p.noLoot = from.noLoot;
            p.occlusion = from.occlusion;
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

        public boolean occlusion() { return occlusion; }
    }
}

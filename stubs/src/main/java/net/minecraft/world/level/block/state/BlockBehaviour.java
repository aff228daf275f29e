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
        boolean noLoot;
        boolean occlusion = true;

        public boolean hasCollision() { return hasCollision; }

        /** noLootTable */
        public Properties m_222994_() { noLoot = true; return this; }

        /** of */
        public static Properties m_284310_() { return new Properties(); }

        /** noCollission */
        public Properties m_60910_() { hasCollision = false; occlusion = false; return this; }

        /** strength */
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
            p.occlusion = from.occlusion;
            return p;
        }

        /** lightLevel */
        public Properties m_60953_(ToIntFunction<BlockState> light) { lightEmission = light; return this; }

        /** noOcclusion */
        public Properties m_60955_() { occlusion = false; return this; }
    }
}

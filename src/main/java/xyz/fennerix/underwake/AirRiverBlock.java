/*
 * Defines the air-river block that AirRiverFeature places and AurenUnderwake registers as
 * AIR_RIVER. The empty collision shape lets entities move into its space, and the entity-inside
 * callback then applies drag and clears their fall distance.
 */
package xyz.fennerix.underwake;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A river of air: entities pass through it, are slowed while inside and
 * have their fall distance reset.
 */
public final class AirRiverBlock extends HalfTransparentBlock {

    public AirRiverBlock() {
        // Properties start as a copy of another block's, and the chained calls override collision,
        // breaking, drops and light. AurenUnderwake registers no item for this block.
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50203_)
            .m_60910_()                       // no collision
            .m_60955_().m_60913_(-1f, 3600000f) // unbreakable
            .m_222994_()                      // no drops
            .m_60953_(state -> 4));           // light level 4
    }

    /** No collision: entities move through it. */
    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.m_83040_();
    }

    /** Slows whatever is inside it and resets its fall distance. */
    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        entity.m_7601_(state, new Vec3(0.6, 0.5, 0.6)); // heavy drag
        // Fall distance is zeroed each time this runs, so an entity dropping into the river is not
        // credited with the height it fell above it.
        entity.f_19789_ = 0.0f;
        entity.m_20095_();
    }
}

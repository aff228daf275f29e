/* Stand-in for Minecraft's PoiManager (1.20.1, SRG names): finds points of interest among the blocks set in a level. */
package net.minecraft.world.entity.ai.village.poi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public class PoiManager {
    private final ServerLevel level;

    public PoiManager(ServerLevel level) { this.level = level; }

    /** findAll: the positions within the radius whose block makes a point of interest of a wanted kind. */
    public Stream<BlockPos> m_27138_(Predicate<Holder<PoiType>> type, Predicate<BlockPos> pos, BlockPos center, int radius, Occupancy occupancy) {
        List<BlockPos> out = new ArrayList<>();
        double r2 = (double) radius * radius;
        for (Map.Entry<BlockPos, BlockState> e : level.setBlocks().entrySet()) {
            BlockPos at = e.getKey();
            if (at.m_123331_(center) > r2 || !pos.test(at)) continue;
            for (Map.Entry<ResourceKey<PoiType>, PoiType> t : PoiTypes.ALL.entrySet())
                if (t.getValue().blocks().contains(e.getValue().m_60734_())
                        && type.test(new Holder.Direct<>(t.getValue(), t.getKey(), java.util.Set.of()))) {
                    out.add(at);
                    break;
                }
        }
        return out.stream();
    }

    public enum Occupancy { HAS_SPACE, IS_OCCUPIED, ANY }
}

/* Stand-in for Minecraft's PlacedFeature (1.20.1): a configured feature with the placement steps (count, in_square, height_range, rarity_filter, heightmap) that pick where it runs. */
package net.minecraft.world.level.levelgen.placement;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public record PlacedFeature(ConfiguredFeature<?, ?> feature, List<JsonObject> placement) {
    private static int anchor(JsonObject a, WorldGenLevel level) {
        if (a.has("absolute")) return a.get("absolute").getAsInt();
        if (a.has("above_bottom")) return level.m_141937_() + a.get("above_bottom").getAsInt();
        return level.m_151558_() - 1 - a.get("below_top").getAsInt();
    }

    private static int intProvider(JsonElement e, RandomSource random) {
        if (e.isJsonPrimitive()) return e.getAsInt();
        JsonObject o = e.getAsJsonObject();
        int min = o.get("min_inclusive").getAsInt(), max = o.get("max_inclusive").getAsInt();
        return min + random.m_188503_(max - min + 1);
    }

    /** Runs each placement step over the positions so far, from the origin (a chunk's corner), then the feature at each position; true when any placed. */
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        List<BlockPos> at = new ArrayList<>(List.of(origin));
        for (JsonObject step : placement) {
            String type = step.get("type").getAsString().replace("minecraft:", "");
            List<BlockPos> next = new ArrayList<>();
            for (BlockPos p : at) {
                switch (type) {
                    case "count" -> { for (int n = intProvider(step.get("count"), random); n > 0; n--) next.add(p); }
                    case "in_square" -> next.add(p.m_7918_(random.m_188503_(16), 0, random.m_188503_(16)));
                    case "height_range" -> {
                        JsonObject h = step.getAsJsonObject("height");
                        // Here every typed height provider, trapezoid and biased ones included, is
                        // drawn uniformly between min_inclusive and max_inclusive, whereas
                        // Minecraft weights trapezoid and biased providers away from a flat
                        // spread.
                        if (h.has("type")) {
                            int min = anchor(h.getAsJsonObject("min_inclusive"), level), max = anchor(h.getAsJsonObject("max_inclusive"), level);
                            next.add(new BlockPos(p.m_123341_(), min + random.m_188503_(max - min + 1), p.m_123343_()));
                        } else {
                            next.add(new BlockPos(p.m_123341_(), anchor(h, level), p.m_123343_()));
                        }
                    }
                    case "rarity_filter" -> { if (random.m_188503_(step.get("chance").getAsInt()) == 0) next.add(p); }
                    case "heightmap" -> next.add(new BlockPos(p.m_123341_(), level.m_6924_(Heightmap.Types.valueOf(step.get("heightmap").getAsString()), p.m_123341_(), p.m_123343_()), p.m_123343_()));
                    // Other placement types, such as biome or surface filters, pass each position
                    // through unchanged in this stub, while Minecraft applies each modifier's own
                    // rule.
                    default -> next.add(p);
                }
            }
            at = next;
        }
        boolean any = false;
        for (BlockPos p : at) any |= feature.m_224953_(level, generator, random, p);
        return any;
    }
}

/*
 * Decides, for a block position, whether each of three wild dyes may grow there, and uses that
 * answer to gate crop growth, bone meal and seed drops. Kind ties each dye to its seed item and
 * its configured place list, and grows walks that list until one entry matches. The three event
 * handlers check a crop's kind through grows. onBreak asks grows about every kind before it picks
 * one seed to drop.
 */
package xyz.fennerix.auren.wede;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.BonemealEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;

import xyz.fennerix.auren.AurenConfig;

/**
 * Where the dye grows, as listed in {@link AurenConfig}.
 *
 * <p>An entry is a biome id (<code>minecraft:plains</code>), a biome tag
 * (<code>#minecraft:is_forest</code>), or a box —
 * <code>box:x1,z1,x2,z2</code> in block columns, corners in either order.
 */
public final class Growing {

    private Growing() {
    }

    /** The dyes that grow wild. */
    public enum Kind {
        WOAD,
        MADDER,
        WELD;

        /**
         * Call this only after registration has run, since each seed item is read from its
         * registry object.
         */
        public Item seeds() {
            return switch (this) {
                case WOAD -> WedeRegistry.WOAD_SEEDS.get();
                case MADDER -> WedeRegistry.MADDER_SEEDS.get();
                case WELD -> WedeRegistry.WELD_SEEDS.get();
            };
        }

        /** The places configured for this dye. */
        List<? extends String> places() {
            // The list is read fresh on every call, so a config change reaches the next check.
            return switch (this) {
                case WOAD -> AurenConfig.woadGrows();
                case MADDER -> AurenConfig.madderGrows();
                case WELD -> AurenConfig.weldGrows();
            };
        }
    }

    /** Whether {@code where} is one of {@code kind}'s configured places. */
    public static boolean grows(Kind kind, ServerLevel level, BlockPos where) {
        // The biome is looked up at the first biome or tag entry and then reused, so a list made
        // only of boxes never reads it.
        Holder<Biome> biome = null;
        for (String raw : kind.places()) {
            String place = raw.trim();
            try {
                if (place.startsWith("box:")) {
                    // Spaces or commas separate the numbers, and an entry that does not split into
                    // exactly four pieces is passed over.
                    String[] bits = place.substring(4).split("[\\s,]+");
                    if (bits.length != 4) {
                        continue;
                    }

                    double x0 = Double.parseDouble(bits[0]);
                    double z0 = Double.parseDouble(bits[1]);
                    double x1 = Double.parseDouble(bits[2]);
                    double z1 = Double.parseDouble(bits[3]);

                    // Min and max let the corners come in either order, and both ends count. For
                    // example, box:10,-5,0,5 covers x 0 to 10 and z -5 to 5, so a block at x 3, z
                    // 5 matches.
                    if (where.m_123341_() >= Math.min(x0, x1) && where.m_123341_() <= Math.max(x0, x1)
                            && where.m_123343_() >= Math.min(z0, z1) && where.m_123343_() <= Math.max(z0, z1)) {
                        return true;
                    }
                    continue;
                }

                if (biome == null) {
                    biome = level.m_204166_(where);
                }

                // A leading # names a biome tag. A name that does not parse gives null, and that
                // entry is passed over.
                if (place.startsWith("#")) {
                    ResourceLocation tag = ResourceLocation.m_135820_(place.substring(1));
                    if (tag != null && biome.m_203656_(TagKey.m_203882_(Registries.f_256952_, tag))) {
                        return true;
                    }
                } else {
                    ResourceLocation id = ResourceLocation.m_135820_(place);
                    if (id != null && biome.m_203373_(id)) {
                        return true;
                    }
                }
            } catch (NumberFormatException ignored) {
                // One bad entry mustn't stop the others being read.
            }
        }

        // Reached when no entry matches, including when the list is empty.
        return false;
    }

    /** Dye crops do not grow anywhere their config refuses them. */
    public static void onCropGrow(BlockEvent.CropGrowEvent.Pre event) {
        // Only dye crops on the server are judged. DENY stops this one growth step and leaves
        // other crops alone.
        if (event.getState().m_60734_() instanceof DyeCropBlock crop && event.getLevel() instanceof ServerLevel level
                && !grows(crop.kind(), level, event.getPos())) {
            event.setResult(Event.Result.DENY);
        }
    }

    public static void onBonemeal(BonemealEvent event) {
        // Cancelling the event keeps bone meal from growing a dye crop where its config refuses
        // it.
        if (event.getBlock().m_60734_() instanceof DyeCropBlock crop && event.getLevel() instanceof ServerLevel level
                && !grows(crop.kind(), level, event.getPos())) {
            event.setCanceled(true);
        }
    }

    /** Grass and ferns broken outside creative now and then drop the seed of a dye that grows there. */
    public static void onBreak(BlockEvent.BreakEvent event) {
        BlockState state = event.getState();
        // Only these four vanilla blocks can drop a dye seed.
        if (!state.m_60713_(Blocks.f_50034_) && !state.m_60713_(Blocks.f_50035_)
                && !state.m_60713_(Blocks.f_50359_) && !state.m_60713_(Blocks.f_50360_)) {
            return;
        }

        if (!(event.getLevel() instanceof ServerLevel level) || event.getPlayer().m_7500_()) {
            return;
        }

        // The chance roll comes before any place check, so most breaks never read the place lists.
        // With a seedChance of 0.1, about one break in ten gets past this line.
        if (level.f_46441_.m_188500_() >= AurenConfig.seedChance()) {
            return;
        }

        // One seed, of whichever dye happens to grow here.
        List<Kind> here = new ArrayList<>();
        // Every kind is checked, so where places overlap, each matching dye gets an equal share.
        for (Kind kind : Kind.values()) {
            if (grows(kind, level, event.getPos())) {
                here.add(kind);
            }
        }

        if (here.isEmpty()) {
            return;
        }

        // With two dyes here, a draw of 0 or 1 picks which seed drops at the broken block.
        Block.m_49840_(level, event.getPos(), new ItemStack(here.get(level.f_46441_.m_188503_(here.size())).seeds()));
    }
}

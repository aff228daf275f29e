/*
 * Registers torches, lanterns and lit campfires as heat sources with Cold Sweat when its
 * block-temperature registration event fires, turning configured °C into Cold Sweat units. Flame
 * returns one fixed warmth within its range. Fire decides per call whether a campfire is a hearth,
 * using isHearth and a 200-tick cache keyed by position, and returns hearth or campfire values to
 * match. It also tells Feel when a player is beside one. worldC reads a player's world temperature
 * back and converts it to °C.
 */
package xyz.fennerix.storms.weder;

import com.momosoftworks.coldsweat.api.event.core.registry.BlockTempRegisterEvent;
import com.momosoftworks.coldsweat.api.temperature.block_temp.BlockTemp;
import com.momosoftworks.coldsweat.api.util.Temperature;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;

import xyz.fennerix.storms.AurenStorms;

/**
 * Heat sources registered with Cold Sweat: torches, lanterns, campfires and
 * hearths. Values are configured in °C and converted to Cold Sweat's units.
 */
public final class Warmth {
    private Warmth() {}

    /** °C per Cold Sweat unit, used to convert the configured values. */
    private static final double C_PER_MC = 25.0;

    /**
     * Keyed by the position's m_121878_() long. The value is {tick checked, 1 if hearth else 0,
     * dimension number from dims}.
     */
    private static final Map<Long, long[]> hearths = new HashMap<>();

    /** A number for each dimension seen, so cached answers are only reused in their own world. */
    private static final Map<ResourceKey<Level>, Long> dims = new HashMap<>();

    public static void register() {
        // Must run before Cold Sweat fires its registration event, or nothing is registered.
        MinecraftForge.EVENT_BUS.addListener(Warmth::onRegister);
    }

    private static void onRegister(BlockTempRegisterEvent event) {
        // Config is read only when the event fires. Flame keeps its value from then, so later
        // edits to torch or lantern values take effect only at the next registration.
        if (!WederConfig.WARMTH.get()) return;

        event.register(new Flame(
                WederConfig.TORCH_C.get(), WederConfig.TORCH_CAP_C.get(),
                WederConfig.TORCH_RANGE.get(),
                Blocks.f_50081_, Blocks.f_50082_));
        event.register(new Flame(
                WederConfig.LANTERN_C.get(), WederConfig.LANTERN_CAP_C.get(),
                WederConfig.LANTERN_RANGE.get(),
                Blocks.f_50681_));

        // Campfires and hearths share one entry; the hearth check picks the values.
        event.registerFirst(new Fire());
        AurenStorms.LOG.info("Weder: the heat ladder is registered with Cold Sweat (torch, lantern, campfire, hearth)");
    }

    /** A flat warmth within its range. */
    private static final class Flame extends BlockTemp {
        /** The warmth in Cold Sweat's units. */
        private final double mc;

        Flame(double celsius, double capCelsius, int range, Block... blocks) {
            super(0.0, capCelsius / C_PER_MC, -1000.0, 1000.0,
                    range, true, blocks);
            // The cap and warmth are both divided by C_PER_MC; range is passed on unconverted.
            this.mc = celsius / C_PER_MC;
        }

        @Override
        public double getTemperature(Level level, LivingEntity entity, BlockState state, BlockPos pos, double distance) {
            // The same warmth is returned at any distance the registration lets through.
            return mc;
        }
    }

    /** Lit campfires; a hearth gets its own warmth and range. */
    private static final class Fire extends BlockTemp {
        Fire() {
            // Registered with the larger cap and range of the two kinds so one entry covers both.
            // With HEARTH_RANGE 8 and CAMPFIRE_RANGE 5 it reaches 8, and getTemperature returns 0
            // for a plain campfire beyond 5.
            super(0.0, Math.max(WederConfig.HEARTH_CAP_C.get(),
                    WederConfig.CAMPFIRE_CAP_C.get()) / C_PER_MC, -1000.0, 1000.0,
                    Math.max(WederConfig.HEARTH_RANGE.get(),
                            WederConfig.CAMPFIRE_RANGE.get()), true,
                    Blocks.f_50683_, Blocks.f_50684_);
        }

        @Override
        public double getTemperature(Level level, LivingEntity entity, BlockState state, BlockPos pos, double distance) {
            // Campfires that are unlit or lack the lit property give no warmth.
            if (!state.m_61138_(CampfireBlock.f_51227_) || !state.m_61143_(CampfireBlock.f_51227_)) return 0;
            boolean hearth = isHearth(level, pos);
            int reach = hearth ? WederConfig.HEARTH_RANGE.get() : WederConfig.CAMPFIRE_RANGE.get();
            if (distance > reach) return 0;
            // Feel is told only for players, and only when level.f_46443_ is false.
            if (entity instanceof Player player && !level.f_46443_) {
                Feel.besideFire(player, hearth);
            }
            return (hearth ? WederConfig.HEARTH_C.get()
                    : WederConfig.CAMPFIRE_C.get()) / C_PER_MC;
        }
    }

    /** The player's world temperature from Cold Sweat, in °C. */
    public static double worldC(Player player) {
        // Cold Sweat reports the value in its own units, so it is converted to °C before
        // returning.
        double mc = Temperature.get(player, Temperature.Trait.WORLD);
        return Temperature.convert(mc, Temperature.Units.MC, Temperature.Units.C, true);
    }

    /**
     * A campfire counts as a hearth with at least two solid sides and
     * something solid within four blocks above it. The answer is cached per
     * position for 200 ticks.
     */
    static synchronized boolean isHearth(Level level, BlockPos pos) {
        long tick = level.m_46467_();
        long dim = dims.computeIfAbsent(level.m_46472_(), k -> (long) dims.size());
        long[] known = hearths.get(pos.m_121878_());
        // A cached answer is used for 200 ticks. One stored at tick 1000 is reused at 1150 and
        // recomputed at 1200.
        if (known != null && known[2] == dim && tick - known[0] < 200) {
            return known[1] == 1;
        }
        int sides = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // Counts the four horizontal neighbours that pass m_60804_.
            if (level.m_8055_(pos.m_121945_(d)).m_60804_(level, pos.m_121945_(d))) sides++;
        }
        boolean domed = false;
        // Stops at the first of the four blocks above that passes.
        for (int dy = 1; dy <= 4 && !domed; dy++) {
            domed = level.m_8055_(pos.m_6630_(dy)).m_60804_(level, pos.m_6630_(dy));
        }
        boolean manned = sides >= 2 && domed;
        // The whole cache is dropped past 4096 entries, so it never grows beyond that; answers are
        // then simply recomputed.
        if (hearths.size() > 4096) hearths.clear();
        hearths.put(pos.m_121878_(), new long[] {tick, manned ? 1 : 0, dim});
        return manned;
    }
}

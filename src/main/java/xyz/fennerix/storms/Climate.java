/*
 * Computes what the weather sees at one column: temperature, humidity, lift, CAPE and shear.
 * Temperature is the biome's ground value plus an air anomaly. The anomaly sums the pressure
 * centres, every front whose born time has passed and every air event. Lift and shear both read
 * the same collision weight. CAPE combines temperature, humidity, lift and heat load, then passes
 * through the feral boost. Each method that takes the state has a twin that takes plain lists, so
 * a caller can compute the pressure centres once and reuse them.
 */
package xyz.fennerix.storms;

import com.corosus.coroutil.util.CoroUtilCompatibility;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

/**
 * The atmosphere at a column: a ground temperature from the biome, an air anomaly from the
 * pressure field, the fronts and the air events, and from those the humidity, lift, CAPE
 * and shear the weather types consume.
 */
final class Climate {
    private Climate() {}

    /** Degrees C per Minecraft temperature unit, anchored at 1.2 = 30 C. */
    static final double C_PER_MC = 25.0;

    /** Ground temperature: this biome at this column, adjusted through CoroUtil where it is
     *  present, else the biome's base temperature. Above 1.2 the curve rises 10 C per unit. */
    static double groundC(Level level, BlockPos pos) {
        // Example: t = 0.8 gives 20 C, and t = 2.0 gives 30 + 0.8 * 10 = 38 C. Both branches give
        // 30 C at t = 1.2, so the curve has no jump there.
        Holder<Biome> biome = level.m_204166_(pos);
        double t;
        try {
            t = CoroUtilCompatibility.getAdjustedTemperature(level, biome.m_203334_(), pos);
        } catch (LinkageError | RuntimeException e) {
            // Reached when CoroUtil is absent (a LinkageError) or its call throws. The biome's
            // unadjusted base temperature is used instead.
            t = biome.m_203334_().m_47554_();
        }
        return t <= 1.2 ? t * C_PER_MC : 30.0 + (t - 1.2) * 10.0;
    }

    /** Air temperature anomaly here and now. */
    static double anomalyC(WeatherState state,
                           double x, double z, long now) {
        // The pressure centres are built here for this one query. Callers that already hold them
        // should use the list overload.
        return anomalyC(state.fronts, state.events, Pressure.centres(state, now), x, z, now);
    }

    // Pressure centres, plus every front already born, plus every air event.
    static double anomalyC(List<Front> fronts,
                                   List<WeatherState.AirEvent> events, List<Pressure.Centre> centres, double x, double z,
                                   long now) {
        double sum = Pressure.anomalyC(centres, x, z);
        for (Front f : fronts) {
            // A front whose born time is still ahead adds nothing. Air events are added with no
            // such check, so each event's now() alone decides what it contributes.
            if (f.born <= now) {
                sum += f.anomalyC(x, z, now);
            }
        }
        for (WeatherState.AirEvent ev : events) {
            sum += ev.now(now);
        }
        return sum;
    }

    /** What a column reads right now: ground temperature plus air anomaly. */
    static double tempC(Level level, WeatherState state,
                        BlockPos pos, long now) {
        return groundC(level, pos) + anomalyC(state, pos.m_123341_(), pos.m_123343_(), now);
    }

    /** Relative humidity 0..1 at a column, from the biome's downfall (0.5 if unreadable).
     *  Water-like biomes read at least 0.85; elsewhere nearby water adds moisture. */
    static double humidity(Level level, BlockPos pos) {
        var biome = level.m_204166_(pos);
        double d;
        try {
            d = biome.m_203334_().getModifiedClimateSettings().f_47683_();
        } catch (RuntimeException e) {
            // If the climate settings cannot be read, 0.5 is used as a neutral middle value.
            d = 0.5;
        }
        if (biome.m_203656_(BiomeTags.f_207603_) || biome.m_203656_(BiomeTags.f_207605_)
            || biome.m_203565_(Biomes.f_48207_) || biome.m_203565_(Biomes.f_220595_)
            || biome.m_203656_(BiomeTags.f_207604_)) {
            // Example: a water-like biome with downfall 0.4 reads 0.85, while one with downfall
            // 0.9 keeps 0.9.
            d = Math.max(d, 0.85);
        } else {
            // One coarse sample ring 250 blocks out; each matching sample adds 0.12.
            for (int[] off : new int[][]{{250, 0}, {-250, 0}, {0, 250}, {0, -250}}) {
                // With four samples the most this can add is 0.48. Example: d = 0.5 with two
                // matching samples becomes 0.74, and Math.min keeps the sum at 1.0 or below.
                if (level.m_204166_(pos.m_7918_(off[0], 0, off[1])).m_203656_(BiomeTags.f_207603_)) {
                    d = Math.min(1.0, d + 0.12);
                }
            }
        }
        // This final clamp also catches a negative downfall, which none of the steps above would
        // raise.
        return Mth.m_14008_(d, 0.0, 1.0);
    }

    /** Convective lift here and now: the fronts' lift times the pressure field's lift,
     *  raised where fronts of different systems collide. */
    static double lift(WeatherState state, double x, double z, long now) {
        return lift(state.fronts, Pressure.centres(state, now), x, z, now);
    }

    static double lift(List<Front> fronts,
                               List<Pressure.Centre> centres, double x, double z, long now) {
        // The three factors multiply. Example: front lift 1.5, pressure lift 1.0 and collision 0.5
        // give 1.5 * 1.0 * 1.3 = 1.95. A column with no collision keeps the plain product.
        return frontLift(fronts, x, z, now) * Pressure.lift(centres, x, z)
            * (1.0 + 0.6 * collision(fronts, x, z, now));
    }

    // The strongest suppression below 1 and the strongest lift above it both apply, multiplied.
    private static double frontLift(List<Front> fronts, double x, double z, long now) {
        // Starts neutral, so with no born fronts the result is 1.0 and the multiplier in lift
        // changes nothing.
        double lift = 1.0;
        double up = 1.0;
        for (Front f : fronts) {
            if (f.born > now) {
                continue;
            }
            double l = f.lift(x, z, now);
            lift = Math.min(lift, l);
            up = Math.max(up, l);
        }
        return lift * up;
    }

    /** Potential instability here and now: warm and wet air, then something lifting it,
     *  boosted in feral areas. */
    static double cape(Level level, WeatherState state, BlockPos pos, long now) {
        // The feral boost is applied last, to the finished CAPE, so it scales the heat-load and
        // lift factors too.
        return Feral.cape(capeOf(tempC(level, state, pos, now), humidity(level, pos),
                lift(state, pos.m_123341_(), pos.m_123343_(), now), heatLoad(state, now)),
            pos.m_123341_(), pos.m_123343_());
    }

    /** Pure form: warmth from 12 C over 18 degrees up, moisture clamped from humidity 0.15,
     *  times lift, times heat load. */
    static double capeOf(double tempC, double humidity,
                                 double lift, double heatLoad) {
        // Example: 30 C, humidity 0.6, lift 1 and heat load 1 give w = 1 and m = 0.6. That is 3600
        // * 1 * 0.6^0.8, about 2392. Any temperature at or below 12 C gives w = 0 and so a CAPE of
        // 0.
        double w = Mth.m_14008_((tempC - 12.0) / 18.0, 0.0, 1.0);
        double m = Mth.m_14008_(humidity, 0.15, 1.0);
        return 3600.0 * Math.pow(w, 1.4) * Math.pow(m, 0.8) * lift * heatLoad;
    }

    static double heatLoad(WeatherState state, long now) {
        return heatLoad(state.events, now);
    }

    static double heatLoad(List<WeatherState.AirEvent> events, long now) {
        for (WeatherState.AirEvent ev : events) {
            // The first active heat wave found returns the value, so several heat waves at once do
            // not stack.
            if ("heat_wave".equals(ev.kind) && ev.now(now) > 0.0) {
                return 1.2;
            }
        }
        return 1.0;
    }

    private static final double COLLISION_BOOST = 0.8;

    static double shear(WeatherState state, double x, double z, long now) {
        return shear(state.fronts, x, z, now);
    }

    static double shear(List<Front> fronts, double x, double z,
                        long now) {
        // The baseline of 0.15 holds even with no fronts. A front only counts where its own shear
        // is higher than this.
        double s = 0.15;
        for (Front f : fronts) {
            if (f.born <= now) {
                s = Math.max(s, f.shear(x, z, now));
            }
        }
        // The collision weight is at most 1, so collisions add at most 0.8 to the shear.
        return s + COLLISION_BOOST * collision(fronts, x, z, now);
    }

    private static final double COLLISION_REACH = 1600.0;

    /** Collision weight 0..1: the nearness of the second-nearest system's front, so it is
     *  nonzero only where fronts of two systems are both within reach. */
    static double collision(List<Front> fronts, double x,
                            double z, long now) {
        int s1 = Integer.MIN_VALUE;
        double w1 = 0.0;
        double w2 = 0.0;
        // Nearest front per system; the two nearest systems collide.
        int n = fronts.size();
        // Sized to the front count, because the number of distinct systems can never exceed it.
        int[] sys = new int[n];
        double[] ws = new double[n];
        int k = 0;
        for (Front f : fronts) {
            if (f.born > now) {
                continue;
            }
            // The weight falls linearly with distance from the front's line. Example: 400 blocks
            // away gives 1 - 400/1600 = 0.75, and 1600 or more gives 0, which skips the front.
            double w = Math.max(0.0, 1.0 - Math.abs(f.signedDistance(x, z, now)) / COLLISION_REACH);
            if (w <= 0.0) {
                continue;
            }
            int j = 0;
            // A linear search for this front's system. Each system keeps only its highest weight.
            while (j < k && sys[j] != f.system) {
                j++;
            }
            if (j == k) {
                sys[k] = f.system;
                ws[k++] = w;
            } else {
                ws[j] = Math.max(ws[j], w);
            }
        }
        // Keeps the top two weights in one pass. Example: systems with 0.9, 0.5 and 0.7 end with
        // w1 = 0.9 and w2 = 0.7, so 0.7 is returned. A single system in reach returns 0.
        for (int j = 0; j < k; j++) {
            if (ws[j] > w1) {
                w2 = w1;
                w1 = ws[j];
                s1 = sys[j];
            } else if (ws[j] > w2) {
                w2 = ws[j];
            }
        }
        return w2;
    }
}

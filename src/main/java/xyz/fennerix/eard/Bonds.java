/*
 * Keeps each character's bond points per land square, from 0 to 100, in EardData and turns game
 * acts into points. Every read or write goes through settle, which charges weekly decay before the
 * bond is used. act and shrineVisit reset the per-day counters when the day number changes, so
 * each kind of act pays at most once per real day. The bond then feeds the cost and focus rules
 * added to the Auren API, a warmth attribute modifier re-derived every 100 ticks, and a chance of
 * instant crop growth.
 */
package xyz.fennerix.eard;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import xyz.fennerix.auren.api.AurenApi;

/** Bonds: a character's standing with the land squares they live and work on. */
public final class Bonds {
    private Bonds() {}

    static boolean on() { return EardConfig.BOND.get(); }

    /**
     * Days are whole UTC days since the epoch, so the daily reset comes at midnight UTC rather
     * than on the game clock.
     */
    static long today() { return System.currentTimeMillis() / 86_400_000L; }

    /** Kinds of act, as bit flags in a bond's daily paid mask. */
    public static final int SLEPT = 1;
    public static final int BUILT = 2;
    public static final int FARMED = 4;
    public static final int BURIED = 8;
    /**
     * VISITED shares the paid mask with the public flags but is set only by shrineVisit.
     */
    private static final int VISITED = 16;
    /**
     * CAP is a count, not a flag: it is the number of placements or harvests in a day before
     * building or farming pays.
     */
    private static final int CAP = 16;

    /**
     * Finds the bond for a character and square, or makes it when create is set, then charges one
     * point for each full week since lastDay. Example: 14 days away with 10 points leaves 8
     * points, and lastDay moves forward by 14, so leftover days still count toward the next week.
     * Returns null only when the bond is missing and create is false.
     */
    private static EardData.Bond settle(EardData data, String who, long square, boolean create) {
        final var mine = data.bonds.get(who);
        var b = mine == null ? null : mine.get(square);
        if (b == null) {
            if (!create) return null;
            b = data.bond(who, square);
            b.lastDay = today();
        }
        final long away = today() - b.lastDay;
        if (away >= 7 && b.points > 0) {
            b.points = Math.max(0, b.points - away / 7);
            b.lastDay += (away / 7) * 7;
            data.m_77762_();
        }
        return b;
    }

    /** Your bond standing at the chunk you stand on, 0..100. Reading settles upkeep too. */
    public static int at(ServerPlayer p) {
        final var who = AurenApi.characterId(p);
        if (who == null) return 0;
        // create is false, so reading never makes a bond; a missing bond reads as 0.
        final var b = settle(EardData.get(p.f_8924_), who,
                EardData.square(p.m_20185_(), p.m_20189_()), false);
        return b == null ? 0 : Math.round(b.points);
    }

    /**
     * Credits an act on the square the player stands on: each kind pays once a day,
     * building and farming only from the sixteenth of the day on.
     */
    private static void act(ServerPlayer p, int kind, float worth) {
        // Only acts in the overworld count.
        if (!on() || !(p.m_9236_().m_46472_() == net.minecraft.world.level.Level.f_46428_)) return;
        final var who = AurenApi.characterId(p);
        if (who == null) return;

        final var data = EardData.get(p.f_8924_);
        final var b = settle(data, who, EardData.square(p.m_20185_(), p.m_20189_()), true);
        final long day = today();
        // The first act of a new day clears yesterday's counts and paid flags before anything is
        // counted.
        if (b.countDay != day) {
            b.countDay = day;
            b.placed = 0;
            b.harvested = 0;
            b.paid = 0; // the counts were about yesterday
        }
        // lastDay moves to today on every act, which restarts the decay clock even when the act
        // does not pay.
        b.lastDay = day;
        // Example: the first 15 placements of a day are only counted. The 16th brings placed to
        // 16, passes the cap and pays once. After that BUILT is set in paid, and further
        // placements only raise the count.
        if (kind == BUILT && ++b.placed < CAP) { data.m_77762_(); return; }
        if (kind == FARMED && ++b.harvested < CAP) { data.m_77762_(); return; }
        // A kind pays only if its bit is not yet set today.
        if ((b.paid & kind) != 0) return;
        b.paid |= kind;

        b.points = Math.min(100, b.points + worth);
        data.m_77762_();
    }

    public static void onWake(net.minecraftforge.event.entity.player.PlayerWakeUpEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        if (e.wakeImmediately()) return; // only a night's rest counts
        act(p, SLEPT, 1);
    }

    public static void onPlace(net.minecraftforge.event.level.BlockEvent.EntityPlaceEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        final var id = net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(
                e.getPlacedBlock().m_60734_());
        if (id != null && id.toString().equals("auren:grave_marker")) {
            act(p, BURIED, 1); // placing a grave marker counts as a burial
        } else {
            act(p, BUILT, 1);
        }
    }

    public static void onBreak(net.minecraftforge.event.level.BlockEvent.BreakEvent e) {
        if (!(e.getPlayer() instanceof ServerPlayer p)) return;
        if (!(e.getState().m_60734_() instanceof net.minecraft.world.level.block.CropBlock crop)) return;
        // Immature harvests do not even count toward the farming cap.
        if (!crop.m_52307_(e.getState())) return; // only mature crops feed the bond
        act(p, FARMED, 1);
    }

    /** A day spent idle on a square: half a point to the character's bond there. */
    public static void idleDay(net.minecraft.server.MinecraftServer server, String characterId,
                               double x, double z) {
        // Unlike act, there is no daily limit or counter reset here: each call adds half a point
        // and restarts the decay clock.
        if (!on()) return;
        final var data = EardData.get(server);
        final var b = settle(data, characterId, EardData.square(x, z), true);
        b.lastDay = today();
        b.points = Math.min(100, b.points + 0.5f);
        data.m_77762_();
    }

    /** A visit to an ancestor's shrine: five points, once a day. */
    static void shrineVisit(ServerPlayer p) {
        final var who = AurenApi.characterId(p);
        if (who == null) return;
        final var data = EardData.get(p.f_8924_);
        final var b = settle(data, who, EardData.square(p.m_20185_(), p.m_20189_()), true);
        final long day = today();
        // This is the same day reset as in act, so yesterday's VISITED bit cannot block today's
        // visit.
        if (b.countDay != day) {
            b.countDay = day;
            b.placed = 0;
            b.harvested = 0;
            b.paid = 0;
        }
        if ((b.paid & VISITED) != 0) return;
        b.paid |= VISITED;
        // lastDay moves only when the visit actually pays.
        b.lastDay = day;
        b.points = Math.min(100, b.points + 5);
        data.m_77762_();
    }

    /** The cost and focus rules this module adds to the Auren API. */
    static void registerRules() {
        // Cost: cheaper with a strong bond, dearer with no bond away from your own land.
        AurenApi.COST.add(p -> {
            if (!on()) return 1.0;
            int bond = at(p);
            // The discount scales with the bond: a bond of 50 gives 0.90 and a bond of 100 gives
            // 0.80.
            if (bond >= 20) return 1.0 - 0.20 * bond / 100.0;
            // The claims lookup happens only when the bond is exactly 0. Bonds from 1 to 19 get
            // the neutral 1.0.
            if (bond == 0 && !Claims.ownLand(p, p.m_284548_(), p.m_20183_())) return 1.15;
            return 1.0;
        });

        // Focus: lowered by a strong bond, halved near mending.
        AurenApi.FOCUS.add(p -> {
            if (!on()) return 1.0;
            final int bond = at(p);
            // Example: a bond of 60 gives 0.70, and being near mending halves that to 0.35.
            double f = bond >= 20 ? 1.0 - 0.50 * bond / 100.0 : 1.0;
            return Mending.near(p.f_8924_, p.m_20185_(), p.m_20189_()) ? f * 0.5 : f;
        });
    }

    /** The warmth your land gives you: implemented through Cold Sweat's own cold dampening, by id alone. */
    private static final UUID WARM = UUID.fromString("7b0a5c1e-9c1d-4f6e-a1f0-0a11e4a6e0ea");

    /**
     * The attribute is looked up once; looked keeps a missing attribute from being searched for
     * again. When no such attribute is registered, tick returns at once for the rest of the run.
     */
    private static net.minecraft.world.entity.ai.attributes.Attribute dampening;
    private static boolean looked;

    /** Re-derives the player's warmth modifier from the bond and from nearby mending. */
    static void tick(ServerPlayer p) {
        if (!looked) {
            looked = true;
            dampening = net.minecraftforge.registries.ForgeRegistries.ATTRIBUTES.getValue(
                    new net.minecraft.resources.ResourceLocation("cold_sweat", "cold_dampening"));
        }
        if (dampening == null) return;
        var inst = p.m_21051_(dampening);
        if (inst == null) return;

        // Example: a bond of 80 gives 0.20, and nearby mending (with its layer on) adds 0.20 for
        // 0.40. A bond under 20 adds nothing.
        double want = 0;
        if (on()) {
            final int bond = at(p);
            if (bond >= 20) want += 0.25 * bond / 100.0;
        }
        if (EardConfig.MENDING.get() && Mending.near(p.f_8924_, p.m_20185_(), p.m_20189_())) want += 0.20;

        final var had = inst.m_22111_(WARM);
        // A modifier within 0.005 of the wanted value is kept, so small float differences do not
        // cause a remove and re-add every cycle.
        if (had != null && Math.abs(had.m_22218_() - want) < 0.005) return;
        // The modifier is replaced, not edited: the old one is removed by its UUID and a new one
        // is added only if want is positive. A want of zero leaves no modifier at all.
        if (had != null) inst.m_22120_(WARM);
        if (want > 0) {
            inst.m_22118_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(WARM,
                    "auren_eard.home", want,
                    net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION));
        }
    }

    /** Crops near mending, or near a player with a strong bond, sometimes grow at once. */
    public static void onCropGrow(net.minecraftforge.event.level.BlockEvent.CropGrowEvent.Pre e) {
        if (!(e.getLevel() instanceof net.minecraft.server.level.ServerLevel level)) return;
        final double x = e.getPos().m_123341_(), z = e.getPos().m_123343_();
        // Near mending: one chance in five.
        if (EardConfig.MENDING.get() && Mending.near(level.m_7654_(), x, z)
                && level.f_46441_.m_188503_(5) == 0) {
            e.setResult(net.minecraftforge.eventbus.api.Event.Result.ALLOW);
            return;
        }
        if (!on()) return;
        // Example: with a bond of 60 the chance is 1 in 10 times 60 in 100, so 6 percent per
        // growth event. Only the player returned by the level lookup with range 48 is checked, and
        // a non-server player ends the attempt.
        if (level.f_46441_.m_188503_(10) != 0) return;
        final var near = level.m_45924_(x, e.getPos().m_123342_(), z, 48, false);
        if (!(near instanceof ServerPlayer sp)) return;
        final int bond = at(sp);
        if (bond >= 20 && level.f_46441_.m_188503_(100) < bond) {
            e.setResult(net.minecraftforge.eventbus.api.Event.Result.ALLOW);
        }
    }
}

/*
 * Runs a multi-step rite that a player holds around a centre block on the server, from grading the
 * gathered company to the rite's final effect. begin scores the assembly once and commits a grade;
 * tick is then called for the holder, times each step and checks it against the world; heard feeds
 * spoken and other reported acts into the same per-step counters. A finished step advances through
 * next, a slow one through fumble, and the last step leads to finish, which consumes the offering,
 * leaves a ring and applies or withholds the outcome by grade. All state lives in HOLDING, keyed
 * by the holder's UUID, so each player holds at most one rite.
 */
package xyz.fennerix.blot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

import xyz.fennerix.auren.aedre.Lines;
import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.otherworld.AurenAudit;
import xyz.fennerix.auren.otherworld.Knots;
import xyz.fennerix.auren.otherworld.OwHooks;
import xyz.fennerix.auren.otherworld.Rolls;
import xyz.fennerix.auren.otherworld.Wells;
import xyz.fennerix.auren.otherworld.Wild;
import xyz.fennerix.auren.otherworld.Wyrd;
import xyz.fennerix.auren.race.RaceTraits;
import xyz.fennerix.auren.race.Races;
import xyz.fennerix.auren.show.Show;
import xyz.fennerix.auren.show.ShowTemp;

public final class Ritual {

    private Ritual() {}

    public static final List<String> EFFECTS = List.of(
        "ward","blessing","sight","tide","oath","name","festival","sin_eat",
        "steal_tide","weather_turn","rain","omen","lay","lemuria",
        "shade","familiar","awaken","deepen","bless","consecrate",
        "weather","door","summon","mark","call_god","call_hunt","elfhame_door",
        "bind_wight","bind_god","wyrdstone","land_bond","house_hob","raise",
        "tam_lin","petition","atone");

    /**
     * Indexed by Holding.grade, so the order matters: 0 is a miscast and 4 the fullest answer; the
     * same strings double as beat names in show.
     */
    public static final String[] GRADES = {"miscast", "unheard", "half_heard", "answered", "answered_in_full"};

    /** A rite a player is holding, server-side. */
    static final class Holding {
        /**
         * Steps are read from this rite in order; step indexes into rite.steps.
         */
        RiteData.Rite rite;
        BlockPos centre;
        int grade;                 // committed at start, from who showed up
        boolean somethingElse;     // on a miscast, whether something else answers
        /**
         * Equal to rite.steps.size() once every step is done, which current() reports as null.
         */
        int step;                  // index into the rite's steps
        /**
         * Game time when the current step opened; tick measures the step window from here.
         */
        long stepStarted;
        /**
         * Game time the rite opened; the whole rite must end within 12000 ticks of it.
         */
        long began;
        /**
         * Signed radians walked around the centre during a circle step; positive is increasing
         * atan2(z, x).
         */
        double angle;
        /**
         * NaN means no earlier sample yet, so the first sample of a circle step adds no angle.
         */
        double lastAngle = Double.NaN;
        int fumbles;
        /**
         * Always includes the holder; iteration keeps join order, and finish resolves these UUIDs
         * to online players.
         */
        final Set<UUID> company = new LinkedHashSet<>();
        /**
         * Per-step tallies keyed by step type or a fixed key such as "held"; next() clears them so
         * nothing carries over.
         */
        final Map<String, Integer> counters = new HashMap<>();
        String note = "";
    }

    /**
     * One entry per holder UUID; begin refuses a second rite for a holder already in here.
     */
    static final Map<UUID, Holding> HOLDING = new HashMap<>();

    /**
     * Rites run only when both config switches are on.
     */
    static boolean on() { return BlotConfig.RITES.get() && BlotConfig.STEPS.get(); }

    /**
     * Returns null once step has run past the last entry, which tick treats as completion.
     */
    static RiteData.Step current(Holding h) {
        return h.step < h.rite.steps.size() ? h.rite.steps.get(h.step) : null;
    }

    /** Begin: grade the assembly and open the first step. */
    static void begin(ServerPlayer p, RiteData.Rite rite, BlockPos centre, int unmet) {
        // A holder already in a rite is ignored, so an open holding is never replaced here.
        if (HOLDING.containsKey(p.m_20148_())) return;
        ServerLevel sl = p.m_284548_();
        Holding h = new Holding();
        h.rite = rite;
        h.centre = centre;
        h.began = h.stepStarted = sl.m_46467_();
        // Gathers living players within 6 blocks of the centre that fail the m_5833_ check; the
        // holder is added again below, which the set absorbs.
        List<ServerPlayer> near = sl.m_6443_(ServerPlayer.class,
            new AABB(centre).m_82400_(6),
            e -> e.m_6084_() && !e.m_5833_());
        for (ServerPlayer q : near) h.company.add(q.m_20148_());
        h.company.add(p.m_20148_());

        String cid = String.valueOf(AurenApi.characterId(p));

        int unmetFinal = unmet;
        // A rite with a named leader race counts one more unmet requirement when the holder's
        // applied race differs.
        if (!rite.leader.isEmpty() && !rite.leader.equals(Races.appliedRace(p))) unmetFinal++;

        // Who stands in this ring adds power, up to the rite's cap.
        double points = 3 - unmetFinal;
        // Each extra person adds 0.25 up to cap minus one. With cap 6 and 4 players near, min(5,
        // 3) adds 0.75; if nobody, holder included, stands within 6 blocks, near.size() - 1 is -1
        // and this subtracts 0.25.
        points += Math.min(rite.cap - 1, near.size() - 1) * 0.25;
        points += roleBonus(rite, centre, near);
        points += lean(p, rite);
        if (!placeFits(sl, centre, rite.place)) points -= 2;
        // A knot under the centre column adds half a point on top of any place bonus.
        if (Knots.at(p.f_8924_, centre.m_123341_(), centre.m_123343_()) != null) points += 0.5;
        if (!rite.festival.isEmpty() && rite.festival.equals(Wheel.festivalToday(sl))) points += 0.75;

        // A high tide votes to answer, an ebb votes not to,
        // and a surge adds more still.
        double tideLevel = 0.5;
        // Lines are sampled at the block's middle; with no line felt the tide stays at 0.5 and
        // adds nothing.
        Lines.Near nearLine = Lines.felt(centre.m_123341_() + 0.5, centre.m_123343_() + 0.5);
        if (nearLine != null) {
            Wyrd.Tide t = Wyrd.tide(p.f_8924_, nearLine.line());
            tideLevel = t.level();
            if (t.high()) points += 0.25;
            if (t.state() == Wyrd.State.EBB) points -= 1;
            if (t.state() == Wyrd.State.SURGE) points += 0.5;
        }
        // Roll-based swing centred on 2: a roll of 2 adds nothing, 4 adds a point, 0 takes one
        // away.
        points += (Rolls.roll(p.f_8924_, "rite.grade:" + rite.id, cid, 5) - 2) * 0.5;
        // Floor then clamp into GRADES. Example: unmet 0, leader matched, 4 near with cap 6, no
        // roles, lean or place changes, no tide and a roll of 2 gives 3 + 0.75 = 3.75, grade 3,
        // "answered"; 5.2 clamps to 4.
        h.grade = Math.max(0, Math.min(4, (int) Math.floor(points)));
        // Below one point the grade is a miscast, and a second roll decides whether something else
        // answers. With fails.answer 0.3 the threshold is 30 + 20 = 50, so a roll under 50 sets
        // somethingElse.
        if (points < 1) {
            h.grade = 0;
            h.somethingElse = Rolls.roll(p.f_8924_, "rite.other:" + rite.id, cid,
                100) < (int) Math.round(rite.fails.answer * 100) + 20;
        }
        // Keeps the tide to two decimals for display: 0.456 becomes round(45.6) / 100.0 = 0.46.
        h.note = "tide=" + Math.round(tideLevel * 100) / 100.0;

        HOLDING.put(p.m_20148_(), h);
        AurenAudit.line(p.f_8924_, "rite begin " + rite.id + " character=" + cid
            + " at=" + centre.m_123344_() + " committed=" + GRADES[h.grade]
            + (h.somethingElse ? "+something_else" : "") + " score=" + Math.round(points * 100) / 100.0
            + " company=" + h.company.size());
        // Plays the begin beat to onlookers; show has no sound for "begin", so the sound is played
        // on the next line.
        show(sl, centre, "begin", rite, h, 0);
        sl.m_5594_(null, centre, SoundEvents.f_276532_, SoundSource.BLOCKS, 0.8f, 0.6f);
    }

    /** The worker's lean toward this rite: race plus lineage. */
    static double lean(ServerPlayer p, RiteData.Rite rite) {
        // Both parts are offsets around zero, so a worker with no race lean and no lineage adds
        // nothing to the score.
        return people(p, rite) + lineage(p, rite);
    }

    /** Lineage's leanings, if Galdor is loaded; zero otherwise. */
    static double lineage(ServerPlayer p, RiteData.Rite rite) {
        // The lineage API is looked up by reflection, so this class needs it neither to compile
        // nor to run.
        try {
            double f = (Double) Class.forName("xyz.fennerix.galdor.GaldorApi")
                .getMethod("riteLean", ServerPlayer.class, String.class)
                .invoke(null, p, rite.family);
            // The API returns a factor where 1.0 is neutral; subtracting 1 makes it an additive
            // offset like people().
            return f - 1.0;
        } catch (ReflectiveOperationException | LinkageError | ClassCastException ignored) {
            // Any lookup, link or cast failure, including the API being absent, is treated as no
            // lean.
            return 0.0;
        }
    }

    /**
     * Race lean toward the rite's family; a favoured family wins over a hard one. With
     * riteLeanFactor 1.2 a favoured family gives 0.2 + 0.35 = 0.55.
     */
    static double people(ServerPlayer p, RiteData.Rite rite) {
        String race = Races.appliedRace(p);
        RaceTraits t = race.isEmpty() ? null : Races.traits(race);
        if (t == null || t.otherworld == null || rite.family.isEmpty()) return 0.0;
        if (t.otherworld.riteLean.contains(rite.family)) return (t.otherworld.riteLeanFactor - 1) + 0.35;
        if (t.otherworld.riteHard.contains(rite.family)) return -0.5;
        // Trolls only get the night penalty when neither list names the family and the m_46461_
        // check on their level passes.
        if (race.equals("troll") && level(p).m_46461_() && rite.family.equals("night")) return -0.5;
        return 0.0;
    }

    static ServerLevel level(ServerPlayer p) { return p.m_284548_(); }

    // Quarter roles: one at each horizontal arm of the ring at three paces.
    // Falling short of the role's minimum costs a point.
    static double roleBonus(RiteData.Rite rite, BlockPos c, List<ServerPlayer> company) {
        // Only "quarter" roles are scored; other roles neither add nor subtract.
        double b = 0;
        for (RiteData.Role r : rite.roles) {
            if (!r.role.equals("quarter")) continue;
            int filled = 0;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                Vec3 at = Vec3.m_82539_(c.m_5484_(d, 3));
                for (ServerPlayer q : company) {
                    // A quarter counts as filled when someone stands within 1.5 blocks (squared
                    // 2.25) of the point three blocks out on that side; break stops one arm
                    // counting twice.
                    if (q.m_20182_().m_82557_(at) < 2.25) { filled++; break; }
                }
            }
            // Short of the minimum costs a full point and earns nothing for the quarters that were
            // filled. With min 2 and max 4, three filled quarters add 0.75 and one filled quarter
            // costs 1.
            if (filled < r.min) { b -= 1; continue; }
            b += Math.min(r.max, filled) * 0.25;
        }
        return b;
    }

    /** Does the circle sit where this rite wants to be cast. */
    static boolean placeFits(ServerLevel sl, BlockPos c, String place) {
        // Unknown place names fall to default and never fit, costing the two points in begin.
        return switch (place) {
            case "any" -> true;
            case "knot" -> Knots.at(sl.m_7654_(), c.m_123341_(), c.m_123343_()) != null;
            case "well" -> Wells.near(sl, c, 4) != null;
            case "stones" -> stones(sl, c) >= 3;
            case "hearth" -> near(sl, c, 3, s -> s.m_60734_() instanceof CampfireBlock || s.m_60713_(Blocks.f_50094_) || s.m_60713_(Blocks.f_50619_));
            // A hilltop needs the centre at height 110 or more plus the level's m_45527_ test on
            // the block above.
            case "hilltop" -> c.m_123342_() >= 110 && sl.m_45527_(c.m_7494_());
            case "ford" -> near(sl, c, 4, s -> s.m_60819_().m_76170_() && !s.m_60819_().m_76178_()) && sl.m_45527_(c.m_7494_());
            case "barrow", "hollow_hill" -> !sl.m_45527_(c.m_7494_())
                && near(sl, c, 5, s -> s.m_204336_(BlockTags.f_13061_) || s.m_60713_(Blocks.f_50079_));
            case "crossroads" -> crossroads(sl, c);
            // These three named places are decided by Places.is with the place string passed
            // through unchanged.
            case "seal_chamber", "witness_shrine", "crown_shrine" -> Places.is(sl, c, place);
            default -> false;
        };
    }

    /**
     * Scans a 13 by 5 by 13 box and counts blocks whose registry id is the standing-stone id;
     * placeFits needs three.
     */
    static int stones(ServerLevel sl, BlockPos c) {
        int n = 0;
        for (BlockPos p : BlockPos.m_121940_(c.m_7918_(-6, -2, -6), c.m_7918_(6, 2, 6))) {
            ResourceLocation rl = ForgeRegistries.BLOCKS.getKey(sl.m_8055_(p).m_60734_());
            if (rl != null && rl.toString().equals("auren:standing_stone")) n++;
        }
        return n;
    }

    /**
     * Box reaches r blocks out sideways, two below and one above the centre, and stops at the
     * first match.
     */
    static boolean near(ServerLevel sl, BlockPos c, int r, Predicate<BlockState> f) {
        for (BlockPos p : BlockPos.m_121940_(c.m_7918_(-r, -2, -r), c.m_7918_(r, 1, r))) {
            if (f.test(sl.m_8055_(p))) return true;
        }
        return false;
    }

    /**
     * For each of the four horizontal ways, the blocks under positions 2 to 6 out are checked; a
     * way counts with at least 3 of those 5 matching, and all four ways must count.
     */
    static boolean crossroads(ServerLevel sl, BlockPos c) {
        int ways = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            int run = 0;
            for (int i = 2; i <= 6; i++) {
                BlockState s = sl.m_8055_(c.m_5484_(d, i).m_7495_());
                if (s.m_60713_(Blocks.f_152481_) || s.m_204336_(BlockTags.f_13091_)
                    || s.m_60713_(Blocks.f_49994_) || s.m_60713_(Blocks.f_50652_)) run++;
            }
            if (run >= 3) ways++;
        }
        return ways >= 4;
    }

    /** Progress observation for the holder. */
    static void tick(ServerPlayer p) {
        // Only a player holding a rite is observed; company members are not ticked here.
        Holding h = HOLDING.get(p.m_20148_());
        if (h == null) return;
        ServerLevel sl = p.m_284548_();
        long now = sl.m_46467_();
        // Stepping away is abandonment: nothing is taken, nothing happens.
        if (!p.m_6084_() || p.m_20182_().m_82557_(Vec3.m_82512_(h.centre)) > 14 * 14
            || now - h.began > 12000) { abandon(p, h, "left"); return; }
        RiteData.Step step = current(h);
        // With every step done, the rite ends here, which is also how a circle miscast reaches
        // finish.
        if (step == null) { finish(p, h); return; }
        // step.window is in seconds and becomes ticks at 20 per second; a late step is fumbled,
        // not failed outright.
        if (now - h.stepStarted > step.window * 20L) { fumble(p, h, "too slow: " + step.type); return; }

        boolean done = switch (step.type) {
            case "circle" -> circle(p, h, step);
            // A marking step needs at least eight matching blocks in the ring band.
            case "mark" -> marked(sl, h.centre, step.how) >= 8;
            case "place" -> placed(sl, h, step);
            case "light" -> candles(sl, h.centre, true) >= step.count;
            // Snuffing counts only when no lit candle remains in range and enough unlit ones do.
            case "snuff" -> candles(sl, h.centre, true) == 0 && candles(sl, h.centre, false) >= step.count;
            case "hold" -> hold(p, h, step);
            case "sign" -> sign(sl, h, step);
            case "give" -> give(p, h, step);
            // heard acts are counted by heard(); not simulated here.
            default -> h.counters.getOrDefault(step.type, 0) >= step.count;
        };
        // Advancement happens at most once per tick, so each new step is observed from the next
        // call.
        if (done) next(p, h, step);
    }

    /**
     * The step beat is shown with the index before it is incremented; angle, counters and
     * lastAngle are reset so each step starts fresh.
     */
    static void next(ServerPlayer p, Holding h, RiteData.Step step) {
        show(p.m_284548_(), h.centre, "step", h.rite, h, h.step);
        h.step++;
        h.stepStarted = p.m_284548_().m_46467_();
        h.counters.clear();
        h.lastAngle = Double.NaN;
        h.angle = 0;
    }

    /** Messing a step knocks the grade down one and moves on. */
    static void fumble(ServerPlayer p, Holding h, String how) {
        h.fumbles++;
        // Grade is floored at 0; a fumble from grade 1 turns the rite into a miscast, and since
        // somethingElse stays false unless begin scored under one point, finish then applies the
        // stain.
        h.grade = Math.max(0, h.grade - 1);
        AurenAudit.line(p.f_8924_, "rite fumble " + h.rite.id + " step=" + h.step + " " + how + " grade now " + GRADES[h.grade]);
        show(p.m_284548_(), h.centre, "fumble", h.rite, h, h.step);
        // A fumbled step is passed over rather than retried.
        next(p, h, current(h));
    }

    // ---- step observers -------------------------------------------

    /** Walked angle around the centre accumulates. */
    static boolean circle(ServerPlayer p, Holding h, RiteData.Step step) {
        double cx = p.m_20185_() - (h.centre.m_123341_() + 0.5);
        double cz = p.m_20189_() - (h.centre.m_123343_() + 0.5);
        // Samples within 1.5 blocks of the centre are skipped, and lastAngle is not updated, so
        // crossing the middle adds no angle.
        if (Math.hypot(cx, cz) < 1.5) return false; // too close to the centre to count
        double a = Math.atan2(cz, cx);
        if (!Double.isNaN(h.lastAngle)) {
            // The difference is wrapped into minus pi to pi so crossing the atan2 seam counts as a
            // small step. From 3.0 to -3.0 the raw -6.0 becomes about 0.28.
            double d = a - h.lastAngle;
            while (d > Math.PI) d -= 2 * Math.PI;
            while (d < -Math.PI) d += 2 * Math.PI;
            h.angle += d;
            // Once some angle has been walked, walk beats appear on roughly three tenths of the
            // samples.
            if (Math.abs(h.angle) > 0.6 && Math.random() < 0.3)
                show(p.m_284548_(), p.m_20183_(), "walk", h.rite, h, h.step);
        }
        h.lastAngle = a;
        double target = 2 * Math.PI * step.count;
        // The wrong way is a miscast, not a slow walk.
        boolean sunwise = step.how.equals("sunwise");
        // Half a turn the wrong way is enough; && binds tighter than ||, so each side pairs a
        // direction with its own limit.
        if (sunwise && h.angle <= -Math.PI || !sunwise && h.angle >= Math.PI) {
            h.grade = 0;
            h.somethingElse = false;
            AurenAudit.line(p.f_8924_, "rite " + h.rite.id + " circle walked the wrong way: miscast");
            // Jumping past the last step makes current() null, so the next tick goes straight to
            // finish at grade 0 with no something-else answer.
            h.step = h.rite.steps.size(); // collapses; the grade is final
            return false;
        }
        // Each counted loop is a full turn: count 2 needs 4 pi in the chosen direction.
        return sunwise ? h.angle >= target : h.angle <= -target;
    }

    /** Marked blocks in the ring, between 2 and 4.5 off centre. */
    static int marked(ServerLevel sl, BlockPos c, String how) {
        // Scans a 9 by 3 by 9 box and keeps blocks whose horizontal distance from the centre block
        // is 2 to 4.5, so the centre and corners are excluded.
        int n = 0;
        for (BlockPos p : BlockPos.m_121940_(c.m_7918_(-4, -1, -4), c.m_7918_(4, 1, 4))) {
            double d = Math.hypot(p.m_123341_() - c.m_123341_(), p.m_123343_() - c.m_123343_());
            if (d < 2 || d > 4.5) continue;
            BlockState s = sl.m_8055_(p);
            ResourceLocation rl = ForgeRegistries.BLOCKS.getKey(s.m_60734_());
            String id = rl == null ? "" : rl.toString();
            boolean ok = switch (how) {
                case "salt" -> id.equals("auren_blot:salt_line");
                // Chalk accepts any id starting with the chalk prefix as well as the two exact
                // line ids.
                case "chalk" -> id.startsWith("auren_wending:chalk") || id.equals("auren_wending:ring") || id.equals("auren_blot:chalk_line");
                case "ash" -> id.equals("auren_blot:ash_line");
                case "candles" -> s.m_60734_() instanceof CandleBlock;
                default -> false;
            };
            if (ok) n++;
        }
        return n;
    }

    /**
     * Sums each candle block's count property rather than counting blocks, so one block of four
     * lit candles counts as four.
     */
    static int candles(ServerLevel sl, BlockPos c, boolean lit) {
        int n = 0;
        for (BlockPos p : BlockPos.m_121940_(c.m_7918_(-4, -1, -4), c.m_7918_(4, 1, 4))) {
            BlockState s = sl.m_8055_(p);
            if (s.m_60734_() instanceof CandleBlock && s.m_61143_(CandleBlock.f_152791_) == lit)
                n += s.m_61143_(CandleBlock.f_152790_);
        }
        return n;
    }

    /**
     * Compass points sit three blocks out; a "well" without a well within 6 blocks, and any
     * unknown direction, fall back to the centre.
     */
    static BlockPos point(ServerLevel sl, BlockPos c, String how) {
        return switch (how) {
            case "north" -> c.m_122013_(3);
            case "south" -> c.m_122020_(3);
            case "east" -> c.m_122030_(3);
            case "west" -> c.m_122025_(3);
            case "well" -> {
                BlockPos w = Wells.near(sl, c, 6);
                yield w == null ? c : w;
            }
            default -> c;
        };
    }

    /** A named item on the ground near the point: one of it is consumed. */
    static boolean placed(ServerLevel sl, Holding h, RiteData.Step step) {
        // Looks within 1.2 blocks of the point for a live item that Rites.is matches to step.what.
        BlockPos at = point(sl, h.centre, step.how);
        for (ItemEntity e : sl.m_6443_(ItemEntity.class,
                new AABB(at).m_82400_(1.2), x -> x.m_6084_() && Rites.is(x.m_32055_(), step.what))) {
            ItemStack s = e.m_32055_();
            // One item is taken from the first match only; an emptied stack removes its entity,
            // otherwise the smaller stack is set back on it.
            s.m_41774_(1);
            if (s.m_41619_()) e.m_146870_(); else e.m_32045_(s);
            sl.m_8767_(ParticleTypes.f_123746_, at.m_123341_() + 0.5, at.m_123342_() + 0.6,
                at.m_123343_() + 0.5, 12, 0.2, 0.2, 0.2, 0.02);
            return true;
        }
        return false;
    }

    /** Posture held: each valid observation adds 5 until it fills. */
    static boolean hold(ServerPlayer p, Holding h, RiteData.Step step) {
        // Unknown postures never count, so such a step runs until its window fumbles it.
        boolean ok = switch (step.how) {
            case "kneel" -> p.m_6144_();
            case "stand" -> !p.m_6144_() && p.m_20184_().m_165925_() < 0.001;
            case "raise" -> p.m_146909_() < -45;
            default -> false;
        };
        // Any lapse resets the hold to zero, so the posture must be held without a break.
        if (!ok) { h.counters.put("held", 0); return false; }
        // Each valid sample adds 5 toward count * 20: count 3 needs 60, or twelve valid samples in
        // a row.
        return h.counters.merge("held", 5, Integer::sum) >= step.count * 20;
    }

    /** Signs from the world: time of day, weather, birds nearby. */
    static boolean sign(ServerLevel sl, Holding h, RiteData.Step step) {
        // Time of day within one 24000-tick day, from the level's time.
        long t = sl.m_46468_() % 24000L;
        return switch (step.how) {
            // Needs the level's m_46471_ check to be false, t between 13000 and 23000, and
            // m_46941_ not 4.
            case "moon_clear" -> !sl.m_46471_() && t > 13000 && t < 23000
                && sl.m_46941_() != 4;
            case "thunder" -> sl.m_46470_();
            // Dawn wraps around midnight, so it is two ranges joined by or.
            case "dawn" -> t >= 22500 || t < 1000;
            case "dusk" -> t >= 11500 && t < 13800;
            // Any parrot, chicken or bat, or a mob whose type string contains "crow" or "raven",
            // within 10 blocks of the centre is a sign.
            case "bird" -> !sl.m_6443_(Mob.class,
                new AABB(h.centre).m_82400_(10),
                e -> e instanceof Parrot
                    || e instanceof Chicken
                    || e instanceof Bat
                    || e.m_6095_().toString().contains("crow")
                    || e.m_6095_().toString().contains("raven")).isEmpty();
            default -> false;
        };
    }

    /** What the worker gives up for the step. */
    static boolean give(ServerPlayer p, Holding h, RiteData.Step step) {
        switch (step.how) {
            case "blood" -> {
                // Blood and breath are only given while the player passes the m_6144_ check, the
                // same one the kneel posture uses.
                if (!p.m_6144_()) return false;
                // Never takes the last heart.
                float take = Math.min(step.count * 2f, Math.max(0, p.m_21223_() - 2));
                if (take <= 0) return false;
                p.m_6469_(p.m_269291_().m_269425_(), take);
                p.m_284548_().m_8767_(new DustParticleOptions(new Vector3f(0.6f, 0.05f, 0.05f), 1f),
                    h.centre.m_123341_() + 0.5, h.centre.m_123342_() + 0.8, h.centre.m_123343_() + 0.5,
                    20, 0.2, 0.2, 0.2, 0);
                return true;
            }
            case "breath" -> {
                if (!p.m_6144_()) return false;
                // Air is cut by 150 but not below -10.
                p.m_20301_(Math.max(-10, p.m_20146_() - 150));
                return true;
            }
            case "memory" -> {
                String taken = OwHooks.MEMORY.apply(p);
                // The memory hook returns an empty string when nothing was taken, which leaves the
                // step unmet.
                if (taken.isEmpty()) return false;
                AurenAudit.line(p.f_8924_, "rite " + h.rite.id + " was given a memory: " + taken);
                return true;
            }
            case "loved" -> {
                ItemStack held = p.m_21205_();
                // Requires a non-empty main-hand stack passing the m_41788_ check; its hover name
                // is logged before one item is consumed.
                if (held.m_41619_() || !held.m_41788_()) return false;
                AurenAudit.line(p.f_8924_, "rite " + h.rite.id + " was given a loved thing: " + held.m_41786_().getString());
                held.m_41774_(1);
                return true;
            }
            default -> { // name, and gives counted by heard()
                // Met once heard() has counted at least one give for this step.
                return h.counters.getOrDefault("give", 0) >= 1;
            }
        }
    }

    /** Counts heard acts (speech and the like) toward the current step. */
    static void heard(ServerPlayer p, String kind, String said) {
        // One act may count toward every rite it qualifies for, not just one.
        for (var e : HOLDING.entrySet()) {
            Holding h = e.getValue();
            // A speaker counts for a rite if they are in its company or hold it, and only within 8
            // blocks of its centre.
            if (!h.company.contains(p.m_20148_()) && !e.getKey().equals(p.m_20148_())
                || p.m_20182_().m_82557_(Vec3.m_82512_(h.centre)) > 8 * 8) continue;
            RiteData.Step st = current(h);
            if (st == null) continue;
            // Speech that loosely matches a speak step counts as one speaking.
            if (kind.equals("speak") && st.type.equals("speak") && loosely(said, st.what)) {
                h.counters.merge("speak", 1, Integer::sum);
            } else if (kind.equals("speak") && st.type.equals("give") && st.how.equals("name")
                    && said.strip().length() >= 2) {
                h.counters.merge("give", 1, Integer::sum);
            } else if (kind.equals(st.type)) {
                h.counters.merge(kind, 1, Integer::sum);
            }
        }
    }

    /** Loose match: two thirds of the wanted words longer than two letters must be said. */
    static boolean loosely(String said, String need) {
        // Characters outside the kept letter set become spaces, then only words of three or more
        // letters are required. "Hail to thee" keeps "hail" and "thee".
        List<String> words = Arrays.stream(need.toLowerCase().replaceAll("[^a-zǣæþðāēīōū ]", " ").split("\\s+"))
            .filter(w -> w.length() > 2).toList();
        // A phrase with no word of three letters or more is matched by anything.
        if (words.isEmpty()) return true;
        String s = said.toLowerCase();
        // Matching is by substring, so a wanted word inside a longer said word still counts.
        long hit = words.stream().filter(s::contains).count();
        // Integer form of two thirds: with 3 wanted words, 2 hits give 6 >= 6 and pass, 1 hit
        // fails.
        return hit * 3 >= words.size() * 2;
    }

    // ---- ending ---------------------------------------------------

    /** Abandoning takes nothing: no stain, no offering. */
    static void abandon(ServerPlayer p, Holding h, String why) {
        // Removing the holding is all that happens; no offering is consumed and no ring or outcome
        // follows.
        HOLDING.remove(p.m_20148_());
        AurenAudit.line(p.f_8924_, "rite abandoned " + h.rite.id + " (" + why + "): nothing taken");
    }

    static void finish(ServerPlayer p, Holding h) {
        // The holding is removed first, so later ticks for this player find nothing and the rite
        // cannot finish twice.
        HOLDING.remove(p.m_20148_());
        ServerLevel sl = p.m_284548_();
        // The offering: one of each named item in the ring is consumed.
        for (String need : h.rite.offering) {
            // For each offering entry, one item leaves the first matching stack within 2 by 1.5 by
            // 2 of the centre; a missing offering is skipped silently and does not change the
            // grade.
            for (ItemEntity e : sl.m_6443_(ItemEntity.class,
                    new AABB(h.centre).m_82377_(2, 1.5, 2), x -> x.m_6084_() && Rites.is(x.m_32055_(), need))) {
                ItemStack s = e.m_32055_();
                s.m_41774_(1);
                if (s.m_41619_()) e.m_146870_(); else e.m_32045_(s);
                break;
            }
        }
        String grade = GRADES[h.grade];
        String cid = String.valueOf(AurenApi.characterId(p));
        AurenAudit.line(p.f_8924_, "rite end " + h.rite.id + " character=" + cid + " grade=" + grade
            + (h.somethingElse ? "+something_else" : "") + " fumbles=" + h.fumbles);
        // Passing the grade string as the beat picks its sound in show; step -1 leaves out the
        // stepType tag.
        show(sl, h.centre, grade, h.rite, h, -1);
        mark(sl, h.centre, h.grade);
        List<ServerPlayer> who = new ArrayList<>();
        for (UUID u : h.company) {
            // Company members who have left the server are dropped, so the record and outcome see
            // only players still online.
            ServerPlayer q = p.f_8924_.m_6846_().m_11259_(u);
            if (q != null) who.add(q);
        }
        House.record(p, h.rite, who, grade);

        if (h.grade == 0) {
            if (h.somethingElse) {
                // The rite did something, but not what was meant.
                Lines.Near near = Lines.felt(h.centre.m_123341_(), h.centre.m_123343_());
                double tide = near == null ? 0.5 : Wyrd.tide(p.f_8924_, near.line()).level();
                // The tide here is read at the block corner, not its middle as in begin; when the
                // hook reports that nothing took the rite, a wight is raised above the centre.
                if (!OwHooks.somethingElse(sl, h.centre.m_7494_(), p, h.rite.place, tide))
                    // Nothing else took it up: a wight answers.
                    Other.wight(sl, h.centre.m_7494_());
            } else {
                // Miscast: the rite's stain falls on the worker.
                AurenApi.draw(p, h.rite.fails.stain, 0.0);
                AurenApi.stain(p, h.rite.fails.stain);
                Wild.maybe(p, "rites", "botch", null);
            }
            return;
        }
        // Grade 1 still gets the ring, record and audit above, but no effect.
        if (h.grade == 1) return; // unheard: nothing happens

        double strength = switch (h.grade) {
            case 2 -> 0.5;   // half heard
            case 3 -> 1.0;
            default -> 1.5;  // answered in full
        };
        // Wild.maybe is called before the outcome with an empty reason string, unlike the "botch"
        // call on a miscast.
        Wild.maybe(p, "rites", "", null);
        boolean took = Outcomes.apply(p, h.rite, h.centre, strength, who);
        // A false result is only logged; the rite is already recorded and counted as ended.
        if (!took) AurenAudit.line(p.f_8924_, "rite " + h.rite.id + " effect could not take hold");
    }

    /** Leaves a temporary ring around the centre, shaped by grade. */
    static void mark(ServerLevel sl, BlockPos c, int grade) {
        // Sixteen points spaced evenly on a ring three blocks out at the centre's height.
        for (int i = 0; i < 16; i++) {
            double a = 2 * Math.PI * i / 16;
            BlockPos p = BlockPos.m_274561_(c.m_123341_() + 0.5 + Math.cos(a) * 3,
                c.m_123342_(), c.m_123343_() + 0.5 + Math.sin(a) * 3);
            if (grade >= 3) {
                BlockState flower = (i % 2 == 0) ? Blocks.f_50112_.m_49966_() : Blocks.f_50121_.m_49966_();
                // Grades 3 and 4 alternate two flowers, each placed only where its m_60710_ check
                // passes; all pieces share a key built from the packed centre, with a lifetime
                // argument of 1200.
                if (flower.m_60710_(sl, p)) ShowTemp.place(sl, p, flower, 1200, "rite:" + c.m_121878_());
            } else if (grade == 2) {
                if (Blocks.f_50125_.m_49966_().m_60710_(sl, p))
                    ShowTemp.place(sl, p, Blocks.f_50125_.m_49966_(), 1200, "rite:" + c.m_121878_());
            } else if (grade == 0) {
                // Miscast: a temporary ring set into the ground beneath.
                BlockPos below = p.m_7495_();
                // On a miscast the block under each point is replaced only if it carries the tag
                // and has no block entity; grade 1 leaves no ring.
                if (sl.m_8055_(below).m_204336_(BlockTags.f_144274_)
                    && sl.m_7702_(below) == null)
                    ShowTemp.place(sl, below, Blocks.f_50546_.m_49966_(), 1200, "rite:" + c.m_121878_(), true);
            }
        }
    }

    /** One beat to everyone within 48 blocks of the ring, plus its sound. */
    static void show(ServerLevel sl, BlockPos c, String beat, RiteData.Rite rite, Holding h, int step) {
        // Tags carry the rite, family, packed centre and step index; stepType is added only when
        // the index names a real step.
        CompoundTag t = new CompoundTag();
        t.m_128359_("fx", "rite");
        t.m_128359_("beat", beat);
        t.m_128359_("rite", rite.id);
        t.m_128359_("family", rite.family);
        t.m_128356_("centre", c.m_121878_());
        t.m_128405_("step", step);
        if (step >= 0 && step < rite.steps.size())
            t.m_128359_("stepType", rite.steps.get(step).type);
        // Sent to everyone within 48 blocks of the centre block's middle.
        Show.near(sl, Vec3.m_82512_(c), 48, t);
        switch (beat) {
            case "answered_in_full" -> {
                sl.m_5594_(null, c, SoundEvents.f_11736_, SoundSource.BLOCKS, 1f, 1.2f);
                // The bolt is made from the lightning type; if creation returns null no bolt is
                // spawned, but the sound has already played.
                LightningBolt bolt = EntityType.f_20465_.m_20615_(sl);
                if (bolt != null) {
                    bolt.m_20219_(Vec3.m_82539_(c.m_6630_(6)));
                    bolt.m_20874_(true); // visual only
                    sl.m_7967_(bolt);
                }
            }
            case "answered" -> sl.m_5594_(null, c, SoundEvents.f_11739_, SoundSource.BLOCKS, 0.8f, 1.1f);
            case "half_heard" -> sl.m_5594_(null, c, SoundEvents.f_144243_, SoundSource.BLOCKS, 0.6f, 0.7f);
            case "unheard" -> sl.m_5594_(null, c, SoundEvents.f_11937_, SoundSource.BLOCKS, 0.5f, 0.8f);
            case "miscast" -> sl.m_5594_(null, c, SoundEvents.f_12377_.get(), SoundSource.BLOCKS, 1f, 0.6f);
            case "fumble" -> sl.m_5594_(null, c, SoundEvents.f_144098_, SoundSource.BLOCKS, 0.8f, 0.8f);
            case "step" -> sl.m_5594_(null, c, SoundEvents.f_144049_, SoundSource.BLOCKS, 0.7f, 1.3f);
            // Beats with no sound, such as "begin" and "walk", land here.
            default -> { }
        }
    }

    /** Player left the world: not an abandonment by choice. */
    static void forget(ServerPlayer p) {
        // Removes any holding directly, so no finish runs and no offering is taken.
        Holding h = HOLDING.remove(p.m_20148_());
        if (h != null) AurenAudit.line(p.f_8924_, "rite abandoned " + h.rite.id + " (left the game): nothing taken");
    }

    /**
     * Drops every holding at once with no finish and no audit line.
     */
    static void clear() { HOLDING.clear(); }

    /** Opens a holding at a fixed grade, without grading the assembly. */
    static void force(ServerPlayer p, RiteData.Rite rite, BlockPos centre, int grade) {
        // Unlike begin, this does not check for an existing holding, so any holding the player
        // already has is replaced.
        Holding h = new Holding();
        h.rite = rite;
        h.centre = centre;
        h.began = h.stepStarted = p.m_284548_().m_46467_();
        // The grade is stored as given; finish indexes GRADES with it, so it must be 0 to 4.
        h.grade = grade;
        // Only the holder is in the company; no beat or sound is played when the holding opens.
        h.company.add(p.m_20148_());
        HOLDING.put(p.m_20148_(), h);
    }
}

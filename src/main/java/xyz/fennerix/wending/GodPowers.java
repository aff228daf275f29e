/*
 * Runs a godhood's selectable powers for a player. next cycles the selection through the aspect's
 * line of powers. use checks the selected power's cooldown, runs the power and, only when the
 * power reports a cast, stores the new ready tick in the player's state tag. The ward and the star
 * do not finish at once: they add entries to the static wards and stars lists, which tick advances
 * once per server tick and prunes when their counters run out. stopped empties both lists, and
 * every refusal is a thrown IllegalArgumentException carrying a readable message.
 */
package xyz.fennerix.wending;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.joml.Vector3f;

/**
 * The powers of a godhood. Each aspect has a line of powers; one is selected at a time and
 * each has its own cooldown:
 *
 * <ul>
 *   <li><b>The Six-Sided Ward</b> ({@code ward}) — a hexagon laid around the caster for a
 *       while. Harmable creatures inside it whose maximum health is low enough are slain,
 *       others inside are hurt and pushed out, and those near the rim are pushed away.
 *       Setting it costs the caster four health.</li>
 *   <li><b>The Falling Star</b> ({@code star}) — a star falls where the caster looks.
 *       Harmable creatures within the radius take damage, less toward the edge, are set on
 *       fire and thrown back.</li>
 *   <li><b>The Word of Growth</b> ({@code growth}) — growable blocks around the caster,
 *       grass blocks excepted, are bonemealed.</li>
 * </ul>
 */
public final class GodPowers {

    /**
     * Powers per aspect, in cycle order. An aspect missing here has no powers, and the first entry
     * of a line is the default selection.
     */
    public static final Map<String, List<String>> POWERS =
            Map.of("eadweard", List.of("ward", "star", "growth"));

    /**
     * Display names, used in the action-bar messages and in the cooldown refusal.
     */
    public static final Map<String, String> NAMES = Map.of(
        "ward",   "The Six-Sided Ward",
        "star",   "The Falling Star",
        "growth", "The Word of Growth");

    /**
     * Dust colours: BLOOD for the ward's casting, edges and slayings, EMBER for the falling star's
     * trail.
     */
    private static final Vector3f BLOOD = new Vector3f(0.62f, 0.04f, 0.06f);
    private static final Vector3f EMBER = new Vector3f(1.0f, 0.55f, 0.15f);

    // ==================================================================== The selection

    private static List<String> powers(ServerPlayer p, CompoundTag s) {
        // The refusal text depends on Godhood.granted, so a granted but not yet unveiled godhood
        // gets its own message.
        if (!Godhood.is(s))
            throw new IllegalArgumentException(Godhood.granted(s)
                    ? "Unveil first."
                    : "You hold no godhood.");
        // An unknown or unset aspect maps to an empty line and is refused here, so selected and
        // next never index into an empty list or take a modulo by zero.
        List<String> line = POWERS.getOrDefault(Godhood.aspect(s), List.of());
        if (line.isEmpty())
            throw new IllegalArgumentException("Your godhood has no aspect yet.");
        return line;
    }

    private static String selected(CompoundTag s, List<String> line) {
        String sel = s.m_128461_("godPowerSel");
        // A stored selection that is missing, or that belongs to a different line, falls back to
        // the first power, so a changed aspect never leaves an invalid power selected.
        return line.contains(sel) ? sel : line.get(0);
    }

    public static void next(ServerPlayer p) {
        CompoundTag s = Mana.state(p);
        List<String> line = powers(p, s);
        // Steps to the following power and wraps around. With the line ward, star, growth and star
        // selected, (1 + 1) % 3 = 2 gives growth; from growth, (2 + 1) % 3 = 0 gives ward.
        String next = line.get((line.indexOf(selected(s, line)) + 1) % line.size());
        s.m_128359_("godPowerSel", next);
        State.get(p.f_8924_).changed(s);
        p.m_5661_(Component.m_237113_("◆ " + NAMES.get(next)), true);
    }

    public static void use(ServerPlayer p) {
        CompoundTag s = Mana.state(p);
        List<String> line = powers(p, s);
        String power = selected(s, line);

        long now = p.f_8924_.m_129783_().m_46467_();
        // ready holds, under each power's name, the tick at which that power may next be used.
        CompoundTag ready = s.m_128469_("godPowerReady");
        // The remaining ticks are rounded up to whole seconds: 21 ticks left gives (21 + 19) / 20
        // = 2s, and 20 ticks left gives 1s.
        if (ready.m_128454_(power) > now)
            throw new IllegalArgumentException(NAMES.get(power) + " returns in "
                    + ((ready.m_128454_(power) - now + 19) / 20) + "s.");

        // A power either returns whether it cast or throws to refuse. In both failure paths no
        // cooldown is recorded, and an unknown name falls through to false.
        boolean cast = switch (power) {
            case "ward"   -> ward(p);
            case "star"   -> star(p);
            case "growth" -> growth(p);
            default       -> false;
        };
        if (!cast) return;

        // Only names that cast reach this point, so the default branch serves growth.
        int cooldown = switch (power) {
            case "ward" -> Config.GOD_WARD_COOLDOWN.get();
            case "star" -> Config.GOD_STAR_COOLDOWN.get();
            default     -> Config.GOD_GROWTH_COOLDOWN.get();
        };
        // The cooldown is counted in ticks on the same clock as now. For example, now 1000 with a
        // 600-tick cooldown makes the power ready again at 1600.
        ready.m_128356_(power, now + cooldown);
        s.m_128365_("godPowerReady", ready);
        State.get(p.f_8924_).changed(s);
        p.m_5661_(Component.m_237113_(NAMES.get(power)), true);
    }

    // ======================================================================== Shared rules

    /** Who the powers may strike: living enemies, and players when allowed and not in creative or spectator. */
    static boolean harmable(LivingEntity e, ServerPlayer god) {
        // The caster is never harmable by their own powers.
        if (e == god || !e.m_6084_()) return false;
        if (e instanceof Player other)
            return Config.GOD_POWERS_HARM_PLAYERS.get()
                    && !other.m_7500_() && !other.m_5833_();
        // Apart from players, only Enemy creatures can be struck; other living things are left
        // alone.
        return e instanceof Enemy;
    }

    // ----------------------------------------------------------------------- Six-Sided Ward

    /** Whether a point lies within a flat hexagon of the given corner radius around the centre. */
    static boolean inside(Vec3 centre, int radius, Vec3 at) {
        // Only x and z are tested, so a point's height never matters. The corners lie at angles
        // 0°, 60° and so on, matching the edges drawn in tickWard. A point is inside when its
        // projection onto each of the three edge normals, at 30°, 90° and 150°, stays within the
        // apothem.
        double dx = at.f_82479_ - centre.f_82479_, dz = at.f_82481_ - centre.f_82481_;
        // Example with radius 10: the apothem is about 8.66. A point 9 blocks along z projects 9
        // onto the 90° normal and is outside. A point 9 blocks along x projects about 7.79 onto
        // the 30° and 150° normals and is inside.
        double apothem = radius * Math.sqrt(3) / 2;
        for (int i = 0; i < 3; i++) {
            double a = Math.PI / 6 + i * Math.PI / 3;
            if (Math.abs(dx * Math.cos(a) + dz * Math.sin(a)) > apothem) return false;
        }
        return true;
    }

    /**
     * One active ward. Its centre is fixed where the caster stood when it was set. ticksLeft
     * counts down to removal, and age counts up from the setting tick to pace the drawing and the
     * strikes.
     */
    static final class Ward {
        final ServerLevel level;
        final ServerPlayer caster;
        final Vec3 centre;
        final int radius;
        int ticksLeft;

        Ward(ServerLevel level, ServerPlayer caster, Vec3 centre, int radius, int ticks) {
            this.level = level; this.caster = caster; this.centre = centre;
            this.radius = radius; this.ticksLeft = ticks;
        }

        /**
         * age starts at 0, so the very first tick both draws the ward and applies its effects.
         */
        int age;
    }

    /**
     * Shared by every caster and level. Only tickNow removes expired entries, and stopped clears
     * the whole list.
     */
    static final List<Ward> wards = new ArrayList<>();

    static boolean ward(ServerPlayer p) {
        ServerLevel level = p.m_284548_();
        int r = Config.GOD_WARD_RADIUS.get();

        // One ward per caster; setting it costs the caster four health, never below one.
        wards.removeIf(w -> w.caster.m_20148_().equals(p.m_20148_()));
        // The duration is configured in seconds and converted to ticks here: 10 seconds becomes
        // 200 ticks.
        wards.add(new Ward(level, p, p.m_20182_(), r, Config.GOD_WARD_SECONDS.get() * 20));
        // Example: 10 health drops to 6, while 3 health gives max(1, -1) = 1.
        p.m_21153_(Math.max(1f, p.m_21223_() - 4f));

        level.m_8767_(new DustParticleOptions(BLOOD, 1.4f),
                p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 40, 0.4, 0.6, 0.4, 0.05);
        level.m_5594_(null, p.m_20183_(), Sounds.GLYPH_TONE.get(),
                SoundSource.PLAYERS, 1.6f, 0.5f);
        level.m_5594_(null, p.m_20183_(), SoundEvents.f_11739_,
                SoundSource.PLAYERS, 1.2f, 0.5f);
        // Setting a ward cannot fail once powers has passed, so a cooldown always follows.
        return true;
    }

    private static void tickWard(Ward w) {
        ServerLevel level = w.level;
        // The age is read before it is incremented, so time takes the values 0, 1, 2 and so on.
        // Expiry is left to tickNow, which runs after this call.
        long time = w.age++;
        w.ticksLeft--;

        // Every fourth tick, draw the six edges in blood dust with a column at each corner.
        if (time % 4 == 0) {
            for (int edge = 0; edge < 6; edge++) {
                double a0 = edge * Math.PI / 3;
                double a1 = (edge + 1) * Math.PI / 3;
                double x0 = w.centre.f_82479_ + Math.cos(a0) * w.radius, z0 = w.centre.f_82481_ + Math.sin(a0) * w.radius;
                double x1 = w.centre.f_82479_ + Math.cos(a1) * w.radius, z1 = w.centre.f_82481_ + Math.sin(a1) * w.radius;
                // Each edge gets two dust points per block of radius. The random part of t
                // scatters each point within its step along the edge, and h raises it up to 4
                // blocks.
                int steps = w.radius * 2;
                for (int s = 0; s < steps; s++) {
                    double t = (s + level.f_46441_.m_188500_()) / steps;
                    double h = level.f_46441_.m_188500_() * 4;
                    level.m_8767_(new DustParticleOptions(BLOOD, 1.2f),
                            x0 + (x1 - x0) * t, w.centre.f_82480_ + h, z0 + (z1 - z0) * t,
                            1, 0, 0.05, 0, 0);
                }
                level.m_8767_(ParticleTypes.f_123784_,
                        x0, w.centre.f_82480_ + 2, z0, 4, 0.1, 1.2, 0.1, 0);
            }
        }

        // Effects apply only on every tenth tick. A 200-tick ward strikes at ages 0, 10, …, 190,
        // which is 20 times.
        if (time % 10 != 0) return;
        ServerPlayer caster = w.caster;
        // While the caster fails these checks, the ward keeps drawing and counting down but
        // strikes nothing.
        if (caster.m_9232_() || caster.m_213877_() || caster.m_9236_() != level) return;

        double weak = Config.GOD_WARD_WEAK.get();
        // The box reaches radius + 3 sideways and 6 up and down from the centre. That is wide
        // enough to hold the radius + 2 rim hexagon tested below.
        AABB box = new AABB(w.centre, w.centre).m_82377_(w.radius + 3, 6, w.radius + 3);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box,
                e2 -> harmable(e2, caster))) {
            boolean in = inside(w.centre, w.radius, e.m_20182_());
            Vec3 out = new Vec3(e.m_20185_() - w.centre.f_82479_, 0, e.m_20189_() - w.centre.f_82481_);
            // An entity standing exactly on the centre has no outward direction, so it is pushed
            // along +x rather than normalising a zero vector.
            out = out.m_82556_() < 1e-4 ? new Vec3(1, 0, 0) : out.m_82541_();

            // Harmable creatures inside whose maximum health is at or below the configured weak
            // limit are dealt Float.MAX_VALUE damage.
            if (in && e.m_21233_() <= weak) {
                // Weak enough to be slain outright by the ward.
                level.m_8767_(new DustParticleOptions(BLOOD, 1.6f),
                        e.m_20185_(), e.m_20186_() + e.m_20206_() / 2, e.m_20189_(),
                        20, 0.3, 0.4, 0.3, 0.02);
                e.m_6469_(caster.m_269291_().m_269104_(caster, caster), Float.MAX_VALUE);
            } else if (in) {
                e.m_6469_(caster.m_269291_().m_269104_(caster, caster), 3);
                e.m_5997_(out.f_82479_ * 0.9, 0.3, out.f_82481_ * 0.9);
                e.f_19864_ = true;
            } else if (inside(w.centre, w.radius + 2, e.m_20182_())) {
                e.m_5997_(out.f_82479_ * 0.6, 0.1, out.f_82481_ * 0.6);
                e.f_19864_ = true;
            }
        }
    }

    // ------------------------------------------------------------------------ Falling Star

    static boolean star(ServerPlayer p) {
        // Where the caster is looking.
        HitResult hit = p.m_19907_(96, 0, false);
        // A miss, or any hit that is not a block, throws before a star is added, so use records no
        // cooldown.
        if (!(hit instanceof BlockHitResult block) || hit.m_6662_() != HitResult.Type.BLOCK)
            throw new IllegalArgumentException("Look at the ground where it should fall.");
        star(p, Vec3.m_82539_(block.m_82425_().m_7494_()));
        return true;
    }

    /** Raises a star over the target directly, without any cooldown. */
    static void star(ServerPlayer p, Vec3 target) {
        ServerLevel level = p.m_284548_();
        // Every star falls for 30 ticks, and no cooldown is checked on this path.
        stars.add(new Star(level, p, target, 30));
        level.m_6263_(null, target.f_82479_, target.f_82480_, target.f_82481_,
                SoundEvents.f_11932_, SoundSource.PLAYERS, 3f, 0.4f);
    }

    /**
     * from is a fixed offset of (18, 70, 12) from the target, so the star comes down at a slant
     * from high above.
     */
    static final class Star {
        final ServerLevel level;
        final ServerPlayer caster;
        final Vec3 target;
        final Vec3 from;
        int ticksLeft;
        final int total;

        Star(ServerLevel level, ServerPlayer caster, Vec3 target, int ticks) {
            this.level = level; this.caster = caster; this.target = target;
            this.from = target.m_82520_(18, 70, 12);
            this.total = this.ticksLeft = ticks;
        }
    }

    static final List<Star> stars = new ArrayList<>();

    private static void tickStar(Star s) {
        ServerLevel level = s.level;
        s.ticksLeft--;
        // t grows from 1/30 on the first tick to 1.0 on the thirtieth. On the last tick the trail
        // is drawn at the target itself.
        double t = 1.0 - (double) s.ticksLeft / s.total;
        Vec3 at = s.from.m_165921_(s.target, t);

        // Light crossing the sky toward the target.
        level.m_8767_(ParticleTypes.f_123744_, at.f_82479_, at.f_82480_, at.f_82481_, 12, 0.4, 0.4, 0.4, 0.02);
        level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_, at.f_82481_, 4, 0.2, 0.2, 0.2, 0.01);
        level.m_8767_(new DustParticleOptions(EMBER, 2.5f),
                at.f_82479_, at.f_82480_, at.f_82481_, 6, 0.6, 0.6, 0.6, 0);
        level.m_8767_(ParticleTypes.f_123755_,
                at.f_82479_, at.f_82480_ + 1, at.f_82481_, 3, 0.3, 0.3, 0.3, 0.01);

        // The impact happens only on the tick the counter reaches zero, and tickNow removes the
        // star right after.
        if (s.ticksLeft > 0) return;

        double x = s.target.f_82479_, y = s.target.f_82480_, z = s.target.f_82481_;
        level.m_8767_(ParticleTypes.f_123812_, x, y, z, 2, 0.5, 0.2, 0.5, 0);
        level.m_8767_(ParticleTypes.f_123756_, x, y, z, 40, 1.5, 0.3, 1.5, 0);
        level.m_8767_(ParticleTypes.f_123744_, x, y + 0.3, z, 120, 2.5, 0.4, 2.5, 0.12);
        level.m_6263_(null, x, y, z, SoundEvents.f_11913_,
                SoundSource.PLAYERS, 4f, 0.6f);
        level.m_6263_(null, x, y, z, SoundEvents.f_12090_,
                SoundSource.PLAYERS, 3f, 0.7f);

        ServerPlayer caster = s.caster;
        // If this check fails, the impact is still shown and heard but no one is struck.
        if (caster.m_9232_()) return;
        int r = Config.GOD_STAR_RADIUS.get();
        double damage = Config.GOD_STAR_DAMAGE.get();
        for (LivingEntity e : level.m_6443_(LivingEntity.class,
                new AABB(s.target, s.target).m_82400_(r), e2 -> harmable(e2, caster))) {
            double d = e.m_20182_().m_82554_(s.target);
            if (d > r) continue;
            e.m_6469_(caster.m_269291_().m_269104_(caster, caster),
                    (float) (damage * (1.0 - 0.5 * d / r)));
            e.m_20254_(5);
            Vec3 out = e.m_20182_().m_82546_(s.target).m_82541_();
            e.m_5997_(out.f_82479_ * 1.2, 0.6, out.f_82481_ * 1.2);
            e.f_19864_ = true;
        }
    }

    // ----------------------------------------------------------------------- The Word of Growth

    static boolean growth(ServerPlayer p) {
        ServerLevel level = p.m_284548_();
        int r = Config.GOD_GROWTH_RADIUS.get();
        int grown = 0;
        BlockPos centre = p.m_20183_();
        // The scan covers a box 2r + 1 wide on each side of the caster and five blocks tall, from
        // two below to two above.
        for (BlockPos pos : BlockPos.m_121940_(centre.m_7918_(-r, -2, -r), centre.m_7918_(r, 2, r))) {
            // Positions past r * r + 4 by this measure are skipped, which trims the corners of the
            // box.
            if (pos.m_123331_(centre) > r * r + 4) continue;
            if (!level.m_46805_(pos)) continue;
            BlockState state = level.m_8055_(pos);
            if (!(state.m_60734_() instanceof BonemealableBlock grow)
                    || state.m_60713_(Blocks.f_50440_)) continue;
            // Grass blocks are skipped; anything else growable is bonemealed up to three times.
            BlockPos at = pos.m_7949_();
            // The block gets at most three rounds. The loop stops early as soon as the block is no
            // longer growable or declines to grow.
            for (int i = 0; i < 3; i++) {
                BlockState now = level.m_8055_(at);
                if (!(now.m_60734_() instanceof BonemealableBlock g)
                        || !g.m_7370_(level, at, now, false)) break;
                g.m_214148_(level, level.f_46441_, at, now);
            }
            level.m_46796_(1505, at, 6);
            // grown counts every growable, non-grass block found, whether or not any round
            // actually grew it.
            grown++;
        }
        level.m_8767_(ParticleTypes.f_123748_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(),
                40, r / 2.0, 1.0, r / 2.0, 0);
        level.m_8767_(ParticleTypes.f_175833_, p.m_20185_(), p.m_20186_() + 1.5, p.m_20189_(),
                60, r / 2.0, 1.5, r / 2.0, 0);
        level.m_5594_(null, p.m_20183_(), SoundEvents.f_144243_,
                SoundSource.PLAYERS, 2f, 0.6f);
        // This refusal comes after the particles and sound, so they still play, but use records no
        // cooldown.
        if (grown == 0) throw new IllegalArgumentException("Nothing here answers to the word.");
        return true;
    }

    // ----------------------------------------------------------------------------- The tick

    public static void tick(TickEvent.ServerTickEvent e) {
        // Work runs once per server tick, in the END phase, and is skipped entirely while nothing
        // is active.
        if (e.phase != TickEvent.Phase.END) return;
        if (wards.isEmpty() && stars.isEmpty()) return;
        tickNow(ServerLifecycleHooks.getCurrentServer());
    }

    static void tickNow(MinecraftServer server) {
        if (server == null) return;
        // Iterating over copies lets wards or stars be added to the lists while they are being
        // ticked.
        for (Ward w : List.copyOf(wards)) tickWard(w);
        // Expired entries are removed only after their final tick has run, so a ward's or star's
        // last tick still takes effect.
        wards.removeIf(w -> w.ticksLeft <= 0);
        for (Star s : List.copyOf(stars)) tickStar(s);
        stars.removeIf(s -> s.ticksLeft <= 0);
    }

    public static void stopped(ServerStoppedEvent e) {
        // Without this, entries would keep holding the levels and players of a server that has
        // stopped.
        wards.clear();
        stars.clear();
    }

    private GodPowers() {}
}

/*
 * Runs the gods' trials on top of ShowArenas. register hooks this host into ShowArenas. begin
 * raises an arena around an echo, records its marker blocks and puts a fresh per-arena CompoundTag
 * into STATE. tick is called with the echo and, every ten ticks, applies that god's pressures and
 * checks for a win or a loss. Player actions reach the same state through struck, interact, broke,
 * used, shadeStruck, shadeLed and hurt, which set the counters and flags that tick reads later.
 * Every ending goes through end, which acts only once per state, settles standing and rewards,
 * takes back the arena tools, sends the echo away and queues the arena reset.
 */
package xyz.fennerix.galdor.gods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.joml.Vector3f;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.otherworld.AurenAudit;
import xyz.fennerix.auren.otherworld.OwHooks;
import xyz.fennerix.auren.otherworld.Rolls;
import xyz.fennerix.auren.show.Show;
import xyz.fennerix.auren.show.ShowArenas;
import xyz.fennerix.auren.show.ShowRelics;
import xyz.fennerix.auren.show.ShowTemp;
import xyz.fennerix.auren.soul.Souls;
import xyz.fennerix.galdor.Data;
import xyz.fennerix.galdor.GaldorConfig;

/**
 * The gods' trials: an arena per god, each with its own rules, deeds and ending.
 */
public final class Trials {
    private Trials() {}

    /**
     * Namespace for the ShowArenas registration, the arena templates, the title-card and message
     * keys and the relic ids, so changing it changes all of them at once.
     */
    public static final String HOST = "auren_galdor";

    /** arena → the trial's in-memory state, made fresh at each begin. */
    static final Map<String, CompoundTag> STATE = new HashMap<>();
    /** arena → the caller, as they were when the trial began. */
    static final Map<String, ServerPlayer> CALLERS = new HashMap<>();

    /**
     * Must run before any trial begins, because ShowArenas only knows this host after this call.
     * The host hooks are thin; the live trial state is kept in STATE, not in the arena record.
     */
    public static void register() {
        ShowArenas.register(HOST, new ShowArenas.Host() {
            // A single trials config flag switches every arena of this host, whatever the record
            // holds.
            public boolean enabled(CompoundTag rec) { return GaldorConfig.on("trials"); }

            public void entered(ServerPlayer p, String arena, CompoundTag rec, boolean again) {
                // Shown on every entry; the again flag is not consulted.
                Show.titleCard(p, "trial." + HOST + "." + rec.m_128461_("boss"), false);
            }

            public void spawn(ServerLevel level, String arena, CompoundTag rec,
                              List<ServerPlayer> inside) {
                // The host spawns nothing itself and only sets the record's over flag, because the
                // boss is the existing echo that begin adopts.
                rec.m_128379_("over", true);
            }

            public boolean owns(Entity e) {
                // True for every TrialShade, but for an EchoEntity only once begin has set its
                // trial flag.
                return e instanceof TrialShade
                        || (e instanceof EchoEntity ee && ee.trial);
            }

            public void wasReset(MinecraftServer server, String arena, CompoundTag rec) {
                // Removing the state stops tick, hurt, broke and used from acting on this arena. A
                // state without done means the reset came before end ran, so it is logged as
                // abandoned. After end, done is already true and nothing is logged.
                CompoundTag st = STATE.remove(arena);
                CALLERS.remove(arena);
                if (st != null && !st.m_128471_("done"))
                    AurenAudit.line(server, "trial " + arena + " abandoned (everyone left)");
            }
        });
    }

    // ------------------------------------------------------------ begin

    /** The caller offered at the echo: raise the arena, give the tool, start the clock. */
    static void begin(ServerPlayer p, EchoEntity echo, Data.God god) {
        ServerLevel level = p.m_284548_();
        BlockPos centre = echo.m_20183_().m_7495_();
        // The god's trial_arena entry, under the HOST namespace, picks the arena layout.
        ResourceLocation template = new ResourceLocation(HOST, god.trial_arena);
        String arena;
        try {
            // The lambda fills the new arena record with the god, the caller's UUID and the echo's
            // UUID. If raise throws IllegalArgumentException, the failure is logged and begin
            // returns before the echo or STATE is touched, so the echo stays an ordinary one.
            arena = ShowArenas.raise(level, centre, HOST, god.id, template, 900,
                    rec -> {
                        rec.m_128359_("god", god.id);
                        rec.m_128362_("caller", p.m_20148_());
                        rec.m_128362_("boss_uuid", echo.m_20148_());
                    });
        } catch (IllegalArgumentException iae) {
            AurenAudit.line(p.f_8924_, "trial " + god.id + " could not raise its arena: " + iae.getMessage());
            return;
        }
        // The echo becomes the trial's boss.
        echo.trial = true;
        echo.arena = arena;
        echo.life = 0;

        // A fresh state for each trial: god, caller UUID, packed centre and the start game time.
        // tick measures the elapsed time t from that start time.
        CompoundTag st = new CompoundTag();
        st.m_128359_("god", god.id);
        st.m_128362_("caller", p.m_20148_());
        st.m_128356_("centre", centre.m_121878_());
        st.m_128356_("began", level.m_46467_());
        STATE.put(arena, st);
        // Kept so that end still has a caller when the UUID lookup finds nobody online.
        CALLERS.put(arena, p);

        // Record the arena's own furniture once, from the template we built.
        markers(level, arena, st);

        // The trial's tool, if there is one.
        switch (god.id) {
            // used looks for this seed in the main hand when planting.
            case "thalara" -> give(p, new ItemStack(GodsContent.SEED.get()));
            case "solith" -> {
                give(p, new ItemStack(GodsContent.LAMP.get()));
                // solith sends the caller back to this position when they stop carrying the lamp
                // lit.
                st.m_128356_("entrance", p.m_20183_().m_121878_());
            }
            // The target is rolled per character with 3 passed to Rolls.roll; interact compares it
            // with a hotbar choice from 0 to 2.
            case "selythra" -> st.m_128405_("correct", Rolls.roll(p.f_8924_, "trial.selythra",
                    String.valueOf(AurenApi.characterId(p)), 3));
            default -> {}
        }

        AurenAudit.line(p.f_8924_, "trial begin " + god.id + " arena=" + arena
                + " caller=" + AurenApi.characterId(p));
        // The effect payload goes to everyone within 48 of the centre. The title card goes only to
        // players that ShowArenas counts as inside the arena.
        Show.near(level, Vec3.m_82512_(centre), 48, fx("trial_begin", god.id, centre));
        for (ServerPlayer q : ShowArenas.players(p.f_8924_, arena))
            Show.titleCard(q, "trial." + HOST + "." + god.id, false);
    }

    static void give(ServerPlayer p, ItemStack s) {
        // Falls back to the second call when the inventory refuses the stack, so a full inventory
        // does not swallow the item.
        if (!p.m_150109_().m_36054_(s)) p.m_36176_(s, false);
    }

    /** The gate / root / thread / star / broken / tablet / anvil / door / end positions, found once. */
    static void markers(ServerLevel level, String arena, CompoundTag st) {
        CompoundTag rec = ShowArenas.record(level.m_7654_(), arena);
        AABB box = ShowArenas.box(rec);
        ListTag list = new ListTag();
        // Walks every block in the box. The box's max corner is exclusive, hence the minus one on
        // each axis. A 21 by 10 by 21 box costs 4410 lookups, done once at begin instead of on
        // every tick.
        for (BlockPos p : BlockPos.m_121940_(BlockPos.m_274561_(
                box.f_82288_, box.f_82289_, box.f_82290_), BlockPos.m_274561_(
                box.f_82291_ - 1, box.f_82292_ - 1, box.f_82293_ - 1))) {
            Block b = level.m_8055_(p).m_60734_();
            // Each kind is tied to one block type, and any other block gives an empty kind and is
            // skipped. One type can occur many times, which gives many markers of that kind.
            String kind = b == Blocks.f_50074_ ? "gate"
                    : b == Blocks.f_220833_ ? "root"
                    : b == Blocks.f_50033_ ? "thread"
                    : b == Blocks.f_50386_ ? "star"
                    : b == Blocks.f_50224_ ? "broken"
                    : b == Blocks.f_50624_ ? "tablet"
                    : b == Blocks.f_50322_ ? "anvil"
                    : b == Blocks.f_50505_ ? "door"
                    : b == Blocks.f_50268_ ? "end" : "";
            if (kind.isEmpty()) continue;
            CompoundTag m = new CompoundTag();
            m.m_128359_("kind", kind);
            // Stored as a packed long; marks unpacks it.
            m.m_128356_("pos", p.m_121878_());
            list.add(m);
        }
        st.m_128365_("markers", list);
    }

    /**
     * Returns one kind's positions in scan order. The list is empty when no such block was found.
     * othmira indexes into this list, so it relies on the order being the same on every call.
     */
    static List<BlockPos> marks(CompoundTag st, String kind) {
        List<BlockPos> out = new ArrayList<>();
        for (Tag t : st.m_128437_("markers", 10)) {
            CompoundTag m = (CompoundTag) t;
            if (m.m_128461_("kind").equals(kind)) out.add(BlockPos.m_122022_(m.m_128454_("pos")));
        }
        return out;
    }

    /**
     * Payload for Show.near: the effect name, the god and the packed centre.
     */
    static CompoundTag fx(String what, String god, BlockPos at) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("fx", what);
        t.m_128359_("god", god);
        t.m_128356_("centre", at.m_121878_());
        return t;
    }

    // ------------------------------------------------------------ the tick

    public static void tick(EchoEntity echo) {
        // No state means the trial never began or was already reset. A done state means end has
        // run, so the pressures stop while the arena resets.
        CompoundTag st = STATE.get(echo.arena);
        if (st == null || st.m_128471_("done")) return;
        ServerLevel level = (ServerLevel) echo.m_9236_();
        // Elapsed game ticks since begin; every god timer below counts from this value.
        long t = level.m_46467_() - st.m_128454_("began");
        // Throttled on the same count, so the t % n checks below (n a multiple of ten) fire on
        // the passes where t is an exact multiple of n.
        if (t % 10 != 0) return;            // every ten ticks
        List<ServerPlayer> players = ShowArenas.players(level.m_7654_(), echo.arena);
        BlockPos centre = BlockPos.m_122022_(st.m_128454_("centre"));
        echo.m_6710_(null);

        switch (st.m_128461_("god")) {
            // Winning needs two things. The cut count, which broke raises, must reach half the
            // root markers but at least 3, so 10 roots need 5 and 4 roots need 3. The planted flag
            // must also have been set by used.
            case "thalara" -> {
                // The ground drags at everyone's feet; cut enough roots and plant the seed.
                for (ServerPlayer p : players) {
                    // The ground effect lasts 30 ticks and is renewed every ten, so it never
                    // lapses while a player stays on the ground.
                    if (p.m_20096_())
                        p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 2, false, false));
                    if (p.m_21223_() < 4.0f)
                        p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 2));
                    if (t % 100 == 0) {     // the garden keeps growing around the players
                        // Puts a temporary block at one random horizontal neighbour of each
                        // player. It is tagged with the arena and given 60 as its duration
                        // argument.
                        BlockPos at = p.m_20183_().m_121945_(
                                Direction.Plane.HORIZONTAL.m_235690_(level.f_46441_));
                        ShowTemp.place(level, at, Blocks.f_50050_.m_49966_(),
                                60, "arena:" + echo.arena);
                    }
                }
                // satisfied: enough roots cut and the seed planted
                if (st.m_128451_("cut") >= Math.max(3, marks(st, "root").size() / 2)
                        && st.m_128471_("planted"))
                    satisfied(echo, st);
            }
            case "dhruven" -> {
                // Every four seconds a wall rises before a random player.
                if (t % 80 == 0 && !players.isEmpty()) {
                    ServerPlayer victim = players.get(level.f_46441_.m_188503_(players.size()));
                    Direction dir = victim.m_6350_();
                    // Builds a wall five wide and two high, two blocks ahead of the chosen
                    // player's facing, passing 12 to ShowTemp.
                    for (int i = -2; i <= 2; i++) {
                        BlockPos at = victim.m_20183_().m_5484_(dir, 2)
                                .m_5484_(dir.m_122427_(), i);
                        ShowTemp.place(level, at, Blocks.f_152504_.m_49966_(),
                                12, "arena:" + echo.arena);
                        ShowTemp.place(level, at.m_7494_(), Blocks.f_152504_.m_49966_(),
                                12, "arena:" + echo.arena);
                    }
                }
                // Only struck raises remnantHits, for blows made with the remnant in the main
                // hand. The remnant itself comes from the anvil in used.
                if (st.m_128451_("remnantHits") >= 5) satisfied(echo, st);
            }
            // Once t passes 200, fewer than two players inside ends the trial as unmet. The return
            // then skips the rest of the pass.
            case "ashvara" -> {
                // She cannot be faced alone; cut every thread without a kept cut.
                if (players.size() < 2 && t > 200) {
                    st.m_128359_("note", "alone");
                    dispersedQuietly(echo, st, "she cannot be beaten alone");
                    return;
                }
                // The threads are only particles. They chain each player to the next in list order
                // and every player to the echo.
                for (int i = 0; i + 1 < players.size(); i++)
                    thread(level, players.get(i).m_20182_(), players.get(i + 1).m_20182_());
                for (ServerPlayer p : players) thread(level, p.m_20182_(), echo.m_20182_());
                // every thread cut ends the trial
                int binding = 0;
                // Counts the thread marker blocks still standing. Zero wins only if broke never
                // flagged a kept cut, so once keptCut is set, tick can no longer satisfy this god.
                for (BlockPos m : marks(st, "thread"))
                    if (level.m_8055_(m).m_60713_(Blocks.f_50033_)) binding++;
                if (binding == 0 && !st.m_128471_("keptCut")) satisfied(echo, st);
            }
            case "vayun" -> {
                // A new phase every fifteen seconds; from the third, the gale.
                int phase = (int) (t / 300);
                // Phase is t / 300, so t of 900 gives phase 3, where the gale begins.
                st.m_128405_("phase", phase);
                for (ServerPlayer p : players) {
                    if (t % 40 == 0) {      // the shove begins slight and grows with the phase
                        double a = level.f_46441_.m_188500_() * Math.PI * 2;
                        // Pushes in a random horizontal direction with strength 0.6 plus 0.3 per
                        // phase: 0.6 at phase 0 and 1.5 at phase 3.
                        p.m_5997_(Math.cos(a) * (0.6 + phase * 0.3), 0.3, Math.sin(a) * (0.6 + phase * 0.3));
                        p.f_19864_ = true;
                    }
                    if (t % 60 == 0) {      // harmless lightning close by
                        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
                        if (bolt != null) {
                            // The offsets from the bound of 7 minus 3 range from -3 to 3 blocks on
                            // x and z.
                            bolt.m_6027_(p.m_20185_() + level.f_46441_.m_188503_(7) - 3, p.m_20186_(),
                                    p.m_20189_() + level.f_46441_.m_188503_(7) - 3);
                            bolt.m_20874_(true);
                            level.m_7967_(bolt);
                        }
                    }
                    if (phase >= 3) {       // the gale restarts while anyone is warded or stands far off
                        boolean warded = p.m_21254_() || p.m_21023_(MobEffects.f_19606_)
                                || p.m_21023_(MobEffects.f_19591_);
                        // A player within 7 of the centre and unwarded lets the gale run on. A
                        // warded player, or one further out, resets galeFrom to now.
                        if (!warded && !(p.m_20182_().m_82554_(Vec3.m_82512_(centre)) > 7)) continue;
                        st.m_128356_("galeFrom", t);
                    }
                }
                // If nobody has reset the gale clock, the first phase-3 pass starts it. Winning
                // needs 400 ticks without a reset: with galeFrom at 900, the trial is satisfied
                // from t of 1300.
                if (phase >= 3 && !st.m_128441_("galeFrom")) st.m_128356_("galeFrom", t);
                if (phase >= 3 && t - st.m_128454_("galeFrom") >= 400) satisfied(echo, st);
            }
            case "nera" -> {
                // Water climbs a block every quarter minute, up to three.
                if (t % 300 == 0) {
                    // rise is 1 at t 300 and 2 at t 600, and it keeps growing. The height is
                    // capped at 3, so from t 900 on, the same layer is refilled.
                    int rise = (int) (t / 300);
                    CompoundTag rec = ShowArenas.record(level.m_7654_(), echo.arena);
                    AABB box = ShowArenas.box(rec);
                    int y = (int) box.f_82289_ + 1 + Math.min(rise, 3);
                    // Water goes on a grid of every second block, one block in from each wall, and
                    // only where the spot is empty. Each placement is temporary, with 600 passed
                    // to ShowTemp.
                    for (int x = (int) box.f_82288_ + 1; x < box.f_82291_ - 1; x += 2)
                        for (int z = (int) box.f_82290_ + 1; z < box.f_82293_ - 1; z += 2) {
                            BlockPos at = new BlockPos(x, y, z);
                            if (level.m_8055_(at).m_60795_())
                                ShowTemp.place(level, at, Blocks.f_49990_.m_49966_(),
                                        600, "arena:" + echo.arena);
                        }
                }
                // a gate is dammed when something solid sits on it; all dammed, she can be faced
                int dammed = 0;
                List<BlockPos> gates = marks(st, "gate");
                // struck reads faced, and blows count as hits only while it is true. With no gate
                // markers, faced stays false and every blow is slipped.
                for (BlockPos g : gates)
                    if (!level.m_8055_(g.m_7494_()).m_60795_()
                            && !level.m_8055_(g.m_7494_()).m_278721_()) dammed++;
                st.m_128379_("faced", !gates.isEmpty() && dammed >= gates.size());
                // Six counted hits from struck satisfy the trial.
                if (st.m_128451_("hits") >= 6) satisfied(echo, st);
            }
            case "morveth" -> {
                // Shades bearing the names of the dead; lead one to the door, strike none.
                if (!st.m_128471_("shades")) {
                    st.m_128379_("shades", true);
                    java.util.ArrayList<String> names = new java.util.ArrayList<>();
                    // Takes the first six grave names. With no graves, a single shade named the
                    // Nameless is spawned instead.
                    for (AurenApi.Grave g : AurenApi.graves(level.m_7654_()))
                        if (names.size() < 6) names.add(g.name());
                    if (names.isEmpty()) names.add("the Nameless");
                    for (String n : names) {
                        TrialShade s = GodsContent.TRIAL_SHADE.get().m_20615_(level);
                        if (s == null) continue;
                        s.arena = echo.arena;
                        s.m_6593_(Component.m_237113_(n));
                        // Each shade appears up to 4 blocks from the centre on x and z, one block
                        // up. Its arena name is what shadeStruck and shadeLed use to find the
                        // state.
                        s.m_6027_(centre.m_123341_() + level.f_46441_.m_188503_(9) - 4,
                                centre.m_123342_() + 1, centre.m_123343_() + level.f_46441_.m_188503_(9) - 4);
                        level.m_7967_(s);
                    }
                }
                // shadeLed sets passed and shadeStruck sets struck. If both are set in one pass,
                // satisfied runs first and lose then does nothing, because end's done guard has
                // already fired.
                if (st.m_128471_("passed")) satisfied(echo, st);
                if (st.m_128471_("struck")) lose(echo, st, "a shade was struck");
            }
            case "solith" -> {
                // Only the lamp keeps the dark off; the caller must carry it lit to the end.
                ServerPlayer caller = level.m_7654_().m_6846_()
                        .m_11259_(st.m_128342_("caller"));
                for (ServerPlayer p : players) {
                    boolean lit = p.m_21205_().m_150930_(GodsContent.LAMP.get())
                            || p.m_21206_().m_150930_(GodsContent.LAMP.get());
                    // Both effects last 40 ticks and are renewed every ten, so the one in force
                    // follows whether the lamp is in either hand.
                    p.m_7292_(new MobEffectInstance(lit ? MobEffects.f_216964_
                            : MobEffects.f_19610_, 40, 0, false, false));
                    // carrying is set only by an earlier lit pass. A caller who never held the
                    // lamp lit is therefore never sent back.
                    if (p == caller && !lit && st.m_128471_("carrying")) {
                        st.m_128379_("carrying", false);   // the lamp was put down: back to the entrance
                        BlockPos e = BlockPos.m_122022_(st.m_128454_("entrance"));
                        p.m_6021_(e.m_123341_() + 0.5, e.m_123342_(), e.m_123343_() + 0.5);
                    }
                    if (p == caller && lit) {
                        st.m_128379_("carrying", true);
                        if (t % 100 == 0)
                            p.m_5661_(Component.m_237115_(
                                    "trial." + HOST + ".solith.deed." + level.f_46441_.m_188503_(6)), true);
                        // Coming within 2.5 of any end marker while holding the lamp wins.
                        for (BlockPos end : marks(st, "end"))
                            if (p.m_20183_().m_123314_(end, 2.5)) satisfied(echo, st);
                    }
                }
            }
            case "vaelthar" -> {
                // Reflections step out, wearing the players' names.
                if (!st.m_128471_("mirrors")) {
                    st.m_128379_("mirrors", true);
                    for (ServerPlayer p : players)
                        for (int i = 0; i < 3; i++) {   // three step out; only one is true
                            TrialShade s = GodsContent.TRIAL_SHADE.get().m_20615_(level);
                            if (s == null) continue;
                            s.arena = echo.arena;
                            // Index 0 becomes the true reflection and 1 and 2 the false ones.
                            // Striking a true one makes shadeStruck set struck.
                            s.kind = i == 0 ? "true" : "false";
                            s.m_6593_(p.m_7755_());
                            // The three stand at x offsets -2, 0 and 2 from their player, three
                            // blocks along z.
                            s.m_6027_(p.m_20185_() + i * 2 - 2, p.m_20186_(), p.m_20189_() + 3);
                            level.m_7967_(s);
                        }
                }
                // Won when every false reflection is gone; lost if the true one is struck.
                long falseLeft = level.m_6443_(TrialShade.class,
                        echo.m_20191_().m_82400_(32), s ->
                        s.arena.equals(echo.arena) && s.kind.equals("false")).size();
                if (falseLeft == 0) satisfied(echo, st);
                if (st.m_128471_("struck")) lose(echo, st, "the true reflection was struck");
            }
            case "othmira" -> {
                // Stand on the stars in the order shown; three rounds win.
                List<BlockPos> stars = marks(st, "star");
                if (stars.isEmpty()) { satisfied(echo, st); return; }   // no stars, no test
                int round = st.m_128451_("round"), step = st.m_128451_("step");
                // A fresh shuffle of marker indices, made on the first pass and again at each new
                // round.
                if (!st.m_128441_("order")) st.m_128385_("order", order(level, stars.size(), st));
                int[] order = st.m_128465_("order");
                // step wraps by the order length, so with 2 stars the targets alternate between
                // order[0] and order[1]. The next star is marked with particles.
                BlockPos next = stars.get(order[step % order.length]);
                level.m_8767_(ParticleTypes.f_123810_, next.m_123341_() + 0.5,
                        next.m_123342_() + 1.5, next.m_123343_() + 0.5, 6, 0.2, 0.3, 0.2, 0.01);
                // A player counts when standing on the star or on the block above it. Every such
                // player in one pass advances step, all against the same star.
                for (ServerPlayer p : players)
                    if ((p.m_20183_().m_7495_().equals(next)
                            || p.m_20183_().equals(next.m_7494_()))) {
                        // With 6 stars a round needs 4 steps, and with 2 stars it needs 2. A
                        // finished round resets step and reshuffles the order.
                        step++;
                        if (step >= Math.min(4, order.length)) {   // at most four stars a round
                            step = 0; round++;
                            st.m_128385_("order", order(level, stars.size(), st));
                        }
                    }
                // Written back every pass because round and step are local copies.
                st.m_128405_("round", round); st.m_128405_("step", step);
                for (ServerPlayer p : players)
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 220, 0, false, false));
                // Three finished rounds satisfy the trial.
                if (round >= 3) satisfied(echo, st);
            }
            case "kharovel" -> {
                // The caller must keep to the path; stepping off sends them back to the centre.
                ServerPlayer caller = level.m_7654_().m_6846_()
                        .m_11259_(st.m_128342_("caller"));
                // Checked only while the caller is online, inside this arena and on the ground, so
                // a jump does not count as leaving the path.
                if (caller != null && ShowArenas.inside(echo.arena, caller)
                        && caller.m_20096_()) {
                    BlockState under = level.m_8055_(caller.m_20183_().m_7495_());
                    // Within 3 of the centre any block is allowed. Beyond that, only the first
                    // path block type keeps the caller in place. Any other block, including the
                    // second named type, sends them back to one block above the centre.
                    if (!under.m_60713_(Blocks.f_50224_) && !under.m_60713_(Blocks.f_50222_)
                            && caller.m_20182_().m_82554_(Vec3.m_82512_(centre)) > 3)
                        caller.m_6021_(centre.m_123341_() + 0.5, centre.m_123342_() + 1, centre.m_123343_() + 0.5);
                    if (under.m_60713_(Blocks.f_50222_) && caller.m_20182_().m_82554_(Vec3.m_82512_(centre)) > 3)
                        caller.m_6021_(centre.m_123341_() + 0.5, centre.m_123342_() + 1, centre.m_123343_() + 0.5);
                    // The end check still runs on a pass that has just teleported the caller, and
                    // coming within 2.5 of an end marker wins.
                    for (BlockPos end : marks(st, "end"))
                        if (caller.m_20183_().m_123314_(end, 2.5)) satisfied(echo, st);
                }
            }
            // used counts each distinct tablet once. Every tablet marker must be read, or at least
            // one if none were found.
            case "eryndor" -> {
                // Read every tablet; carrying a book away loses the trial.
                if (st.m_128451_("read") >= Math.max(1, marks(st, "tablet").size()))
                    satisfied(echo, st);
                // books holds the item count that used stored at the last tablet use. It is shared
                // by all players and is 0 before any tablet use. Any player holding more than it
                // loses the trial.
                for (ServerPlayer p : players)
                    if (p.m_150109_().m_18947_(Items.f_42615_) > st.m_128451_("books"))
                        lose(echo, st, "a tablet was carried");
            }
            // Only interact raises chosen.
            case "selythra" -> {
                // Three right choices win.
                if (st.m_128451_("chosen") >= 3) satisfied(echo, st);
            }
            default -> {}
        }
    }

    /**
     * Fisher–Yates shuffle of 0 to n-1 using the level's random source; for n of 3 it might return
     * 2, 0, 1. othmira returns early before n could be 0.
     */
    static int[] order(ServerLevel level, int n, CompoundTag st) {
        int[] o = new int[n];
        for (int i = 0; i < n; i++) o[i] = i;
        for (int i = n - 1; i > 0; i--) {
            int j = level.f_46441_.m_188503_(i + 1);
            int x = o[i]; o[i] = o[j]; o[j] = x;
        }
        return o;
    }

    static void thread(ServerLevel level, Vec3 a, Vec3 b) {
        // Nine particles from a to b inclusive, one at each eighth of the way and one block up.
        for (int i = 0; i <= 8; i++) {
            Vec3 p = a.m_165921_(b, i / 8.0);
            level.m_8767_(new DustParticleOptions(new Vector3f(0.9F, 0.55F, 0.6F), 0.6F),
                    p.f_82479_, p.f_82480_ + 1, p.f_82481_, 1, 0, 0, 0, 0);
        }
    }

    // ------------------------------------------------------------ the bosses' restrictions

    /** A player's blow on the echo inside its arena; the god decides what it counts for. */
    static boolean struck(EchoEntity echo, DamageSource source, float amount) {
        // With no state, or a blow from anything but a player inside this arena, the method
        // returns false before counting anything.
        CompoundTag st = STATE.get(echo.arena);
        if (st == null) return false;
        if (!(source.m_7639_() instanceof ServerPlayer p) || !ShowArenas.inside(echo.arena, p))
            return false;
        switch (st.m_128461_("god")) {
            case "nera" -> {
                // until every gate is dammed she slips each blow
                if (!st.m_128471_("faced")) {
                    // Before faced, the echo hops up to 2 blocks on x and z and the blow is not
                    // counted.
                    echo.m_6021_(echo.m_20185_() + echo.m_217043_().m_188503_(5) - 2, echo.m_20186_(),
                            echo.m_20189_() + echo.m_217043_().m_188503_(5) - 2);
                    return false;
                }
                // Once faced, each blow adds one hit, and six hits let tick satisfy the trial.
                st.m_128405_("hits", st.m_128451_("hits") + 1);
                return false;
            }
            case "dhruven" -> {
                // only blows with the remnant count
                if (p.m_21205_().m_150930_(GodsContent.REMNANT.get()))
                    st.m_128405_("remnantHits", st.m_128451_("remnantHits") + 1);
                // Returns false whether the blow counted or not.
                return false;
            }
            // These gods have their deeds elsewhere, so a blow returns false for them.
            case "morveth", "solith", "othmira", "selythra", "eryndor" -> { return false; }
            // Only gods with no rule here return true.
            default -> { return true; }
        }
    }

    /** A player's right-click on the echo. True = handled. */
    static boolean interact(EchoEntity echo, ServerPlayer p) {
        CompoundTag st = STATE.get(echo.arena);
        if (st == null) return false;
        if (st.m_128461_("god").equals("selythra")) {
            // the selected hotbar slot picks one of three
            int choice = Math.floorMod(p.m_150109_().f_35977_, 3);
            if (choice == st.m_128451_("correct")) {
                st.m_128405_("chosen", st.m_128451_("chosen") + 1);
                // A right choice counts and rolls a new target. A wrong one keeps the target and
                // only shows the retry message.
                st.m_128405_("correct", Rolls.roll(p.f_8924_, "trial.selythra",
                        String.valueOf(AurenApi.characterId(p)), 3));
                p.m_5661_(Component.m_237115_("trial." + HOST + ".selythra.version"), true);
            } else {
                p.m_5661_(Component.m_237115_("trial." + HOST + ".selythra.again"), true);
            }
            // Every selythra click is handled, right or wrong.
            return true;
        }
        return false;
    }

    /** Block events for the trial deeds. */
    public static void broke(ServerLevel level, BlockPos pos, ServerPlayer p, BlockState state) {
        // Checks every state whose arena holds the player, including states already marked done.
        for (Map.Entry<String, CompoundTag> e : STATE.entrySet()) {
            if (!ShowArenas.inside(e.getKey(), p)) continue;
            CompoundTag st = e.getValue();
            // Every root block broken in a thalara arena raises cut, whether or not it was a
            // recorded marker.
            if (state.m_60713_(Blocks.f_220833_) && st.m_128461_("god").equals("thalara"))
                st.m_128405_("cut", st.m_128451_("cut") + 1);
            // The player count in a box reaching 1.5 around the thread includes the breaker, so
            // one other player nearby makes the cut kept. Each kept cut costs 5 standing.
            if (state.m_60713_(Blocks.f_50033_) && st.m_128461_("god").equals("ashvara")) {
                // a thread cut with another player beside it is a kept cut, and costs standing
                if (level.m_45976_(ServerPlayer.class, new AABB(pos).m_82400_(1.5)).size() >= 2)
                    { st.m_128379_("keptCut", true); Standing.move(p, "ashvara", -5); }
            }
        }
    }

    /** Use-on-block deeds: the plant, the anvil, the tablet. True = handled. */
    public static boolean used(ServerLevel level, BlockPos pos, ServerPlayer p) {
        // Returns true at the first handled deed. Unmatched clicks move on to the next arena and
        // finally return false.
        for (Map.Entry<String, CompoundTag> e : STATE.entrySet()) {
            if (!ShowArenas.inside(e.getKey(), p)) continue;
            CompoundTag st = e.getValue();
            BlockState b = level.m_8055_(pos);
            switch (st.m_128461_("god")) {
                case "thalara" -> {
                    // Planting needs the seed in the main hand, a target within 4 of the centre
                    // and one of two ground blocks. It uses up one seed and places a block above
                    // the target.
                    if (p.m_21205_().m_150930_(GodsContent.SEED.get())
                            && pos.m_123314_(BlockPos.m_122022_(st.m_128454_("centre")), 4)
                            && (b.m_60713_(Blocks.f_50440_) || b.m_60713_(Blocks.f_50493_))) {
                        p.m_21205_().m_41774_(1);
                        level.m_46597_(pos.m_7494_(), Blocks.f_50746_.m_49966_());
                        st.m_128379_("planted", true);
                        return true;
                    }
                }
                case "dhruven" -> {
                    if (b.m_60734_() instanceof AnvilBlock) {
                        ItemStack hand = p.m_21205_();
                        // An empty hand, or one that fails the second check, returns false at
                        // once, which also ends the search over the other arenas.
                        if (hand.m_41619_() || !hand.m_41763_()) return false;
                        // The item is logged before one of it is used up. The remnant given back
                        // is what struck counts for dhruven.
                        AurenAudit.line(p.f_8924_, "dhruven's anvil took " + hand.m_41786_().getString()
                                + " from " + AurenApi.characterId(p));
                        hand.m_41774_(1);
                        give(p, new ItemStack(GodsContent.REMNANT.get()));
                        level.m_5594_(null, pos, SoundEvents.f_11665_, SoundSource.BLOCKS, 1, 0.8f);
                        return true;
                    }
                }
                case "eryndor" -> {
                    if (b.m_60713_(Blocks.f_50624_)) {
                        // Keyed by packed position, so each tablet raises read only once.
                        String key = "read" + pos.m_121878_();
                        if (!st.m_128471_(key)) {
                            st.m_128379_(key, true);
                            st.m_128405_("read", st.m_128451_("read") + 1);
                            // The suffix is read mod 5, so the message cycles through five texts.
                            p.m_5661_(Component.m_237115_(
                                    "trial." + HOST + ".eryndor.tablet." + (st.m_128451_("read") % 5)), false);
                        }
                        // Every tablet use, first or repeated, stores the user's current count as
                        // the baseline that tick compares against.
                        st.m_128405_("books", p.m_150109_().m_18947_(Items.f_42615_));
                        return true;
                    }
                }
                default -> {}
            }
        }
        return false;
    }

    /**
     * A shade of kind dead or true sets struck, for tick to turn into a loss, and returns true.
     * Any other kind returns false and records nothing.
     */
    static boolean shadeStruck(TrialShade s, ServerPlayer p) {
        CompoundTag st = STATE.get(s.arena);
        if (st == null) return false;
        if (s.kind.equals("dead")) { st.m_128379_("struck", true); return true; }
        if (s.kind.equals("true")) { st.m_128379_("struck", true); return true; }
        return false;
    }

    /** A shade led to a door while the player sneaks has passed. */
    static void shadeLed(TrialShade s, ServerPlayer p) {
        CompoundTag st = STATE.get(s.arena);
        if (st == null) return;
        for (BlockPos door : marks(st, "door"))
            if (s.m_20183_().m_123314_(door, 2.5) && p.m_6144_()) {
                s.led = null;
                ((ServerLevel) s.m_9236_()).m_8767_(ParticleTypes.f_123746_,
                        s.m_20185_(), s.m_20186_() + 1, s.m_20189_(), 30, 0.3, 0.6, 0.3, 0.02);
                s.m_146870_();
                st.m_128379_("passed", true);
            }
    }

    // ------------------------------------------------------------ the ending

    static void satisfied(EchoEntity echo, CompoundTag st) { end(echo, st, "satisfied"); }
    /**
     * Without a state the echo simply departs with true; with one, end settles the trial as
     * dispersed.
     */
    static void dispersed(EchoEntity echo) {
        CompoundTag st = STATE.get(echo.arena);
        if (st != null) end(echo, st, "dispersed"); else echo.depart(true);
    }
    /**
     * Logs the reason, then ends the trial as unmet, which costs no standing.
     */
    static void dispersedQuietly(EchoEntity echo, CompoundTag st, String why) {
        AurenAudit.line(echo.m_20194_(), "trial " + st.m_128461_("god") + " ended: " + why);
        end(echo, st, "unmet");
    }
    /**
     * Logs the reason, then ends the trial as lost, which costs 10 standing.
     */
    static void lose(EchoEntity echo, CompoundTag st, String why) {
        AurenAudit.line(echo.m_20194_(), "trial " + st.m_128461_("god") + " lost: " + why);
        end(echo, st, "lost");
    }

    /** Ends the trial once: standing and rewards, the tools taken back, the god's departure
        and the arena's reset. */
    static void end(EchoEntity echo, CompoundTag st, String how) {
        // done makes end run only once per state. After it, every handler stops acting, and
        // wasReset logs no abandonment.
        if (st.m_128471_("done")) return;
        st.m_128379_("done", true);
        MinecraftServer server = echo.m_20194_();
        String god = st.m_128461_("god");
        ServerPlayer caller = server.m_6846_().m_11259_(st.m_128342_("caller"));
        // The UUID lookup finds only an online caller, so otherwise the player kept at begin is
        // used. CALLERS is cleared in both cases.
        if (caller == null) caller = CALLERS.get(echo.arena);    // not found online: the one from begin
        CALLERS.remove(echo.arena);
        // The character id, or empty when there is no caller; it is used in the log line, the
        // relic and the chronicle.
        String who = caller == null ? "" : String.valueOf(AurenApi.characterId(caller));
        AurenAudit.line(server, "trial end " + god + " " + how + " caller=" + who);

        if (caller != null) {
            switch (how) {
                // A win gives 15 standing, stores the win's game time under the god in the soul's
                // trialsWon, gives the relic if the issued stack is not empty, and writes the win
                // to the chronicle.
                case "satisfied" -> {
                    Standing.move(caller, god, +15);
                    Souls.Soul s = AurenApi.soul(caller);
                    if (s != null) {
                        CompoundTag won = s.more.m_128469_("trialsWon");
                        won.m_128356_(god, server.m_129783_().m_46467_());
                        s.more.m_128365_("trialsWon", won);
                        xyz.fennerix.galdor.Souls.changed(caller);
                    }
                    ItemStack relic = ShowRelics.issue(server, HOST + ":" + god + "_trial",
                            who, AurenApi.houseId(caller), "trial of " + god);
                    if (!relic.m_41619_()) give(caller, relic);
                    OwHooks.chronicle(server, "trial_won", who, god);
                }
                case "dispersed" -> Standing.move(caller, god, +3);
                // A loss costs 10 standing and unmet costs 0.
                case "lost", "unmet" -> Standing.move(caller, god, how.equals("lost") ? -10 : 0);
                default -> {}
            }
            // The arena tool is never theirs to keep.
            caller.m_150109_().m_36022_(stack -> stack.m_150930_(GodsContent.SEED.get())
                    || stack.m_150930_(GodsContent.LAMP.get()) || stack.m_150930_(GodsContent.REMNANT.get()),
                    -1, caller.f_36095_.m_39730_());
        }
        // The echo departs with true for every ending except a win.
        echo.depart(!how.equals("satisfied"));
        ServerLevel level = (ServerLevel) echo.m_9236_();
        Show.near(level, echo.m_20182_(), 48, fx(how.equals("satisfied")
                ? "god_pleased" : "god_angry", god, echo.m_20183_()));
        String arena = echo.arena;
        // The reset is queued on the server instead of run here. end is reached from inside tick
        // and from handlers that loop over STATE, so queuing lets a later removal by wasReset
        // happen after those loops have finished.
        server.execute(() -> ShowArenas.reset(server, arena));
    }

    // ------------------------------------------------------------ survival wiring

    public static void hurt(LivingHurtEvent e) {
        // Acts only for players, and only while some trial state exists.
        if (!(e.getEntity() instanceof ServerPlayer p) || STATE.isEmpty()) return;
        for (Map.Entry<String, CompoundTag> entry : STATE.entrySet()) {
            if (entry.getValue().m_128471_("done")) continue;
            if (!ShowArenas.inside(entry.getKey(), p)) continue;
            // A blow that leaves more than 1 health passes. At 5 health, a 3.5 blow leaves 1.5 and
            // passes, while a 4 blow is cancelled.
            if (p.m_21223_() - e.getAmount() > 1.0f) return;     // the blow leaves them standing
            e.setCanceled(true);                                  // no one dies in a trial
            // out is half the larger of the record's sx and sz, plus 3. With sx 21 and sz 15 that
            // is 13.5, so the player is moved 13.5 blocks along +x from the centre and one block
            // up.
            p.m_21153_(2.0f);
            BlockPos c = BlockPos.m_122022_(entry.getValue().m_128454_("centre"));
            CompoundTag rec = ShowArenas.record(p.f_8924_, entry.getKey());
            double out = Math.max(rec.m_128451_("sx"), rec.m_128451_("sz")) / 2.0 + 3;
            p.m_6021_(c.m_123341_() + 0.5 + out, c.m_123342_() + 1, c.m_123343_() + 0.5);
            // A downed caller makes every echo of this arena inside its box end the trial as lost.
            // end's done guard stops a second echo from ending it again.
            if (p.m_20148_().equals(entry.getValue().m_128342_("caller")))
                for (EchoEntity ee : p.m_284548_().m_45976_(EchoEntity.class,
                        ShowArenas.box(rec)))             // the caller downed loses the trial
                    if (ee.arena.equals(entry.getKey())) lose(ee, entry.getValue(), "the caller was downed");
            // Stops after the first live arena that holds the player.
            return;
        }
    }
}

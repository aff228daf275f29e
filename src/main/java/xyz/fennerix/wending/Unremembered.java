/*
 * Runs a timed walk for an unremembered player. tick starts the walk at the nearest registered
 * wound in the player's dimension; on later calls it checks the hush cycle, the player's movement
 * and lantern light, then either fails the walk or, near the wound, sends the offering screen.
 * Wounds live in world state as packed positions mapped to dimension ids. Walk state is held in
 * memory per player id, and the offered set makes the offering screen open once per arrival.
 */
package xyz.fennerix.wending;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;

/**
 * The unremembered's walk to a wound. The world hushes at intervals and the
 * walker must stand still while it does; walking too long without a lit
 * lantern also fails the walk. At the wound the offering is made.
 */
public final class Unremembered {
    public static final int RANGE = 40;
    public static final int HUSH_EVERY = 20;   // length of the hush cycle in seconds
    /**
     * Seconds of hush at the end of each cycle; with a 20-second cycle, seconds 15 to 19 are
     * hushed.
     */
    public static final int HUSH_FOR = 5;

    /**
     * wound is the target and start the return point on failure; began is the game time at the
     * start, last the x and z from the previous call, and dark the count of calls in a row without
     * a lit lantern.
     */
    record Walk(BlockPos wound, BlockPos start, String dim, long began,
                double[] last, int dark) {}

    private static final Map<UUID, Walk> walks = new HashMap<>();
    private static final Set<UUID> offered = new HashSet<>();

    /** Register a Wending wound at a position. */
    public static void register(ServerLevel level, BlockPos pos) {
        CompoundTag pd = State.get(level.m_7654_()).world("wounds");
        // The key is the packed position as a decimal string and the value the dimension id;
        // registering the same spot again overwrites it.
        pd.m_128359_(Long.toString(pos.m_121878_()), level.m_46472_().m_135782_().toString());
        State.get(level.m_7654_()).m_77762_();
    }

    /** Nearest registered wound in this dimension to a player. */
    static BlockPos nearestWound(ServerPlayer p) {
        CompoundTag pd = State.get(p.f_8924_).world("wounds");
        BlockPos best = null;
        for (String k : pd.m_128431_()) {
            if (!pd.m_128461_(k).equals(p.m_9236_().m_46472_().m_135782_().toString())) continue;
            BlockPos w = BlockPos.m_122022_(Long.parseLong(k));
            // A squared distance under 1600 keeps only wounds within 40 blocks; among those, the
            // closest wins.
            if (w.m_123331_(p.m_20183_()) < 1600
                    && (best == null || w.m_123331_(p.m_20183_()) < best.m_123331_(p.m_20183_())))
                best = w;
        }
        return best;
    }

    /** Is the walker within three blocks of their wound? */
    public static boolean reachedWound(ServerPlayer p) {
        Walk w = walks.get(p.m_20148_());
        // 9 is 3 blocks squared; with no walk, the wound counts as not reached.
        return w != null && w.wound.m_123331_(p.m_20183_()) <= 9;
    }

    /** Forget an offer walk that completed. */
    public static void finish(ServerPlayer p) { walks.remove(p.m_20148_()); hush(p, false); }

    /** Starts, advances or fails the walk of an unremembered player. */
    public static void tick(ServerPlayer p, CompoundTag pd) {
        // Nothing happens while the feature is off or once the player counts as seen.
        if (!Config.on("unremembered") || Wake.seen(pd)) return;
        Walk w = walks.get(p.m_20148_());
        if (w == null) {
            // A walk starts only when woundGate is set, all witnessings are kept and a wound lies
            // within 40 blocks; the starting call does nothing else.
            if (!pd.m_128471_("woundGate") || !Witnessings.allKept(pd)) return;
            BlockPos wound = nearestWound(p);
            if (wound == null) return;
            w = new Walk(wound, p.m_20183_(), p.m_9236_().m_46472_().m_135782_().toString(),
                    p.m_9236_().m_46467_(), new double[] { p.m_20185_(), p.m_20189_() }, 0);
            walks.put(p.m_20148_(), w);
            p.m_6330_(Sounds.UNREMEMBERED_BREATH.get(), SoundSource.AMBIENT, 1f, 0.6f);
            p.m_5661_(Component.m_237115_("auren_wending.unremembered.begin"), false);
            Cinematics.play(p, "unremembered", Map.of());
            return;
        }
        // Changing dimension ends the walk silently, without failing it.
        if (!p.m_9236_().m_46472_().m_135782_().toString().equals(w.dim))
            { walks.remove(p.m_20148_()); hush(p, false); return; }
        // Elapsed whole seconds from game ticks. Example: 740 ticks gives t = 37, and 37 % 20 =
        // 17, which is at least 15, so the world is hushed; at t = 42 the remainder is 2 and it is
        // not.
        long t = (p.m_9236_().m_46467_() - w.began) / 20;
        boolean hushed = (t % HUSH_EVERY) >= HUSH_EVERY - HUSH_FOR;
        // The hush state is sent on every call, not only when it changes.
        hush(p, hushed);

        // Distance moved since the last tick; moving during the hush fails the walk.
        double moved = Math.hypot(p.m_20185_() - w.last[0], p.m_20189_() - w.last[1]);
        // last is updated in place, and the same array goes into the replacement Walk below.
        w.last[0] = p.m_20185_(); w.last[1] = p.m_20189_();
        boolean lit = false;
        for (ItemStack s : List.of(p.m_21205_(), p.m_21206_()))
            if (s.m_41720_() instanceof LanternItem l && l.fill(s, p.m_9236_().m_46467_()) > 0) {
                lit = true;
                // The lantern is spent on the walk.
                if (t % 5 == 0) l.drain(s, 1, p.m_9236_().m_46467_());
            }
        // dark resets when a lantern is lit and otherwise rises by one per call; the fourth call
        // in a row without light fails the walk.
        int dark = lit ? 0 : w.dark + 1;
        // Walk is a record, so a new one is stored to carry the updated dark count.
        walks.put(p.m_20148_(), new Walk(w.wound, w.start, w.dim, w.began, w.last, dark));
        // Moving more than 0.3 blocks across the ground between calls while hushed fails the walk;
        // && binds tighter than ||.
        if (hushed && moved > 0.3 || dark > 3) { fail(p, w); return; }

        // At the wound the offer is made, once per arrival.
        if (w.wound.m_123331_(p.m_20183_()) > 9)
            { offered.remove(p.m_20148_()); }
        else if (offered.add(p.m_20148_())) {
            // offered.add returned true, so this is the first call at the wound since arriving;
            // moving more than 3 blocks away clears the mark and allows another offer.
            hush(p, false);
            net.minecraft.nbt.CompoundTag pak = new net.minecraft.nbt.CompoundTag();
            pak.m_128359_("screen", "offering");
            pak.m_128359_("character", Mana.id(p));
            pak.m_128365_("book", Book.describe(p));
            Network.send(p, pak);
        }
    }

    static void fail(ServerPlayer p, Walk w) {
        // Ends the walk, lifts the hush, sends the player back to the centre of the start block
        // and applies toll sickness for 1200 ticks.
        walks.remove(p.m_20148_());
        hush(p, false);
        p.m_6021_(w.start.m_123341_() + 0.5, w.start.m_123342_(), w.start.m_123343_() + 0.5);
        p.m_7292_(new MobEffectInstance(Content.TOLL_SICK.get(), 1200));
        p.m_5661_(Component.m_237115_("auren_wending.unremembered.fail"), false);
    }

    static void hush(ServerPlayer p, boolean on) {
        net.minecraft.nbt.CompoundTag pak = new net.minecraft.nbt.CompoundTag();
        pak.m_128359_("fx", "hush");
        pak.m_128379_("on", on);
        Network.send(p, pak);
    }

    /**
     * Clears both the walk and the offered mark, so a returning player starts fresh.
     */
    public static void logout(UUID id) { walks.remove(id); offered.remove(id); }

    private Unremembered() {}
}

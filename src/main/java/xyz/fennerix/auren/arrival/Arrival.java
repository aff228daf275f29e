/*
 * Tracks fresh logins until the asynchronous join sync answers, then decides from the server tick
 * whether each player is held at the limen or released. onLogin and onJoinSync fill the pending
 * map. tick resolves entries after the settle delay, or after giving up, and calls decide, which
 * records reachability and then holds or releases. The hold itself is a tag in the player's
 * persisted data that also stores the game mode to restore; pending and reachable are in-memory
 * maps cleared on logout and server stop. About once a second, enforce revisits every held player
 * and either releases them or keeps them near spawn.
 */
package xyz.fennerix.auren.arrival;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

import xyz.fennerix.auren.AurenConfig;
import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.character.CharacterService;
import xyz.fennerix.auren.network.AurenNetwork;

/**
 * The limen: Auren's arrival gate.
 *
 * <p>A player who joins with no active character is held in
 * {@link GameType#ADVENTURE} inside the configured {@link Quay}, or near the
 * world spawn without one, until a character is active; their previous game
 * mode is then restored. Operators are never held, and neither is anyone while
 * the arrival gate is not {@code limen}.
 *
 * <p><b>Fail open.</b> Only a reachable web app that confirms there is no
 * active character holds a player; when the web app could not be reached, the
 * player is released.
 *
 * <p>The hold is stored in the player's <em>persisted</em> data, so it survives
 * restarts. Because the join sync is asynchronous, the decision is driven from
 * the server tick.
 */
public final class Arrival {
    /**
     * Key of the sub-tag in the player's persistent data that contains the limen tag; persisted()
     * creates it on first use.
     */
    private static final String PERSISTED = "PlayerPersisted";
    private static final String LIMEN = "auren_limen";
    /**
     * Stores the numeric id of the game mode the player had when first held, which release reads
     * back.
     */
    private static final String PREVIOUS_MODE = "previousMode";

    /** ~2 s: how long to hold the fresh login while the web app is consulted. */
    private static final int SETTLE_TICKS = 40;
    /** ~20 s: past this with no answer at all means "release". */
    private static final int GIVE_UP_TICKS = 400;

    private Arrival() {}

    /**
     * A login tick plus the sync answer: null while unknown, TRUE or FALSE once known.
     */
    private record Pending(int loginTick, @Nullable Boolean reachable) {}

    /**
     * Entries are added by onLogin and removed by tick once decided, or by logout and server stop.
     */
    private static final Map<UUID, Pending> pending = new HashMap<>();
    /** Whether the web app was last reached for each player. */
    private static final Map<UUID, Boolean> reachable = new HashMap<>();

    /** Called when a player joins this server. */
    public static void onLogin(ServerPlayer player) {
        // Without a token the answer is fixed as unreachable, and without join sync as reachable,
        // so such logins wait only the settle delay; otherwise the entry waits for onJoinSync.
        Boolean known = !AurenConfig.hasApiToken() ? Boolean.FALSE  // no token: treated as unreachable
                : !AurenConfig.syncOnJoin() ? Boolean.TRUE          // no join sync: treated as reachable
                : null;                                             // wait for the async result
        // A second login for the same UUID replaces the earlier entry and restarts its timer.
        pending.put(player.m_20148_(), new Pending(player.f_8924_.m_129921_(), known));
    }

    /** Records the join sync's answer for a pending login. */
    public static void onJoinSync(UUID player, boolean ok) {
        Pending p = pending.get(player);
        // Answers for players who are not pending, such as those already decided or logged out,
        // are dropped.
        if (p != null) {
            pending.put(player, new Pending(p.loginTick(), ok));
        }
    }

    /** Records whether the web app could be reached for this player. */
    public static void noteReachable(UUID player, boolean ok) {
        reachable.put(player, ok);
    }

    /** True when the web app was last recorded as unreachable for this player. */
    public static boolean recordsUnreachable(UUID player) {
        // A player never recorded counts as reachable, so this is false until an explicit false is
        // stored.
        return !reachable.getOrDefault(player, Boolean.TRUE);
    }

    public static void onLogout(ServerPlayer player) {
        // Both maps are dropped, so a rejoin starts fresh; the persisted hold tag is not touched
        // here.
        pending.remove(player.m_20148_());
        reachable.remove(player.m_20148_());
    }

    public static void onServerStopped() {
        // Only in-memory state is cleared; holds saved in player data remain and are handled again
        // after the next login.
        pending.clear();
        reachable.clear();
    }

    /** Driven from the server tick. */
    public static void tick(MinecraftServer server) {
        int now = server.m_129921_();

        // 1. Resolve fresh logins once they have settled and the sync answered,
        //    or once it is too late to wait any longer.
        if (!pending.isEmpty()) {
            Iterator<Map.Entry<UUID, Pending>> it = pending.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Pending> e = it.next();
                Pending p = e.getValue();
                int age = now - p.loginTick();
                // Logged in at tick 1000, an entry waits until at least 1040; with an answer by
                // then it resolves at 1040, and with no answer it waits until 1400 and resolves as
                // unreachable.
                if (age < SETTLE_TICKS || (p.reachable() == null && age < GIVE_UP_TICKS)) continue;
                // Removed before deciding, so each login is decided once, including when the
                // player has since left.
                it.remove();
                ServerPlayer player = server.m_6846_().m_11259_(e.getKey());
                // A still-null answer counts as unreachable, so a timed-out sync releases the
                // player.
                if (player != null) decide(player, Boolean.TRUE.equals(p.reachable()));
            }
        }

        // 2. Enforce the gate on held players about once a second.
        if (now % 20 == 0) enforce(server);
    }

    /**
     * Decide a settled player's fate. A player with an active character, or one
     * for whom the web app could not be reached, is released; only a reachable
     * web app with no active character holds them.
     */
    private static void decide(ServerPlayer player, boolean webAppReachable) {
        // Stored first so that enforce's later fail-open check sees the same answer used here.
        reachable.put(player.m_20148_(), webAppReachable);
        if (hasCharacter(player)) {
            release(player, "they have an active character");
            return;
        }

        if (!webAppReachable) {
            // Unreachable: never hold a player on unknowable state.
            AurenMod.LOG.warn("Auren: {} arrived with no active character while the web "
                + "app could not be reached; showing the arrival screen, holding nobody",
                player.m_36316_().getName());
            release(player, "the web app could not be reached (the gate fails open)");
        } else if (shouldHold(player)) {
            hold(player);
        } else {
            // Confirmed characterless, but the gate is soft or they are an operator.
            release(player, "the gate does not apply to them");
        }
        // Only this path reaches the push with true; the early return above skips it, and release
        // pushes with false when it actually lifts a hold.
        AurenNetwork.pushRoster(player, true);
    }

    /** Release the player once a character is active. */
    public static void onCharacterActive(ServerPlayer player) {
        release(player, "a character is now active");
    }

    private static boolean hasCharacter(ServerPlayer player) {
        return CharacterService.activeCharacterId(player.m_20148_()).isPresent();
    }

    private static boolean shouldHold(ServerPlayer player) {
        // All three must hold; the check with level 2 is what exempts operators, and a character
        // may have become active since the last decision.
        return AurenConfig.arrivalGate() == AurenConfig.Gate.limen
            && !player.m_20310_(2)
            && !hasCharacter(player);
    }

    public static boolean isHeld(ServerPlayer player) {
        // Held means exactly that the limen tag exists, so the state follows the player's saved
        // data rather than the maps above.
        return persisted(player).m_128441_(LIMEN);
    }

    private static CompoundTag persisted(ServerPlayer player) {
        var data = player.getPersistentData();
        // Creating the sub-tag when it is absent means later reads and writes always find a
        // compound to work on.
        if (!data.m_128441_(PERSISTED)) data.m_128365_(PERSISTED, new CompoundTag());
        return data.m_128469_(PERSISTED);
    }

    private static void hold(ServerPlayer player) {
        CompoundTag p = persisted(player);
        // The previous mode is recorded only on the first hold, so holding again does not
        // overwrite it with ADVENTURE.
        if (!p.m_128441_(LIMEN)) {
            CompoundTag limen = new CompoundTag();
            limen.m_128405_(PREVIOUS_MODE, player.f_8941_.m_9290_().m_46392_());
            p.m_128365_(LIMEN, limen);
            AurenMod.LOG.info("Auren: holding {} at the limen until a character is active (was {})",
                player.m_36316_().getName(), player.f_8941_.m_9290_().m_46405_());
        }
        if (player.f_8941_.m_9290_() != GameType.ADVENTURE)
            player.m_143403_(GameType.ADVENTURE);
        keepNearSpawn(player);
    }

    /**
     * Restore the previous game mode and lift the hold. Idempotent: does nothing
     * when the player is not held.
     */
    private static void release(ServerPlayer player, String why) {
        CompoundTag p = persisted(player);
        if (!p.m_128441_(LIMEN)) return;
        // The stored id is read before the tag is removed, since that tag is the only record of
        // the previous mode.
        GameType previous = GameType.m_46393_(p.m_128469_(LIMEN).m_128451_(PREVIOUS_MODE));
        p.m_128473_(LIMEN);
        // The old mode is restored only if the player is still in ADVENTURE, so a mode set by
        // someone else during the hold is kept.
        if (player.f_8941_.m_9290_() == GameType.ADVENTURE) player.m_143403_(previous);
        AurenMod.LOG.info("Auren: released {} from the limen ({}); game mode {}",
            player.m_36316_().getName(), why, player.f_8941_.m_9290_().m_46405_());
        AurenNetwork.pushRoster(player, false);
    }

    /**
     * Re-check every held player: release those who now have a character, are
     * operators, are under a soft gate or whose web app became unreachable, and
     * keep the rest near the spawn.
     */
    private static void enforce(MinecraftServer server) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (!isHeld(player)) continue;  // not held: nothing to enforce
            // Players still awaiting their first decision are only kept in place; decide will
            // settle them.
            if (pending.containsKey(player.m_20148_())) {
                keepNearSpawn(player);
                continue;
            }
            if (hasCharacter(player)) {
                release(player, "they have an active character");
                continue;
            }
            if (!shouldHold(player)) {
                // shouldHold failed with no character present, so either the operator check or a
                // gate other than limen caused it; the message is chosen by the gate setting.
                release(player, AurenConfig.arrivalGate() == AurenConfig.Gate.limen
                    ? "they are an operator" : "the gate is now soft");
                continue;
            }
            // Fail open: release rather than hold on an unreachable web app.
            if (recordsUnreachable(player.m_20148_())) {
                release(player, "the web app could not be reached (the gate fails open)");
                continue;
            }
            keepNearSpawn(player);
        }
    }

    private static void keepNearSpawn(ServerPlayer player) {
        ServerLevel overworld = player.f_8924_.m_129783_();
        if (player.m_21224_()) return;  // leave death alone
        Quay quay = Quay.current();
        if (quay != null) {
            // Inside the box in the overworld nothing happens; otherwise, including from another
            // dimension, the player is put at the quay spawn, facing its yaw, with pitch 0.
            if (player.m_9236_() == overworld
                    && quay.contains(player.m_20185_(), player.m_20186_(), player.m_20189_())) return;
            player.m_8999_(overworld, quay.x(), quay.y(), quay.z(), quay.yaw(), 0f);
            return;
        }
        BlockPos spawn = overworld.m_220360_();
        int radius = AurenConfig.limenRadius();
        if (player.m_9236_() == overworld) {
            double dx = player.m_20185_() - (spawn.m_123341_() + 0.5);
            double dz = player.m_20189_() - (spawn.m_123343_() + 0.5);
            // Distance is measured flat from the spawn block's centre; with spawn (100, 64, 200)
            // and radius 16, a player at x 110.5, z 212.5 stays, since 10² + 12² = 244 is within
            // 256.
            if (dx * dx + dz * dz <= (double) radius * radius) return;  // within the radius
        }
        // The target is the topmost motion-blocking, non-leaf block over the spawn column, centred
        // on that block, and the player keeps their facing.
        BlockPos top = overworld.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn);
        player.m_8999_(overworld,
            top.m_123341_() + 0.5, top.m_123342_(), top.m_123343_() + 0.5,
            player.m_146908_(), player.m_146909_());
    }
}

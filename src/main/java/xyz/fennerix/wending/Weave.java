/*
 * Builds and sends the Weave overlay for players who have turned it on and are fully Awakened.
 * toggle flips the saved "weaveOn" flag, and tick re-sends whenever the viewer strays from the
 * last grid origin or on a fixed game-time cadence. send samples line strength on a square grid
 * around the viewer and packs it into bytes, adds the positions of nearby Wyrdstones, and records
 * the origin in sentAt. sentAt is shared static state keyed by player UUID; toggle and logout
 * clear the entry so the next check sends again.
 */
package xyz.fennerix.wending;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import xyz.fennerix.auren.api.AurenApi;

// The Weave view: the server samples the Auren line strength around a fully Awakened
// viewer and sends a coarse grid, plus nearby Wyrdstone positions, to that client.
public final class Weave {
    public static final int HALF = 48;  // 96 blocks across
    /**
     * With HALF 48 and STEP 4, n = 2·48/4 + 1 = 25 samples per side.
     */
    public static final int STEP = 4;   // 25×25 grid
    /**
     * Last grid origin sent to each viewer. A missing entry means "send on the next tick".
     */
    private static final Map<UUID, BlockPos> sentAt = new HashMap<>();

    // Toggles the view, refused unless enabled and fully Awakened. Turning the view off
    // sends one explicit off packet.
    public static void toggle(ServerPlayer p) {
        if (!Config.on("weave")) throw new IllegalArgumentException("Nothing shows.");
        CompoundTag state = Mana.state(p);
        if (!Wake.full(state)) throw new IllegalArgumentException("Only the fully Awakened see the Weave.");
        boolean on = !state.m_128471_("weaveOn");
        state.m_128379_("weaveOn", on);
        State.get(p.f_8924_).changed(state);
        // Clearing the origin makes the next tick re-send if the view is on, and leaves nothing
        // stale if it is off.
        sentAt.remove(p.m_20148_());
        if (on) {
            send(p);
        } else {
            CompoundTag t = new CompoundTag();
            t.m_128359_("fx", "weave");
            t.m_128379_("on", false);
            Network.send(p, t);
        }
    }

    // Re-send when the viewer has moved away from the grid's center, and every 200 ticks.
    public static void tick(ServerPlayer p, CompoundTag state) {
        // Turning the config off or losing full Awakening stops updates without clearing the saved
        // flag.
        if (!state.m_128471_("weaveOn") || !Config.on("weave") || !Wake.full(state)) return;
        BlockPos last = sentAt.get(p.m_20148_());
        // The distance check is squared, so 256 means sixteen blocks. Once in every 200 game ticks
        // (this runs once a second) it also re-sends, even for a viewer who stands still.
        if (last == null || last.m_123331_(p.m_20183_()) > 256 // 16+ blocks
                || p.m_9236_().m_46467_() % 200 < 20) {
            send(p);
        }
    }

    static void send(ServerPlayer p) {
        ServerLevel level = p.m_284548_();
        CompoundTag t = new CompoundTag();
        t.m_128359_("fx", "weave");
        t.m_128379_("on", true);
        BlockPos origin = p.m_20183_();
        t.m_128356_("origin", origin.m_121878_());
        int n = 2 * HALF / STEP + 1;
        byte[] strength = new byte[n * n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                double x = origin.m_123341_() - HALF + i * STEP;
                double z = origin.m_123343_() - HALF + j * STEP;
                // Points with no line report zero without calling strengthAt.
                double s = AurenApi.lineAt(level, x, z) == null
                        ? 0
                        : AurenApi.strengthAt(level, x, origin.m_123342_(), z);
                // Strength is stored as 64 per unit and clamped to 0..127 to fit a signed byte.
                // Example: s = 1.5 gives 96, s = 3 gives 192, which is clamped to 127, and a
                // negative s gives 0. The index i·n + j runs x-major, with z along each row.
                strength[i * n + j] = (byte) (int) Math.max(0, Math.min(127, Math.round(s * 64)));
            }
        }
        t.m_128382_("grid", strength);
        t.m_128405_("n", n);
        t.m_128405_("step", STEP);
        // Stone anomalies: nearby players carrying a stone and stones lying on the ground
        // near the viewer. Positions only.
        ListTag stones = new ListTag();
        for (ServerPlayer other : level.m_6907_()) {
            // Uses a squared 48-block radius. The viewer is included, so their own carried stone
            // shows as well.
            if (other.m_20280_(p) < 48.0 * 48.0) {
                for (ItemStack s : other.m_150109_().f_35974_) {
                    if (Wyrdstones.id(s) != null) {
                        stones.add(LongTag.m_128882_(other.m_20183_().m_121878_()));
                        // One marker per carrier, however many stones they hold.
                        break;
                    }
                }
            }
        }
        for (var item : level.m_6443_(ItemEntity.class,
                p.m_20191_().m_82400_(HALF), e -> Wyrdstones.id(e.m_32055_()) != null)) {
            stones.add(LongTag.m_128882_(item.m_20183_().m_121878_()));
        }
        t.m_128365_("stones", stones);
        Network.send(p, t);
        // Recorded only after a send, so tick measures drift from the grid the client actually
        // has.
        sentAt.put(p.m_20148_(), origin);
    }

    public static void logout(UUID id) { sentAt.remove(id); }

    private Weave() {}
}

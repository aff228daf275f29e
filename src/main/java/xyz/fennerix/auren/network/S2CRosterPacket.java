/*
 * Carries the character roster's state to the player. It holds an open flag and a Status, the
 * site, the cooldown seconds and bypass flag, and the server's clock. It also holds any active
 * character off the roster, up to 64 entries, the held and unreachable flags, and two form links.
 * encode and decode walk these fields in one shared order, with the entries preceded by their
 * count and each Entry's eight fields in a fixed order of their own. hasActive tells whether any
 * character is active, and handle forwards the packet to ClientPacketHandlers.onRoster on the
 * client.
 */
package xyz.fennerix.auren.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import xyz.fennerix.auren.client.ClientPacketHandlers;

/**
 * The character roster's state, sent to the player: whether it is open, its
 * entries, the cooldown, the server's clock, and the form links.
 */
public final class S2CRosterPacket {

    public enum Status { OK, NO_ROSTER, DISABLED }

    /** One entry in the roster. */
    public record Entry(
            String id,
            String name,
            String houseName,
            int houseColour,
            boolean hasSavedState,
            boolean isActive,
            long lastPlayedEpoch,
            String ledger) {}

    private static final int MAX_ENTRIES = 64;

    public final boolean open;
    public final Status status;
    public final String site;
    public final long cooldownSeconds;
    public final boolean bypassesCooldown;
    public final long serverNowEpoch;
    public final String offRosterActive;   // active character off the roster ("" when none)
    public final List<Entry> entries;
    public final boolean held;
    public final boolean recordsUnreachable;
    public final String applyUrl;
    public final String birthUrl;

    public S2CRosterPacket(boolean open, Status status, String site, long cooldownSeconds,
                           boolean bypassesCooldown, long serverNowEpoch, String offRosterActive,
                           List<Entry> entries, boolean held, boolean recordsUnreachable,
                           String applyUrl, String birthUrl) {
        this.open = open;
        this.status = status;
        this.site = site;
        this.cooldownSeconds = cooldownSeconds;
        this.bypassesCooldown = bypassesCooldown;
        this.serverNowEpoch = serverNowEpoch;
        this.offRosterActive = offRosterActive;
        this.entries = entries;
        this.held = held;
        this.recordsUnreachable = recordsUnreachable;
        this.applyUrl = applyUrl;
        this.birthUrl = birthUrl;
    }

    /**
     * True when an off-roster character is named or any entry is flagged active; with
     * offRosterActive empty and no active entry it is false. It calls isEmpty on offRosterActive,
     * so that field must be an empty string rather than null when there is none.
     */
    public boolean hasActive() {
        return !offRosterActive.isEmpty() || entries.stream().anyMatch(Entry::isActive);
    }

    public static void encode(S2CRosterPacket p, FriendlyByteBuf buf) {
        buf.writeBoolean(p.open);
        buf.m_130068_(p.status);
        buf.m_130072_(p.site, 253);
        buf.m_130103_(p.cooldownSeconds);
        buf.writeBoolean(p.bypassesCooldown);
        buf.m_130103_(p.serverNowEpoch);
        buf.m_130072_(p.offRosterActive, 256);
        // The count and the subList below both use min(size, 64), so the reader sees exactly as
        // many entries as the count says; 80 entries send 64.
        buf.m_130130_(Math.min(p.entries.size(), MAX_ENTRIES));
        for (Entry e : p.entries.subList(0, Math.min(p.entries.size(), MAX_ENTRIES))) {
            buf.m_130072_(e.id(), 64);
            buf.m_130072_(e.name(), 256);
            buf.m_130072_(e.houseName(), 256);
            buf.writeInt(e.houseColour());
            buf.writeBoolean(e.hasSavedState());
            buf.writeBoolean(e.isActive());
            buf.m_130103_(e.lastPlayedEpoch());
            buf.m_130072_(e.ledger(), 200);
        }
        buf.writeBoolean(p.held);
        buf.writeBoolean(p.recordsUnreachable);
        buf.m_130072_(p.applyUrl, 512);
        buf.m_130072_(p.birthUrl, 512);
    }

    public static S2CRosterPacket decode(FriendlyByteBuf buf) {
        boolean open = buf.readBoolean();
        Status status = buf.m_130066_(Status.class);
        String site = buf.m_130136_(253);
        long cooldown = buf.m_130258_();
        boolean bypass = buf.readBoolean();
        long now = buf.m_130258_();
        String offRoster = buf.m_130136_(256);
        // The count is clamped to 64 again on read and also sizes the ArrayList, so the initial
        // allocation never exceeds 64 slots.
        int n = Math.min(buf.m_130242_(), MAX_ENTRIES);
        List<Entry> entries = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // The argument order matches the write order in encode: id, name, house name, colour,
            // saved-state flag, active flag, last-played time, ledger.
            entries.add(new Entry(buf.m_130136_(64), buf.m_130136_(256), buf.m_130136_(256),
                    buf.readInt(), buf.readBoolean(), buf.readBoolean(), buf.m_130258_(),
                    buf.m_130136_(200)));
        }
        // These four fields follow the entries, so they are read only after the whole entry block
        // has been consumed.
        boolean held = buf.readBoolean();
        boolean unreachable = buf.readBoolean();
        String applyUrl = buf.m_130136_(512);
        String birthUrl = buf.m_130136_(512);
        return new S2CRosterPacket(open, status, site, cooldown, bypass, now, offRoster, entries,
                held, unreachable, applyUrl, birthUrl);
    }

    public static void handle(S2CRosterPacket packet, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.onRoster(packet));
        ctx.get().setPacketHandled(true);
    }
}

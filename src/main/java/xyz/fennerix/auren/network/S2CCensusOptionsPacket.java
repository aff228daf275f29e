/*
 * Packs the census's full set of choices for the client: races, towns, and living and pending
 * souls as lists of small records, then the cap, the full flag, the colour palette and a site
 * string. encode writes each list cut to at most MAX_LIST entries, and decode reads everything
 * back in exactly the same order with the same per-field limits, so a new field must go into both
 * methods at the same place. failed builds an answer that carries only a status and a site, and
 * handle hands the packet to ClientPacketHandlers.onCensusOptions.
 */
package xyz.fennerix.auren.network;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import xyz.fennerix.auren.client.ClientPacketHandlers;

/**
 * The census's options: the races, the towns, the living and pending souls,
 * the cap and whether it is reached, and the colour palette.
 */
public final class S2CCensusOptionsPacket {

    public enum Status { OK, NOT_LINKED, UNREACHABLE, NOT_CONFIGURED, RATE_LIMITED }

    public record Race(String key, String name, String gloss, String note, String traits) {}
    public record Town(String name, String region, boolean forsaken, String note) {}
    public record Soul(String name, String house) {}

    /**
     * Cap on every list sent, applied only in encode; a list of 100 towns goes out as its first
     * 64.
     */
    private static final int MAX_LIST = 64;

    public final Status status;
    public final List<Race> races;
    public final List<Town> towns;
    public final List<Soul> living;
    public final List<Soul> pending;
    public final int cap;
    public final boolean full;
    public final List<String> colours;
    public final String site;

    public S2CCensusOptionsPacket(Status status, List<Race> races, List<Town> towns, List<Soul> living,
                                  List<Soul> pending, int cap, boolean full, List<String> colours, String site) {
        this.status = status;
        this.races = races;
        this.towns = towns;
        this.living = living;
        this.pending = pending;
        this.cap = cap;
        this.full = full;
        this.colours = colours;
        this.site = site;
    }

    /**
     * Used when the census gave no answer: every list is empty, cap is 0 and full is false, so
     * only the status and site carry meaning.
     */
    public static S2CCensusOptionsPacket failed(Status status, String site) {
        return new S2CCensusOptionsPacket(status, List.of(), List.of(), List.of(), List.of(), 0, false,
                List.of(), site);
    }

    public static void encode(S2CCensusOptionsPacket p, FriendlyByteBuf buf) {
        buf.m_130068_(p.status);
        // subList gives a view of the first min(64, size) elements without copying; an empty list
        // gives subList(0, 0) and writes no entries.
        buf.m_236828_(p.races.subList(0, Math.min(MAX_LIST, p.races.size())), (b, r) -> {
            b.m_130072_(r.key(), 64);
            b.m_130072_(r.name(), 256);
            b.m_130072_(r.gloss(), 256);
            b.m_130072_(r.note(), 2048);
            b.m_130072_(r.traits(), 2048);
        });
        buf.m_236828_(p.towns.subList(0, Math.min(MAX_LIST, p.towns.size())), (b, t) -> {
            b.m_130072_(t.name(), 256);
            b.m_130072_(t.region(), 64);
            b.writeBoolean(t.forsaken());
            b.m_130072_(t.note(), 2048);
        });
        // The living list comes first and the pending list second, and decode reads them in the
        // same order, so swapping them on one side alone would mix the two up.
        writeSouls(buf, p.living);
        writeSouls(buf, p.pending);
        buf.m_130130_(p.cap);
        buf.writeBoolean(p.full);
        // Each colour string is limited to 16, matching the read in decode.
        buf.m_236828_(p.colours.subList(0, Math.min(MAX_LIST, p.colours.size())), (b, c) -> b.m_130072_(c, 16));
        // site is the last field written, so it is read last; the limit 253 is the same on both
        // sides.
        buf.m_130072_(p.site, 253);
    }

    public static S2CCensusOptionsPacket decode(FriendlyByteBuf buf) {
        Status status = buf.m_130066_(Status.class);
        List<Race> races = buf.m_236845_(b -> new Race(b.m_130136_(64), b.m_130136_(256),
                b.m_130136_(256), b.m_130136_(2048), b.m_130136_(2048)));
        List<Town> towns = buf.m_236845_(b -> new Town(b.m_130136_(256), b.m_130136_(64),
                b.readBoolean(), b.m_130136_(2048)));
        List<Soul> living = readSouls(buf);
        List<Soul> pending = readSouls(buf);
        int cap = buf.m_130242_();
        boolean full = buf.readBoolean();
        List<String> colours = buf.m_236845_(b -> b.m_130136_(16));
        String site = buf.m_130136_(253);
        return new S2CCensusOptionsPacket(status, races, towns, living, pending, cap, full, colours, site);
    }

    /**
     * Shared by the living and pending lists, so both get the same 64-entry cut and the same name
     * and house limits of 400 and 240.
     */
    private static void writeSouls(FriendlyByteBuf buf, List<Soul> souls) {
        buf.m_236828_(souls.subList(0, Math.min(MAX_LIST, souls.size())), (b, s) -> {
            b.m_130072_(s.name(), 400);
            b.m_130072_(s.house(), 240);
        });
    }

    private static List<Soul> readSouls(FriendlyByteBuf buf) {
        return buf.m_236845_(b -> new Soul(b.m_130136_(400), b.m_130136_(240)));
    }

    public static void handle(S2CCensusOptionsPacket packet, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.onCensusOptions(packet));
        ctx.get().setPacketHandled(true);
    }
}

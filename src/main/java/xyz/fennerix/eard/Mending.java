/*
 * Tracks mend sites, each opened when a player breaks the auren:siphon block and each lasting a
 * configured number of days. onBreak stores a new site in saved data, raises the mending score,
 * then calls refresh. refresh drops expired sites and copies the rest into the live array that
 * near() scans. near() sees only what the last refresh copied, so a site stops counting only once
 * refresh runs after its end time.
 */
package xyz.fennerix.eard;

import java.util.Iterator;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.auren.api.AurenApi;

/** Mend sites: a player who breaks a siphon pump opens a site that lasts a configured number of days.
 *
 *  The live sites are cached in a volatile array so near() can be asked often without touching
 *  the saved data. */
public final class Mending {
    private Mending() {}

    /** Snapshot of live sites; replaced wholesale so readers never lock. */
    private static volatile EardData.MendSite[] live = new EardData.MendSite[0];

    /**
     * A site expires once the current time in epoch seconds reaches untilEpochSecond, because the
     * comparison is <=.
     */
    static void refresh(MinecraftServer server) {
        var data = EardData.get(server);
        long now = System.currentTimeMillis() / 1000;
        boolean changed = false;
        Iterator<EardData.MendSite> it = data.mends.iterator();
        while (it.hasNext()) {
            if (it.next().untilEpochSecond <= now) { it.remove(); changed = true; }
        }
        // m_77762_ is called only when at least one site was removed.
        if (changed) data.m_77762_();
        // The array is rebuilt on every call, even when nothing expired, and swapped in as a
        // single reference.
        live = data.mends.toArray(new EardData.MendSite[0]);
    }

    /** Is a live mend site within the configured radius of this point? */
    static boolean near(MinecraftServer server, double x, double z) {
        if (!EardConfig.MENDING.get()) return false;
        double r = EardConfig.MEND_RADIUS.get();
        // Distance is compared squared on x and z only, with no square root; with r 16, a site at
        // (10, 10) against a point at (0, 0) gives 200 <= 256, so it counts.
        for (EardData.MendSite m : live) {
            double dx = m.pos.m_123341_() - x, dz = m.pos.m_123343_() - z;
            if (dx * dx + dz * dz <= r * r) return true;
        }
        return false;
    }

    /** Breaking a siphon pump by hand opens a mend site. */
    public static void onBreak(BlockEvent.BreakEvent e) {
        if (!EardConfig.MENDING.get()) return;
        if (e.isCanceled()) return;
        // Breaks by anything other than a server player are ignored.
        if (!(e.getPlayer() instanceof ServerPlayer p)) return;
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(e.getState().m_60734_());
        if (id == null || !id.toString().equals("auren:siphon")) return;
        var pos = e.getPos();
        // The line is looked up at the block's centre; a null result is stored as an empty string.
        String line = AurenApi.lineAt(p.m_284548_(), pos.m_123341_() + 0.5, pos.m_123343_() + 0.5);
        var data = EardData.get(p.f_8924_);
        EardData.MendSite m = new EardData.MendSite();
        m.pos = pos.m_7949_();
        m.line = line == null ? "" : line;
        // The end time is now plus days times 86400, so 3 days adds 259200 seconds; the cast to
        // long keeps a large day count from overflowing int.
        m.untilEpochSecond = System.currentTimeMillis() / 1000 + (long) EardConfig.MEND_DAYS.get() * 86400;
        data.mends.add(m);
        data.mendingScore++;
        data.m_77762_();
        // Calling refresh here lets near() see the new site at once and also prunes sites that
        // have expired.
        refresh(p.f_8924_);
        // Report the broken pump as a deed.
        AurenApi.tell(p, "/api/mc/deed",
                Map.of("kind", "pump_broken", "key", (m.line.isEmpty() ? "no line" : m.line) + "@" + pos.m_123344_()));
        AurenEard.LOG.info("Auren Eard: a pump-works was broken at {} on {}; the mending score is {}",
                pos.m_123344_(), m.line.isEmpty() ? "no line" : m.line, data.mendingScore);
    }

    /**
     * Reads the stored score directly, with no config check.
     */
    public static int score(MinecraftServer server) { return EardData.get(server).mendingScore; }
}

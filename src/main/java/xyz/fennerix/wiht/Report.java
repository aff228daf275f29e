/*
 * Builds a report map from the caller's fields plus fixed ones and posts it to the wiht endpoint
 * through AurenHttp, then logs it. send() attaches a player's identity and world() does not.
 */
package xyz.fennerix.wiht;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.net.AurenHttp;

/** Posts wiht events to the Auren web API. */
public final class Report {

    private Report() {}

    public static void send(ServerPlayer p, String kind, Map<String, Object> more) {
        // The caller's map is copied, so it is not changed. The keys added next overwrite any
        // same-named keys in it, and the map keeps its insertion order.
        Map<String, Object> b = new LinkedHashMap<>(more);
        b.put("kind", kind);
        b.put("mc_uuid", p.m_20148_().toString());
        b.put("character_id", AurenApi.characterId(p));
        AurenHttp.post("/api/mc/wiht", b);
        AurenWiht.LOG.info("auren-wiht: {} for {}", kind, p.m_36316_().getName());
    }

    /** The same report with no player attached. */
    public static void world(String kind, Map<String, Object> more) {
        Map<String, Object> b = new LinkedHashMap<>(more);
        b.put("kind", kind);
        AurenHttp.post("/api/mc/wiht", b);
        AurenWiht.LOG.info("auren-wiht: {}", kind);
    }
}

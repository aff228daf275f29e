/*
 * Lets players take part in island law by standing inside a saved Thing ring. islandOfRing finds
 * which island's ring a player is in, and read, vote and swear check it before sending a request
 * through Law.call. Their replies are handled through AurenServer.onServerThread, which then
 * messages players. build creates a ring and saves its anchor. tick uses the shared counter to
 * send each island's villager and citizen count every 12000 calls.
 */
package xyz.fennerix.dom;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.ModList;

import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.net.ApiResult;
import xyz.fennerix.year.Household;

/**
 * The Thing — each island's Thing ring is a saved anchor: within RING_RADIUS
 * of it a law case can be read aloud or voted on, and oaths can be sworn.
 */
public final class Thing {

    /**
     * Goes up only on calls of tick made while the THING feature is on; a census runs each time it
     * reaches a multiple of 12000.
     */
    private static int tick;

    private Thing() {}

    /** The island whose Thing this player stands in. */
    static String islandOfRing(ServerPlayer p) {
        // Thing anchors are saved as bare positions in the overworld, so no other level is in a ring.
        if (p.m_284548_() != p.f_8924_.m_129783_()) return null;
        int r = DomConfig.RING_RADIUS.get();
        for (var e : Places.THINGS.entrySet()) {
            // The distance is compared with r squared, so with a radius of 10 any anchor within
            // 100 counts. If rings overlap, the first entry in the map's order wins; null means
            // the player is in no ring.
            if (e.getValue().m_123331_(p.m_20183_()) <= (double) r * r) return e.getKey();
        }
        return null;
    }

    /** Staff builds a Thing ring here and records it for the island. */
    static int build(ServerPlayer staff, String island) {
        ServerLevel level = staff.m_284548_();
        // The ring is built two blocks inside RING_RADIUS so that it lies wholly within the zone
        // islandOfRing accepts; the count Holm.ring returns is shown in the confirmation.
        int n = Holm.ring(level, staff.m_20183_(), DomConfig.RING_RADIUS.get() - 2);
        // The staff member's own position becomes the island's anchor.
        Places.saveThing(island, staff.m_20183_());
        staff.m_213846_(Component.m_237110_("auren_dom.thing.built", island, n));
        return 1;
    }

    // ------ read aloud -----------------------------------------------------------

    static int read(ServerPlayer speaker, long caseId) {
        // The reader's island is fixed now, so that only listeners in that same ring hear the case
        // later.
        String island = islandOfRing(speaker);
        if (island == null) {
            speaker.m_213846_(Component.m_237115_("auren_dom.thing.not_in_ring"));
            return 0;
        }
        Law.call("case", Map.of("case_id", caseId))
                .thenAccept(r -> AurenServer.onServerThread(speaker.f_8924_, () -> {
                    // A refused call and a body with no "text" field both get the same no_case
                    // reply.
                    if (!(r instanceof ApiResult.Ok<JsonObject> ok) || !ok.body().has("text")) {
                        speaker.m_213846_(Component.m_237110_("auren_dom.thing.no_case", caseId));
                        return;
                    }
                    JsonObject c = ok.body();
                    // Underscores in the kind become spaces, so "blood_feud" reads as "blood
                    // feud".
                    Component line = Component.m_237110_("auren_dom.thing.reads", caseId,
                            c.get("kind").getAsString().replace('_', ' '),
                            c.get("text").getAsString()).m_130940_(ChatFormatting.GOLD);
                    // Listeners are picked when the reply arrives, so a player who has left the
                    // ring by then misses the reading.
                    for (ServerPlayer p : speaker.f_8924_.m_6846_().m_11314_()) {
                        if (island.equals(islandOfRing(p))) p.m_213846_(line);
                    }
                }));
        // Returns 1 before the law service answers; the outcome is reported only through the later
        // message.
        return 1;
    }

    // ------ vote from the ring ---------------------------------------------------

    static int vote(ServerPlayer p, long caseId, String vote) {
        // Any island's ring is accepted here, and the island is not added to the request.
        if (islandOfRing(p) == null) {
            p.m_213846_(Component.m_237115_("auren_dom.thing.not_in_ring"));
            return 0;
        }
        var b = Law.who(p);
        b.put("case_id", caseId);
        b.put("vote", vote);
        Law.call("vote", b).thenAccept(r -> AurenServer.onServerThread(p.f_8924_, () ->
                p.m_213846_(r instanceof ApiResult.Ok
                        ? Component.m_237110_("auren_dom.thing.voted", vote, caseId)
                        .m_130940_(ChatFormatting.DARK_GREEN)
                        : Component.m_237115_("auren_dom.thing.vote_refused")
                        .m_130940_(ChatFormatting.GRAY))));
        return 1;
    }

    // ------ freemen: census of villagers and citizens ----------------------------

    /** Every 12000 ticks, report each island's count of villagers and citizens to the law service. */
    public static void tick(MinecraftServer server) {
        // The config check comes before the increment, so the counter stays still while the
        // feature is off.
        if (!DomConfig.on(DomConfig.THING) || ++tick % 12000 != 0) return;
        ServerLevel level = server.m_129783_();
        for (Places.Island isl : Places.ISLANDS) {
            int n = 0;
            for (Places.Circle c : isl.circles()) {
                // The box covers the level's full height over the circle's square; the has test
                // then drops the entities in the corners outside the circle.
                AABB box = new AABB(c.x() - c.r(), level.m_141937_(), c.z() - c.r(),
                        c.x() + c.r(), level.m_151558_(), c.z() + c.r());
                List<AbstractVillager> folk = new ArrayList<>(level.m_6443_(
                        AbstractVillager.class, box,
                        v -> c.has(v.m_20185_(), v.m_20189_())));
                n += folk.size();
                // Citizens are any entity whose type description id contains "citizen", within the
                // same circle.
                n += level.m_6249_((Entity) null, box, e ->
                        e.m_6095_().m_20675_().contains("citizen")
                                && c.has(e.m_20185_(), e.m_20189_())).size();
            }
            // The reply is ignored, so a failed report is simply skipped until the next census.
            Law.call("freemen", Map.of("island", isl.name(), "count", n));
        }
    }

    // ------ oath-swearing --------------------------------------------------------

    /** Swear with the Oath Ring in hand, inside a Thing ring or near a fed hearth. */
    static int swear(ServerPlayer p, String words) {
        if (!DomConfig.on(DomConfig.OATHS)) return 0;
        if (!p.m_21205_().m_150930_(AurenDom.OATH_RING.get())) {
            p.m_213846_(Component.m_237115_("auren_dom.oath.no_ring"));
            return 0;
        }
        // A Thing ring takes precedence over a hearth when both apply.
        String place = islandOfRing(p) != null ? "thing"
                : nearFedHearth(p) ? "hearth" : null;
        if (place == null) {
            p.m_213846_(Component.m_237115_("auren_dom.oath.where"));
            return 0;
        }
        // Nearby players with a character are the witnesses
        List<String> witnesses = new ArrayList<>();
        // Witnesses are other players in the same level within 8 blocks who have a character;
        // their display names are sent.
        for (ServerPlayer o : p.m_284548_().m_6907_()) {
            if (o != p && o.m_20270_(p) <= 8f
                    && AurenApi.characterId(o) != null)
                witnesses.add(o.m_5446_().getString());
        }
        var b = Law.who(p);
        b.put("words", words);
        b.put("place", place);
        b.put("witnesses", witnesses);
        Law.call("oath", b).thenAccept(r -> AurenServer.onServerThread(p.f_8924_, () -> {
            if (r instanceof ApiResult.Ok) {
                Component line = Component.m_237110_("auren_dom.oath.sworn",
                        p.m_5446_(), words).m_130940_(ChatFormatting.GOLD);
                // The 16-block radius includes the swearer, since their distance to themselves is
                // zero.
                for (ServerPlayer m : p.m_284548_().m_6907_()) {
                    if (m.m_20270_(p) <= 16f) m.m_213846_(line);
                }
            }
        }));
        return 1;
    }

    /** A fed household hearth within a few blocks of the player. */
    static boolean nearFedHearth(ServerPlayer p) {
        // Without the auren_year mod loaded, no hearth can count, and Household is never touched.
        if (!ModList.get().isLoaded("auren_year")) return false;
        ServerLevel level = p.m_284548_();
        // Scans a 13 by 5 by 13 box around the player, which is 845 positions, and stops at the
        // first fed hearth.
        for (BlockPos b : BlockPos.m_121940_(
                p.m_20183_().m_7918_(-6, -2, -6), p.m_20183_().m_7918_(6, 2, 6))) {
            if (Household.isHearth(level.m_8055_(b))
                    && Household.fed(level, b)) return true;
        }
        return false;
    }
}

/*
 * Crown law in the game. Every call to the site's law service goes through call (one route,
 * /api/mc/law, with an "action" field). STATE holds each online player's standing as the site
 * last told it (wanted, bounty, held, a stocks or exile sentence, writs), fetched at login and
 * refreshed each minute. Blows and killings between players are recorded as crimes, once per pair
 * per cooldown, with the players in witness range; on the Holm the duel and war rules of Holm
 * decide first. Fetters bind a wanted character who is downed or yields and pay the bounty;
 * sentences hold a player at the island's stocks and turn an exile back at its shore. A held
 * player cannot fight, use, break or place. PvP itself is never blocked.
 */
package xyz.fennerix.dom;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.fml.ModList;

import org.jetbrains.annotations.Nullable;

import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.net.ApiResult;
import xyz.fennerix.auren.net.AurenHttp;
import xyz.fennerix.wund.WundApi;
import xyz.fennerix.year.YearData;

/** Crimes, fetters and sentences, and the one door to the site's law service. */
public final class Law {
    private Law() {}

    /** Each online player's standing as the site last answered it. */
    static final Map<UUID, JsonObject> STATE = new ConcurrentHashMap<>();
    /** "attacker|victim" (or "player|claim|what") -> millis of the last record, for the cooldown. */
    private static final Map<String, Long> LAST = new HashMap<>();
    private static int tick;

    // ── the site ─────────────────────────────────────────────────────────────────────────

    /** One law action posted to the site; the reply's body is the action's answer. */
    static CompletableFuture<ApiResult<JsonObject>> call(String action, Map<String, ?> body) {
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("action", action);
        b.putAll(body);
        return AurenHttp.post("/api/mc/law", b);
    }

    /** A fresh, mutable body naming the player and their character. */
    static Map<String, Object> who(ServerPlayer p) {
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("mc_uuid", p.m_20148_().toString());
        b.put("character_id", AurenApi.characterId(p));
        b.put("name", p.m_36316_().getName());
        return b;
    }

    /** Where the player stands: dimension, block and island (when on one). */
    static Map<String, Object> place(ServerPlayer p) {
        Map<String, Object> at = new LinkedHashMap<>();
        BlockPos b = p.m_20183_();
        at.put("dim", p.m_9236_().m_46472_().m_135782_().toString());
        at.put("x", b.m_123341_());
        at.put("y", b.m_123342_());
        at.put("z", b.m_123343_());
        Places.Island i = p.m_9236_() == p.f_8924_.m_129783_() ? Places.islandAt(p.m_20185_(), p.m_20189_()) : null;
        if (i != null) at.put("island", i.name());
        return at;
    }

    /** Asks the site for the player's standing and keeps it in STATE (a player with no character has none). */
    static CompletableFuture<Void> refresh(ServerPlayer p) {
        if (AurenApi.characterId(p) == null) return CompletableFuture.completedFuture(null);
        return call("state", who(p)).thenAccept(r -> AurenServer.onServerThread(p.f_8924_, () -> {
            if (r instanceof ApiResult.Ok<JsonObject> ok && ok.body() != null) STATE.put(p.m_20148_(), ok.body());
        }));
    }

    // ── crimes ───────────────────────────────────────────────────────────────────────────

    /** Records a crime by p (against victim, if any) at a place, with the witnesses in range. */
    static void record(ServerPlayer p, @Nullable ServerPlayer victim, String crime, Map<String, Object> place) {
        if (AurenApi.characterId(p) == null) return; // nobody to charge
        Map<String, Object> b = who(p);
        b.put("crime", crime);
        if (victim != null) b.put("victim_id", AurenApi.characterId(victim));
        b.put("place", place);
        List<String> witnesses = new ArrayList<>();
        int range = DomConfig.WITNESS_RANGE.get();
        for (ServerPlayer o : p.m_284548_().m_6907_()) {
            if (o != p && o != victim && o.m_20270_(p) <= range && AurenApi.characterId(o) != null)
                witnesses.add(o.m_5446_().getString());
        }
        b.put("witnesses", witnesses);
        call("crime", b).thenAccept(r -> AurenServer.onServerThread(p.f_8924_, () -> {
            if (!(r instanceof ApiResult.Ok)) return;
            STATE.computeIfAbsent(p.m_20148_(), k -> new JsonObject()).addProperty("wanted", true);
            p.m_213846_(Component.m_237110_("auren_dom.law.recorded", crime.replace('_', ' '))
                    .m_130940_(ChatFormatting.RED));
        }));
    }

    /** True once per key in the cooldown; the first call for a key opens it. */
    private static boolean due(String key) {
        long now = System.currentTimeMillis();
        Long last = LAST.get(key);
        if (last != null && now - last < DomConfig.CRIME_COOLDOWN_SECONDS.get() * 1000L) return false;
        LAST.put(key, now);
        return true;
    }

    /** The Holm's own rules for a blow: true when they settle it (lawful, first blood or breach). */
    private static boolean holmSettles(ServerPlayer attacker, ServerPlayer victim, boolean hurt) {
        if (!DomConfig.on(DomConfig.HOLM)) return false;
        String dim = victim.m_9236_().m_46472_().m_135782_().toString();
        if (Holm.inDuel(attacker, victim)) {
            if (hurt) Holm.firstBlood(attacker, victim);
            return true;
        }
        if (Places.onIslet(dim, victim.m_20185_(), victim.m_20189_())) {
            if (hurt) Holm.breach(attacker, victim);
            return hurt;
        }
        return Places.onHolm(dim, victim.m_20185_(), victim.m_20189_()) && Holm.lawful(attacker, victim);
    }

    public static void onHurt(LivingHurtEvent e) {
        if (!DomConfig.on(DomConfig.CRIMES) || !(e.getEntity() instanceof ServerPlayer victim)
                || !(e.getSource().m_7639_() instanceof ServerPlayer attacker) || attacker == victim) return;
        if (holmSettles(attacker, victim, true)) return;
        if (due(attacker.m_20148_() + "|" + victim.m_20148_())) record(attacker, victim, "assault", place(attacker));
    }

    /** Sees only deaths no one cancelled (a wound that downs instead of killing is no killing). */
    public static void onDeath(LivingDeathEvent e) {
        if (e.isCanceled() || !DomConfig.on(DomConfig.CRIMES) || !(e.getEntity() instanceof ServerPlayer victim)
                || !(e.getSource().m_7639_() instanceof ServerPlayer killer) || killer == victim) return;
        if (holmSettles(killer, victim, false)) return;
        record(killer, victim, "killing", place(killer));
    }

    /** auren-year's claim events: trespass and taking inside another household's claim. */
    static void claimEvent(ServerPlayer p, YearData.Claim claim, String what, BlockPos hearth) {
        if (!DomConfig.on(DomConfig.CRIMES) || !due(p.m_20148_() + "|" + claim.id + "|" + what)) return;
        Map<String, Object> at = place(p);
        at.put("household", claim.id);
        record(p, null, "took".equals(what) ? "taking" : what, at);
    }

    /** Tells the player whether they are wanted, and the bounty on them. */
    static int wanted(ServerPlayer p) {
        refresh(p).thenRun(() -> AurenServer.onServerThread(p.f_8924_, () -> {
            JsonObject s = STATE.get(p.m_20148_());
            if (s == null) {
                p.m_213846_(Component.m_237115_("auren_dom.law.no_answer").m_130940_(ChatFormatting.GRAY));
            } else if (flag(s, "wanted")) {
                long bounty = s.has("bounty") ? s.get("bounty").getAsLong() : 0L;
                p.m_213846_(Component.m_237110_("auren_dom.law.wanted", bounty).m_130940_(ChatFormatting.RED));
            } else {
                p.m_213846_(Component.m_237115_("auren_dom.law.not_wanted").m_130940_(ChatFormatting.GRAY));
            }
        }));
        return 1;
    }

    private static boolean flag(@Nullable JsonObject s, String key) {
        return s != null && s.has(key) && !s.get(key).isJsonNull() && s.get(key).getAsBoolean();
    }

    private static @Nullable String text(@Nullable JsonObject s, String key) {
        return s != null && s.has(key) && !s.get(key).isJsonNull() ? s.get(key).getAsString() : null;
    }

    // ── fetters ──────────────────────────────────────────────────────────────────────────

    /** Fetters in hand on a wanted character who is downed or yields (sneaks): bound, bounty paid. */
    public static void onInteract(PlayerInteractEvent.EntityInteract e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !(e.getTarget() instanceof ServerPlayer t)) return;
        if (held(p)) { e.setCanceled(true); return; }
        var hand = p.m_21120_(e.getHand());
        if (!DomConfig.on(DomConfig.FETTERS) || !hand.m_150930_(AurenDom.FETTERS.get())) return;
        e.setCanceled(true);
        boolean down = ModList.get().isLoaded("auren_wund") && WundApi.downed(t.m_20148_());
        if (!flag(STATE.get(t.m_20148_()), "wanted") || !(down || t.m_6144_()) || flag(STATE.get(t.m_20148_()), "held")) {
            p.m_213846_(Component.m_237110_("auren_dom.fetters.refused", t.m_5446_()).m_130940_(ChatFormatting.GRAY));
            return;
        }
        Map<String, Object> b = who(p);
        b.put("target_uuid", t.m_20148_().toString());
        b.put("target_id", AurenApi.characterId(t));
        call("fetter", b).thenAccept(r -> AurenServer.onServerThread(p.f_8924_, () -> {
            if (!(r instanceof ApiResult.Ok<JsonObject> ok)) {
                p.m_213846_(Component.m_237110_("auren_dom.fetters.refused", t.m_5446_()).m_130940_(ChatFormatting.GRAY));
                return;
            }
            if (!p.m_150110_().f_35937_) p.m_21120_(e.getHand()).m_41774_(1);
            STATE.computeIfAbsent(t.m_20148_(), k -> new JsonObject()).addProperty("held", true);
            long pence = ok.body() != null && ok.body().has("pence") ? ok.body().get("pence").getAsLong() : 0L;
            p.m_213846_(Component.m_237110_("auren_dom.fetters.paid", t.m_5446_(), pence).m_130940_(ChatFormatting.GOLD));
            t.m_213846_(Component.m_237110_("auren_dom.fetters.bound", p.m_5446_()).m_130940_(ChatFormatting.DARK_RED));
        }));
    }

    // ── sentences and the held ───────────────────────────────────────────────────────────

    /** Fettered (awaiting the Thing) or in the stocks. */
    static boolean held(ServerPlayer p) {
        JsonObject s = STATE.get(p.m_20148_());
        return (DomConfig.on(DomConfig.FETTERS) && flag(s, "held"))
                || (DomConfig.on(DomConfig.SENTENCES) && text(s, "stocks") != null);
    }

    static @Nullable Places.Island island(@Nullable String name) {
        if (name == null) return null;
        for (Places.Island i : Places.ISLANDS) if (i.name().equalsIgnoreCase(name)) return i;
        return null;
    }

    /** Standings refreshed each minute; every second, the stocks hold and the exiled are turned back. */
    public static void onServerTick(MinecraftServer server) {
        tick++;
        if (tick % 1200 == 0 && (DomConfig.on(DomConfig.CRIMES) || DomConfig.on(DomConfig.FETTERS)
                || DomConfig.on(DomConfig.SENTENCES) || DomConfig.on(DomConfig.WRITS))) {
            for (ServerPlayer p : server.m_6846_().m_11314_()) refresh(p);
        }
        if (tick % 20 != 0 || !DomConfig.on(DomConfig.SENTENCES)) return;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            JsonObject s = STATE.get(p.m_20148_());
            Places.Island stocks = island(text(s, "stocks"));
            if (stocks != null && stocks.stocks() != null) {
                BlockPos at = stocks.stocks();
                if (p.m_9236_() != server.m_129783_()
                        || p.m_20183_().m_123331_(at) > 2) {
                    p.m_8999_(server.m_129783_(), at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5,
                            p.m_146908_(), 0f);
                    p.m_213846_(Component.m_237115_("auren_dom.law.stocks").m_130940_(ChatFormatting.DARK_RED));
                }
                continue;
            }
            Places.Island exile = island(text(s, "exile"));
            if (exile != null && exile.exileLanding() != null && p.m_9236_() == server.m_129783_()
                    && Places.islandAt(p.m_20185_(), p.m_20189_()) == exile) {
                BlockPos at = exile.exileLanding();
                p.m_8999_(server.m_129783_(), at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5,
                        p.m_146908_(), 0f);
                p.m_213846_(Component.m_237110_("auren_dom.law.exiled", exile.name()).m_130940_(ChatFormatting.DARK_RED));
            }
        }
    }

    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) refresh(p);
    }

    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        STATE.remove(e.getEntity().m_20148_());
    }

    public static void onAttack(AttackEntityEvent e) {
        if (e.getEntity() instanceof ServerPlayer p && held(p)) e.setCanceled(true);
    }

    public static void onUseItem(PlayerInteractEvent.RightClickItem e) {
        if (e.getEntity() instanceof ServerPlayer p && held(p)) e.setCanceled(true);
    }

    public static void onUseBlock(PlayerInteractEvent.RightClickBlock e) {
        if (e.getEntity() instanceof ServerPlayer p && held(p)) e.setCanceled(true);
    }

    public static void onBreak(BlockEvent.BreakEvent e) {
        if (e.getPlayer() instanceof ServerPlayer p && held(p)) e.setCanceled(true);
    }

    public static void onPlace(BlockEvent.EntityPlaceEvent e) {
        if (e.getEntity() instanceof ServerPlayer p && held(p)) e.setCanceled(true);
    }
}

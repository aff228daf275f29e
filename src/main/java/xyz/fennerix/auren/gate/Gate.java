/*
 * Holds each joining player frozen until the register answers a login check, then lets them in,
 * starts a link wait, or disconnects them with a reason. onLogin records a Hold and sends the
 * request, and answer applies the reply on the server thread. onServerTick re-pins held players
 * every tick, decides expired holds and drives the periodic rechecks. HELD, LINKING and
 * MUTED_UNTIL are concurrent maps shared by these paths and read by the handlers that cancel chat,
 * commands, interaction, attacks and block breaking. The cache loaded at server start supplies the
 * fallback verdict when the register stays silent.
 */
package xyz.fennerix.auren.gate;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.net.ApiResult;
import xyz.fennerix.auren.net.AurenHttp;

/**
 * The gate, player side. From joining until the site answers, a player is
 * held in place and cannot move, break, interact, attack, chat or run
 * commands; the site decides, the mod obeys. A player whose account is not
 * linked gets a code and five minutes to link it; those already let in are
 * rechecked for bars, suspensions and mutes.
 */
public final class Gate {

    private Gate() {}

    /** The colour of bars, mutes and the linking prompt. */
    public static final int OXBLOOD = 0x6E1F1C;

    /** A held player and how matters stand. */
    private record Hold(Vec3 pos, long deadlineMs, boolean cachedOk) {}

    /** Linking in progress: the code is out, the message sent, the clock running. */
    private record LinkWait(long deadlineMs, Component message) {}

    /**
     * An entry means a code was issued. When the deadline expires it refuses with the stored
     * message rather than consulting the cache, and a later "allowed" recheck releases the player.
     */
    private static final Map<UUID, LinkWait> LINKING = new ConcurrentHashMap<>();

    /**
     * Kept apart from tick so that polling every 100 ticks while someone links does not shift the
     * ban-recheck cadence.
     */
    private static int linkTick;

    /**
     * Presence here is all that isHeld and every cancelling handler test; entries leave on
     * release, refusal, logout or when the player can no longer be found.
     */
    private static final Map<UUID, Hold> HELD = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds until which chat is blocked; only entries set by setMuted live here.
     */
    private static final Map<UUID, Long> MUTED_UNTIL = new ConcurrentHashMap<>();

    // The memory of who will be vouched for without waiting: loaded from the
    // world once, when the server starts.
    @Nullable
    private static volatile GateCache cache;

    /**
     * Counts ticks only while bans are enabled and drives the periodic recheck.
     */
    private static int tick;

    public static void onServerStarting(ServerStartingEvent evt) {
        // Until this runs, cache is null and every lookup, stamp and forget is skipped.
        cache = GateCache.load(evt.getServer().m_129843_(LevelResource.f_78182_));
    }

    public static boolean isHeld(UUID id) {
        return HELD.containsKey(id);
    }

    /** Whether the player is muted; an expired mute is forgotten. */
    public static boolean muted(UUID id) {
        // No entry means not muted. An entry already in the past is removed on this read, so an
        // expired mute costs one lookup.
        Long until = MUTED_UNTIL.get(id);
        if (until == null) {
            return false;
        }
        if (until < System.currentTimeMillis()) {
            MUTED_UNTIL.remove(id);
            return false;
        }
        return true;
    }

    /** A player has arrived: held in place from that moment, until the register answers. */
    public static void onLogin(ServerPlayer player) {
        // With the gate off no hold is created, so none of the blocking handlers ever fire for
        // this player.
        if (!GateConfig.on()) {
            return;
        }
        var server = player.m_20194_();
        if (server == null) {
            return;
        }
        UUID id = player.m_20148_();

        // With the register unreachable, a credential proven recently enough
        // is honoured rather than turning the whole server away; the answer,
        // when it comes, overrules this one.
        GateCache c = cache;
        // A null cache gives cachedOk=false, so if the register stays silent only the operator
        // exemption can still let the player in.
        boolean cachedOk = c != null && c.recent(id, GateConfig.CACHE_HOURS.get());

        // With WAIT_SECONDS=30 the deadline is now+30000 ms. The effect applied next lasts
        // 30*20+40=640 ticks, so it outlasts the wait by two seconds.
        long deadline = System.currentTimeMillis() + (long) GateConfig.WAIT_SECONDS.get() * 1000L;
        // The login position recorded here is where the tick handler keeps putting the player
        // back.
        HELD.put(id, new Hold(player.m_20182_(), deadline, cachedOk));

        // The wait is spent under an effect, without particles, until the
        // register speaks.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19610_,
                GateConfig.WAIT_SECONDS.get() * 20 + 40, 0, false, false));

        String name = player.m_36316_().getName();
        String ip = player.m_9239_();
        // answer is queued onto the server thread because it reads and changes player state.
        AurenHttp.gate(id, name, ip).thenAccept(result ->
                AurenServer.onServerThread(server, () -> answer(server, id, result)));
    }

    /**
     * Only the maps are cleared; the tick loop would also drop a hold whose player is gone.
     */
    public static void onLogout(ServerPlayer player) {
        HELD.remove(player.m_20148_());
        LINKING.remove(player.m_20148_());
    }

    /** Acts on the register's answer to a login, or on its silence. */
    private static void answer(MinecraftServer server, UUID id, ApiResult<GateModels.Answer> r) {
        // A player gone by the time the answer arrives only loses the hold; nothing else changes.
        ServerPlayer p = server.m_6846_().m_11259_(id);
        Hold h = HELD.get(id);
        if (p == null) {
            HELD.remove(id);
            return;
        }

        if (r instanceof ApiResult.Ok<GateModels.Answer> ok) {
            GateModels.Answer a = ok.body();
            // A null state maps to the empty string and so reaches the default refusal.
            switch (a.state == null ? "" : a.state) {
                case "allowed" -> {
                    // Let in; the vouch is remembered for when the register
                    // cannot be reached.
                    release(p);
                    GateCache c = cache;
                    if (c != null) {
                        c.stamp(id);
                    }
                    setMuted(id, a.mutedUntil);
                }
                case "code" -> {
                    // A code arriving with no hold, or while a code is already out, is ignored, so
                    // the first code and its deadline stand.
                    if (h == null || LINKING.containsKey(id)) {
                        return;
                    }
                    // A fresh code and five minutes to use it.
                    String url = a.linkUrl != null ? a.linkUrl : GateConfig.LINK_URL.get();
                    Component msg = codeMessage(a.code, url);
                    // 300000 ms is five minutes. This replaces the hold's deadline, so the login
                    // wait no longer applies, while the pinned position is kept.
                    long deadline = System.currentTimeMillis() + 300_000L;
                    LINKING.put(id, new LinkWait(deadline, msg));
                    HELD.put(id, new Hold(h.pos, deadline, false));
                    // Held still, but the effect lifts so the code can be read.
                    p.m_21195_(MobEffects.f_19610_);
                    p.m_213846_(Component.m_237113_("You have 5 minutes to link your Minecraft account. "
                            + "Code: " + a.code + " — " + url)
                            .m_130948_(Style.f_131099_.m_131140_(ChatFormatting.GOLD)
                                    .m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, url))));
                    AurenMod.LOG.info("Auren gate: {} has five minutes to link their account", p.m_36316_().getName());
                }
                // A ban gives no end time.
                case "banned" -> barred(p, "You are barred from Auren.", a.reason, null);
                case "suspended" -> barred(p, "You are suspended from Auren.", a.reason, a.until);
                // The expiry time is shown trimmed to minutes; a missing one reads "a while".
                case "slow" -> refuse(p, plain(
                        "Too many codes this hour. Come back after " + clock(a.expiresAt) + "."));
                default -> refuse(p, plain(
                        "The register gave an answer this server does not understand. Try again later."));
            }
            return;
        }

        // The site gave no answer: the cached verdict decides.
        AurenMod.LOG.warn("Auren gate: no answer for {} ({}); the cache decides",
                p.m_36316_().getName(), describe(r));
        // Any non-Ok result lands here. A deadline of zero makes the next tick call
        // decideUnanswered with the cached verdict from login; with no hold left, nothing is done.
        if (h != null) {
            // Deadline now, so the next tick decides.
            HELD.put(id, new Hold(h.pos, 0, h.cachedOk));
        }
    }

    /**
     * The hold: every tick the player is put back where they logged in, dead
     * still, until the deadline arrives or the register answers.
     */
    public static void onServerTick(TickEvent.ServerTickEvent evt) {
        // Runs once per tick, at the end phase only.
        if (evt.phase != TickEvent.Phase.END) {
            return;
        }
        var server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }

        if (!HELD.isEmpty()) {
            long now = System.currentTimeMillis();
            // Iterates over a copy because release and refuse remove entries during the loop.
            for (Map.Entry<UUID, Hold> e : List.copyOf(HELD.entrySet())) {
                ServerPlayer p = server.m_6846_().m_11259_(e.getKey());
                if (p == null) {
                    HELD.remove(e.getKey());
                    continue;
                }
                Hold h = e.getValue();

                // A squared distance above 0.01, meaning more than 0.1 block, teleports the player
                // back; velocity is zeroed every tick regardless.
                if (p.m_20182_().m_82557_(h.pos) > 0.01) {
                    p.m_6021_(h.pos.f_82479_, h.pos.f_82480_, h.pos.f_82481_);
                }
                p.m_20256_(Vec3.f_82478_);

                // Reached by the login deadline, by the five-minute link deadline or by the zero
                // deadline set when the answer failed.
                if (now >= h.deadlineMs) {
                    // A linking player's clock runs out on their code, not on
                    // the hours of credit they brought with them.
                    LinkWait w = LINKING.get(e.getKey());
                    if (w != null) {
                        refuse(p, w.message);
                    } else {
                        decideUnanswered(server, p, h);
                    }
                }
            }
        }

        // While someone is linking, ask every 100 ticks whether the link has
        // gone through.
        if (!LINKING.isEmpty() && ++linkTick % 100 == 0) {
            // linkTick only advances while someone is linking, because the check on the map runs
            // first; one batch then covers everyone online.
            recheck(server);
        }

        // The register keeps watching those already let in: a bar arrives
        // while they play, not merely on the next join.
        if (GateConfig.bans() && ++tick % (GateConfig.RECHECK_SECONDS.get() * 20) == 0) {
            // With RECHECK_SECONDS=60 this fires every 1200 counted ticks; on a tick where both
            // counters hit, two batch requests are sent.
            recheck(server);
        }
    }

    /**
     * The site held its tongue long enough. On the cached verdict the player
     * goes in; failing that, an operator, if exemptOpsWhenDown is set; anyone
     * else is turned away.
     */
    private static void decideUnanswered(MinecraftServer server, ServerPlayer p, Hold h) {
        // The cached vouch is tried first, then the operator exemption, and anyone else is turned
        // away.
        if (h.cachedOk) {
            AurenMod.LOG.info("Auren gate: site unreachable; {} let in from the cache", p.m_36316_().getName());
            release(p);
            return;
        }
        if (GateConfig.EXEMPT_OPS_WHEN_DOWN.get()
                && server.m_129944_(p.m_36316_()) >= 4) {
            AurenMod.LOG.warn("Auren gate: site unreachable; operator {} let in (exemptOpsWhenDown)", p.m_36316_().getName());
            release(p);
            return;
        }
        refuse(p, plain("The register cannot be reached just now, and this account has not been "
                + "seen in the last " + GateConfig.CACHE_HOURS.get() + " hours. Try again shortly."));
    }

    /**
     * The linking entry is always dropped, but the effect is removed only if a hold was actually
     * present.
     */
    private static void release(ServerPlayer p) {
        LINKING.remove(p.m_20148_());
        if (HELD.remove(p.m_20148_()) != null) {
            p.m_21195_(MobEffects.f_19610_);
        }
    }

    // ---- re-checking the accounts already let in ------------------------------

    /**
     * Asks the register about everyone online and acts on bars, broken links,
     * finished links and mutes.
     */
    public static void recheck(MinecraftServer server) {
        // Everyone online is asked about, held players included.
        List<UUID> online = new ArrayList<>();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            online.add(p.m_20148_());
        }
        // With nobody online no request is made.
        if (online.isEmpty()) {
            return;
        }
        AurenHttp.gateBatch(online).thenAccept(r -> AurenServer.onServerThread(server, () -> {
            // A failed or empty batch changes nothing; existing mutes and holds stay as they were.
            if (!(r instanceof ApiResult.Ok<GateModels.Batch> ok) || ok.body().players == null) {
                return;
            }
            for (GateModels.Batch.Entry e : ok.body().players) {
                UUID id;
                try {
                    // Entries with an unreadable UUID are skipped rather than ending the loop.
                    id = UUID.fromString(e.mcUuid);
                } catch (IllegalArgumentException bad) {
                    continue;
                }
                ServerPlayer p = server.m_6846_().m_11259_(id);
                if (p == null) {
                    continue;
                }
                switch (e.state == null ? "" : e.state) {
                    case "banned" -> barred(p, "You have been barred from Auren.", e.reason, null);
                    case "suspended" -> barred(p, "You have been suspended from Auren.", e.reason, e.until);
                    case "unlinked" -> {
                        // An unlinked state is expected while a code is out or the login answer is
                        // pending, so only players neither linking nor held are disconnected.
                        if (!LINKING.containsKey(id) && !HELD.containsKey(id)) {
                            refuse(p, plain("This Minecraft account is no longer bound to anyone on the site. Join again for a code."));
                        }
                    }
                    case "allowed" -> {
                        // The link has gone through: release them now, not at
                        // the next login.
                        if (LINKING.containsKey(id)) {
                            // Releasing clears both the hold and the linking entry, so the welcome
                            // line is sent only once.
                            release(p);
                            GateCache c = cache;
                            if (c != null) {
                                c.stamp(id);
                            }
                            p.m_213846_(Component.m_237113_("Account linked. Welcome to Auren!"));
                        }
                        setMuted(id, e.mutedUntil);
                    }
                    // Every other state, null included, only refreshes the mute.
                    default -> setMuted(id, e.mutedUntil);
                }
            }
        }));
    }

    // ---- the muzzle ----------------------------------------------------------

    private static void setMuted(UUID id, @Nullable String until) {
        // A null or blank value clears any mute.
        if (until == null || until.isBlank()) {
            MUTED_UNTIL.remove(id);
            return;
        }
        // A space becomes T and a trailing +00 or +00:00 becomes Z. Any other offset or shape
        // fails to parse, and the catch then mutes the player for one hour from now.
        try {
            // A space between date and time and a "+00" or "+00:00" offset are
            // turned into the ISO-8601 form Instant reads.
            MUTED_UNTIL.put(id, Instant.parse(
                    until.replace(' ', 'T').replaceFirst("\\+00(:00)?$", "Z")).toEpochMilli());
        } catch (RuntimeException ex) {
            // Unreadable notice: silence errs toward safety, until the next pass.
            MUTED_UNTIL.put(id, System.currentTimeMillis() + 3600_000L);
        }
    }

    // ---- refusal -------------------------------------------------------------

    private static void barred(ServerPlayer p, String headline, @Nullable String reason, @Nullable String until) {
        // The cache entry is forgotten before disconnecting, so a later silence from the register
        // will not let this player in from the cache.
        GateCache c = cache;
        // A sentence is not outlived by a cached vouch.
        if (c != null) {
            c.forget(p.m_20148_());
        }
        // The headline comes first; a reason, an end time and the appeals line are appended after
        // it in that order, each separated by a blank line.
        var head = Component.m_237113_(headline).m_130938_(s -> s.m_178520_(OXBLOOD).m_131136_(true));
        if (reason != null && !reason.isBlank()) {
            head.m_7220_(Component.m_237113_("\n\n" + reason).m_130940_(ChatFormatting.WHITE));
        }
        if (until != null) {
            head.m_7220_(Component.m_237113_("\n\nUntil " + clock(until) + ".").m_130940_(ChatFormatting.GRAY));
        }
        head.m_7220_(Component.m_237113_("\n\nAppeals: message the owner on Discord.").m_130940_(ChatFormatting.GRAY));
        refuse(p, head);
    }

    /** Turn the player away and forget any hold or linking in progress. */
    private static void refuse(ServerPlayer p, Component why) {
        // Both maps are cleared before the disconnect, so the tick loop does not act on this
        // player again.
        LINKING.remove(p.m_20148_());
        HELD.remove(p.m_20148_());
        // The reason is shown on the disconnect screen.
        p.f_8906_.m_9942_(why);
    }

    // ---- the contract, afterwards --------------------------------------------

    /** Held players cannot chat; muted players are told so. */
    public static void onChat(ServerChatEvent evt) {
        // The hold check comes first and applies even when bans are off; a held player is silenced
        // without any message.
        UUID id = evt.getPlayer().m_20148_();
        if (isHeld(id)) {
            evt.setCanceled(true);
            return;
        }
        // Mutes only take effect while bans are enabled.
        if (GateConfig.bans() && muted(id)) {
            evt.setCanceled(true);
            evt.getPlayer().m_213846_(
                    Component.m_237113_("You are muted.").m_130938_(s -> s.m_178520_(OXBLOOD)));
        }
    }

    public static void onCommand(CommandEvent evt) {
        // Console and other non-player sources are never cancelled.
        CommandSourceStack src = evt.getParseResults().getContext().getSource();
        if (src.m_81373_() instanceof ServerPlayer p && isHeld(p.m_20148_())) {
            evt.setCanceled(true);
        }
    }

    public static void onInteract(PlayerInteractEvent evt) {
        // Interact events that cannot be cancelled pass through, even for held players.
        if (evt.isCancelable() && isHeld(evt.getEntity().m_20148_())) {
            evt.setCanceled(true);
        }
    }

    public static void onAttack(AttackEntityEvent evt) {
        // Cancels any attack by a held player, whatever the target.
        if (isHeld(evt.getEntity().m_20148_())) {
            evt.setCanceled(true);
        }
    }

    public static void onBreak(BlockEvent.BreakEvent evt) {
        // A held player's break attempt is cancelled before the block changes.
        if (isHeld(evt.getPlayer().m_20148_())) {
            evt.setCanceled(true);
        }
    }

    // ---- the small furniture -------------------------------------------------

    /** The linking prompt, also shown on the disconnect screen when time runs out. */
    static Component codeMessage(String code, String url) {
        // A translatable text with an English fallback, filled with the code and then the URL.
        MutableComponent text = Component.m_264642_("auren.gate.code",
                "ADMITTANCE\n\n%s\n\nType this code at %s\nwithin five minutes. It works once.", code, url);
        // The whole prompt takes the oxblood colour and opens the URL when clicked.
        return text.m_130948_(Style.f_131099_.m_178520_(OXBLOOD)
                .m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, url)));
    }

    /**
     * An unstyled literal, used for plain refusals.
     */
    private static Component plain(String s) {
        return Component.m_237113_(s);
    }

    /** "2026-07-04T12:38:00Z" → "2026-07-04 12:38 UTC", readable on a kick screen. */
    private static String clock(@Nullable String iso) {
        // A missing time reads "a while". A string of at least 16 characters is cut to minutes,
        // has T replaced by a space and gets " UTC" appended; shorter strings are returned as they
        // are.
        if (iso == null) {
            return "a while";
        }
        // Trim to minutes.
        return iso.length() >= 16 ? iso.substring(0, 16).replace('T', ' ') + " UTC" : iso;
    }

    /**
     * Used only in the log line: Refused gives its status and error, Failed its reason, and
     * anything else a question mark.
     */
    private static String describe(ApiResult<?> r) {
        if (r instanceof ApiResult.Refused<?> no) {
            return "HTTP " + no.status() + " " + no.error();
        }
        if (r instanceof ApiResult.Failed<?> failed) {
            return failed.reason();
        }
        return "?";
    }
}

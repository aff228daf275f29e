/*
 * Turns a player's fatal death event into a downed state and carries it to one of two ends: rising
 * on a bandage or healing potion, or a real death when finished or bled out. onDeath cancels the
 * death and calls down, which stores an absolute deadline both in DOWNED and in the player's
 * persistent data. onServerTick then pins the pose, redraws the per-player bar and calls end once
 * the deadline passes. end sets ENDING before killing, so the death event it causes falls through
 * to reportDeath instead of downing again. All shared state lives in concurrent maps keyed by
 * player UUID.
 */
package xyz.fennerix.wund;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.net.ApiResult;
import xyz.fennerix.auren.net.AurenHttp;
import xyz.fennerix.auren.network.AurenNetwork;
import xyz.fennerix.auren.roster.RosterService;

/** The rules of a wound.
 *
 *  <p>Downing is one event cancel: the player is marked as downed, everything a
 *  body can do is denied, and the death only happens when somebody finishes it
 *  or the bleed-out runs down. Whether a death is permanent is asked of the site,
 *  fresh, every time. The config is read at the event, never cached.</p> */
public final class Wounds {
    private Wounds() {}

    /** uuid → downed: absolute deadline + who did the deed. */
    record Downed(long untilMs, UUID by) {}

    /**
     * The live downed set, also read by WundApi.downed; every handler checks only whether an id is
     * present. Entries leave on rise, on the final death and at logout.
     */
    static final Map<UUID, Downed> DOWNED = new ConcurrentHashMap<>();

    // --- the bar: one bossbar per bleeder, visible to them ---------------------

    private static final Map<UUID, ServerBossEvent> BARS = new ConcurrentHashMap<>();

    /** Draw/update the bar to a fraction left. Only the bleeder sees their own. */
    static void bar(ServerPlayer p, float left) {
        // A bar is created lazily on first draw with this player as its only viewer; later calls
        // only change its progress.
        var b = BARS.computeIfAbsent(p.m_20148_(), id -> {
            var nb = new ServerBossEvent(Component.m_237115_("auren_wund.bar"),
                    BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
            nb.m_6543_(p);
            return nb;
        });
        // Clamped to 0..1 because the tick passes a negative fraction once the deadline is past,
        // e.g. 50 ms over on a 120 s bleed gives about -0.0004.
        b.m_142711_(Math.max(0f, Math.min(1f, left)));
    }

    /** Take the bar down: rose, finished, or logged out. */
    static void unbar(UUID id) {
        // Removing before tearing down makes a second unbar for the same id a no-op.
        var b = BARS.remove(id);
        if (b != null) b.m_7706_();
    }

    /** Set when end() runs, so the death event that follows does not redo it. */
    private static final Map<UUID, Boolean> ENDING = new ConcurrentHashMap<>();

    /** Excluded dimensions are matched by resource location string (e.g. "auren_underwake:underwake"). */
    static boolean excluded(ServerPlayer p) {
        // Compares the dimension key's string form against the configured list, so an entry must
        // match exactly, namespace included.
        return WundConfig.EXCLUDED.get().contains(p.m_9236_().m_46472_().m_135782_().toString());
    }

    public static void onDeath(LivingDeathEvent e) {
        // Non-players, and any death while wounds are off or the config is unloaded, go through as
        // vanilla deaths with no site report.
        if (!(e.getEntity() instanceof ServerPlayer p) || !WundConfig.on()) return;
        var src = e.getSource();
        // The unsaveable: /kill, the void, and whatever bypasses invulnerability - nobody bleeds out those.
        if (src.m_276093_(DamageTypes.f_268724_) || src.m_276093_(DamageTypes.f_286979_)
                || src.m_269533_(DamageTypeTags.f_268738_)) {
            DOWNED.remove(p.m_20148_()); unbar(p.m_20148_());
            p.getPersistentData().m_128473_("AurenDownedUntil"); return; }
        UUID id = p.m_20148_();
        // Killed by end() or one already down coming through again: this is the real death.
        if (ENDING.remove(id) != null || DOWNED.containsKey(id)) { DOWNED.remove(id); unbar(id);
            // Clearing the saved deadline stops onLogin from downing them again later; only this
            // final path reports to the site.
            p.getPersistentData().m_128473_("AurenDownedUntil"); reportDeath(p, src); return; }
        if (excluded(p) || AurenApi.characterId(p) == null) return; // no character, no law, no wound
        // The killer is kept only when the damage source's entity is a ServerPlayer, otherwise
        // null, and is passed to every veto.
        ServerPlayer by = src.m_7639_() instanceof ServerPlayer k ? k : null;
        // One true from any rule in WundApi.NOT_DOWNED leaves the death uncanceled; iterating the
        // copy-on-write list is unaffected by rules added meanwhile.
        for (BiPredicate<ServerPlayer, ServerPlayer> rule : WundApi.NOT_DOWNED) if (rule.test(p, by)) return;
        // Canceling the event is the whole downing: the player stays in the world, and down
        // records the deadline and tells those nearby.
        e.setCanceled(true);
        down(p, by);
    }

    static void down(ServerPlayer p, ServerPlayer by) {
        // An absolute wall-clock deadline: with the default 120 s, a death at time t ms gives t +
        // 120000.
        long until = System.currentTimeMillis() + WundConfig.BLEED_SECONDS.get() * 1000L;
        // DOWNED is written first, so the deny handlers treat the player as downed straight away.
        DOWNED.put(p.m_20148_(), new Downed(until, by == null ? null : by.m_20148_()));
        p.getPersistentData().m_128356_("AurenDownedUntil", until); // survives a quit: the clock still runs
        p.m_21153_(1f);
        p.m_21219_();
        p.m_20095_();
        p.m_213846_(Component.m_237110_("auren_wund.downed", WundConfig.BLEED_SECONDS.get())
                .m_130940_(ChatFormatting.DARK_RED));
        // the word goes around to players within 32 blocks
        for (var other : p.m_284548_().m_6907_()) if (other != p && other.m_20270_(p) < 32)
            other.m_213846_(Component.m_237110_("auren_wund.saw_downed", p.m_5446_())
                    .m_130940_(ChatFormatting.GRAY));
        // the forced prone is set after the death event is done
        AurenServer.afterNextTick(() -> p.m_20124_(Pose.SWIMMING));
    }

    /** Stand back up: a bandage (consumed unless creative) or a healing potion (the bottle returns). */
    static void rise(ServerPlayer p, ServerPlayer healer) {
        // Removing from DOWNED doubles as the guard: a player not downed is left untouched, and a
        // second heal finds nothing to do.
        if (DOWNED.remove(p.m_20148_()) == null) return;
        // Clearing the bar and the saved deadline means neither the tick nor the next login
        // resumes the bleed.
        unbar(p.m_20148_());
        p.getPersistentData().m_128473_("AurenDownedUntil");
        p.m_8127_(); // off the carrier, if carried
        // The riseHealth config, 1 to 20 with a default of 4, is read fresh on each rise.
        p.m_21153_(WundConfig.RISE_HEALTH.get());
        p.m_21195_(MobEffects.f_19597_);
        p.m_21195_(MobEffects.f_216964_);
        p.m_20124_(Pose.STANDING);
        p.m_213846_(Component.m_237110_("auren_wund.healed", healer.m_5446_())
                .m_130940_(ChatFormatting.DARK_GREEN));
        healer.m_213846_(Component.m_237110_("auren_wund.you_healed", p.m_5446_())
                .m_130940_(ChatFormatting.DARK_GREEN));
    }

    /** The wound takes them: a real kill, which the death event then lets through. */
    static void end(ServerPlayer p, DamageSource how) {
        // ENDING is set before the kill, so the death event fired inside this call is taken by
        // onDeath as final rather than downing again.
        ENDING.put(p.m_20148_(), true);
        unbar(p.m_20148_());
        p.m_8127_(); // off the carrier, if carried
        // Hurt first, so the kill goes through the damage source.
        p.m_6469_(how, Float.MAX_VALUE);
        // The forced death uses the same source and, with ENDING still set, also passes through
        // onDeath as final.
        if (p.m_6084_()) { p.m_21153_(0f); p.m_6667_(how); } // the hurt did not kill: force the death
    }

    /** Ask the site whether the death is permanent; fresh per death, never cached. */
    static void reportDeath(ServerPlayer p, DamageSource src) {
        // The character id is read again at death time; a player without one is not reported.
        var character = AurenApi.characterId(p);
        if (character == null) return; // no character: nothing to report
        // Server and id are captured now because the reply arrives later and must find the player
        // again by id.
        MinecraftServer server = p.f_8924_; var id = p.m_20148_();
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("action", "death");
        body.put("mc_uuid", id.toString());
        body.put("character_id", character);
        // The epitaph is the plain string of the message the source gives for this player.
        body.put("epitaph", src.m_6157_(p).getString());
        // The POST completes off the server thread, so its result is handed back to the server
        // thread before any player is touched or any message is broadcast.
        AurenHttp.post("/api/mc/law", body).thenAccept(r -> AurenServer.onServerThread(server, () -> {
            if (!(r instanceof ApiResult.Ok<JsonObject> ok) || !ok.body().has("permanent")
                    || !ok.body().get("permanent").getAsBoolean()) return; // a normal death: vanilla already did it
            // Looked up again by id; when the player is not online, only the broadcast happens.
            var online = server.m_6846_().m_11259_(id);
            server.m_6846_().m_240416_(
                    Component.m_237110_("auren_wund.died_for_good", p.m_5446_())
                            .m_130940_(ChatFormatting.DARK_GRAY), false);
            if (online != null) {
                // offer the heir and refresh the roster
                online.m_213846_(Component.m_237115_("auren_wund.heir")
                        .m_130940_(ChatFormatting.DARK_GRAY));
                // The roster is synced first, and the push to the client waits one more tick.
                RosterService.sync(online, RosterService.Reason.MANUAL);
                AurenServer.afterNextTick(() -> AurenNetwork.pushRoster(online, true));
            }
        }));
    }

    // --- per-tick: pin them down, run the clock, update the bossbar ------------

    public static void onServerTick(TickEvent.ServerTickEvent e) {
        // Runs only in the END phase and returns at once when nobody is downed.
        if (e.phase != TickEvent.Phase.END || DOWNED.isEmpty()) return;
        var server = e.getServer();
        // One timestamp for the whole pass, so every entry is judged against the same moment.
        long now = System.currentTimeMillis();
        for (var en : DOWNED.entrySet()) {
            ServerPlayer p = server.m_6846_().m_11259_(en.getKey());
            // Entries whose player is not found are skipped this pass and keep their deadline.
            if (p == null) continue;
            p.m_20124_(Pose.SWIMMING); // never stands back up on its own
            p.m_6858_(false); // no sprinting
            // Once every 20 ticks the effects are reapplied for 40 ticks, so they never lapse
            // between refreshes.
            if (server.m_129921_() % 20 == 0) {
                p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 4, false, false));
                p.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 40, 0, false, false));
                // Whole seconds left, truncated: 45000 ms gives 45 and prints, while 44999 ms
                // gives 44 and does not.
                long left = (en.getValue().untilMs - now) / 1000L;
                // every 15 seconds, the time left on the action bar
                if (left > 0 && left % 15 == 0) p.m_5661_(
                        Component.m_237110_("auren_wund.bleeding", left).m_130940_(ChatFormatting.DARK_RED), true);
            }
            // The fraction uses the current bleedSeconds, e.g. 30000 ms left of 120 s draws 0.25;
            // a restored deadline longer than the config gives more than 1 and bar clamps it.
            bar(p, (en.getValue().untilMs - now) / (WundConfig.BLEED_SECONDS.get() * 1000f));
            // Bleeding out ends them with a generic source; end removes entries through onDeath
            // mid-loop, which the concurrent map's weakly consistent iteration tolerates.
            if (now >= en.getValue().untilMs) end(p, p.m_269291_().m_269264_());
        }
    }

    // --- login/logout: the bleed clock survives a quit -------------------------

    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !WundConfig.on()) return;
        long until = p.getPersistentData().m_128454_("AurenDownedUntil");
        // 0 means no saved deadline; the killer is not saved, so a restored entry always has a
        // null by.
        if (until == 0) return;
        // At least one more second, so a deadline that passed while away still ends them once back.
        DOWNED.put(p.m_20148_(), new Downed(Math.max(until, System.currentTimeMillis() + 1000),
                null));
        // The tick handler pins the pose from the next tick.
    }

    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Only the in-memory entry and the bar go; the saved deadline stays, so onLogin resumes
        // the bleed when they return.
        DOWNED.remove(e.getEntity().m_20148_());
        unbar(e.getEntity().m_20148_());
    }

    // --- interaction: heal, carry, finish, and deny the downed -----------------

    public static void onInteract(PlayerInteractEvent.EntityInteract e) {
        // Only a player using a downed player matters; every other interaction is left alone.
        if (!(e.getEntity() instanceof ServerPlayer helper) || !(e.getTarget() instanceof ServerPlayer p)
                || !DOWNED.containsKey(p.m_20148_())) return;
        if (DOWNED.containsKey(helper.m_20148_())) return; // the downed cannot tend the downed
        var hand = helper.m_21120_(e.getHand());
        // Only these two potion types count; any other potion falls through to the carry check.
        boolean potion = hand.m_150930_(Items.f_42589_) && (PotionUtils.m_43579_(hand) == Potions.f_43623_
                || PotionUtils.m_43579_(hand) == Potions.f_43581_);
        // The bandage item and a qualifying potion share one heal path.
        boolean heals = hand.m_150930_(AurenWund.BANDAGE.get()) || potion;
        if (heals) {
            if (!helper.m_150110_().f_35937_) {
                hand.m_41774_(1);
                // A used potion gives one empty bottle back to the helper's inventory.
                if (potion) helper.m_150109_().m_36054_(new ItemStack(Items.f_42590_));
            }
            rise(p, helper);
            // Canceling stops the normal interaction from also using the held item.
            e.setCanceled(true);
            return;
        }
        // Empty hand + sneaking = carry them, or set them down again.
        if (helper.m_6144_() && hand.m_41619_()) {
            // If the target already rides this helper, a second sneak-use sets them down;
            // otherwise they are mounted on the helper.
            if (p.m_20202_() == helper) {
                p.m_8127_();
            } else {
                p.m_7998_(helper, true);
                helper.m_213846_(Component.m_237110_("auren_wund.carrying", p.m_5446_())
                        .m_130940_(ChatFormatting.GRAY));
            }
            e.setCanceled(true);
        }
    }

    public static void onAttack(AttackEntityEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer attacker)) return;
        if (DOWNED.containsKey(attacker.m_20148_())) { e.setCanceled(true); return; } // the downed crawl, they do not fight
        if (!(e.getTarget() instanceof ServerPlayer p) || !DOWNED.containsKey(p.m_20148_())) return;
        // Every hit on a downed player is canceled, so plain damage never reaches them; only a
        // sneaking attacker turns the hit into a finish.
        e.setCanceled(true);
        if (attacker.m_6144_()) { // a sneak-strike finishes them
            p.m_213846_(Component.m_237110_("auren_wund.finished", attacker.m_5446_())
                    .m_130940_(ChatFormatting.DARK_RED));
            // end gets a source built with the attacker, so the final death and its report carry
            // that source.
            end(p, p.m_269291_().m_269075_(attacker));
        }
    }

    public static void onUseItem(PlayerInteractEvent.RightClickItem e) {
        // This handler and the two below only cancel: a downed player cannot use items, use blocks
        // or break blocks.
        if (DOWNED.containsKey(e.getEntity().m_20148_())) e.setCanceled(true);
    }

    public static void onUseBlock(PlayerInteractEvent.RightClickBlock e) {
        if (DOWNED.containsKey(e.getEntity().m_20148_())) e.setCanceled(true);
    }

    public static void onBreak(BlockEvent.BreakEvent e) {
        if (DOWNED.containsKey(e.getPlayer().m_20148_())) e.setCanceled(true);
    }

}

/*
 * Runs the dialogue between an echo and the player who called it. open() builds a tag of flags and
 * offers and sends it to the caller. choose() handles the action picked in that dialogue: buy,
 * awaken, trial, dead or leave. It checks every condition open() showed again, because the choice
 * arrives only as an echo id, an action name and an index. Bargain stock is sampled once per echo
 * and cached in BY_ECHO. Buying removes entries from that cached list, and forget() drops the
 * cache for an echo.
 */
package xyz.fennerix.galdor.gods;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.otherworld.AurenAudit;
import xyz.fennerix.auren.otherworld.Rolls;
import xyz.fennerix.auren.show.Show;
import xyz.fennerix.galdor.Data;
import xyz.fennerix.galdor.GaldorConfig;
import xyz.fennerix.galdor.Patrons;

/**
 * What an echo offers its caller: bargains, awakening, a trial, the word of the dead, or leaving.
 */
public final class Dealings {

    /** One thing on a god's table: what they give, what they ask, how many. */
    record Offer(String gift, String item, int count) {}

    /** Per echo: the stock is sampled once and stays for the encounter. */
    static final java.util.Map<Integer, java.util.List<Offer>> BY_ECHO = new java.util.HashMap<>();

    /** The sampled stock: up to four fixed offers, plus one rolled from the remaining gifts. */
    static java.util.List<Offer> stock(ServerPlayer p, EchoEntity echo, Data.God god) {
        // The cache is keyed by entity id, so the first sampling fixes the offers and their prices
        // for as long as the entry lives. That holds even if standing changes during the
        // encounter.
        return BY_ECHO.computeIfAbsent(echo.m_19879_(), k -> {
            var out = new java.util.ArrayList<Offer>();
            var gifts = new java.util.ArrayList<>(god.gifts);
            // For three gifts this is 2, for seven gifts 4, and for one gift 1.
            int fixed = Math.max(1, gifts.size() * 2 / 3);
            int standing = Standing.of(p, god.id);
            // Better standing, lower prices.
            int base = Math.max(1, 6 - standing / 25); // −60 → 8, 50 → 4
            for (int i = 0; i < Math.min(fixed, 4); i++) {
                // Prices rise by one per slot: base, base+1, base+2, base+3. Offering items cycle
                // through the god's list.
                out.add(new Offer(gifts.get(i), god.offerings.get(i % god.offerings.size()), base + i));
            }
            // The rest starts after the fixed offers actually made, so at most at four. With nine
            // gifts, fixed is 6, and gifts from position 4 on go into the roll.
            var rest = gifts.subList(Math.min(Math.min(fixed, 4), gifts.size()), gifts.size());
            if (!rest.isEmpty()) {
                // The roll is keyed by god and character, so the same caller draws the same extra
                // gift from the same rest.
                int r = Rolls.roll(p.f_8924_, "bargain.stock:" + god.id,
                        String.valueOf(AurenApi.characterId(p)), rest.size());
                // The extra offer always asks for the god's last offering item, at base+2.
                out.add(new Offer(rest.get(r), god.offerings.get(god.offerings.size() - 1), base + 2));
            }
            return out;
        });
    }

    /** Awakening is offered to the god's own follower at patron step 3 or 4. */
    static boolean canAwaken(ServerPlayer p, Data.God god) {
        if (!GaldorConfig.on("faceToFace")) return false;
        var s = AurenApi.soul(p);
        // Step 3 is marked by buying nothing here. choose() moves step 3 to 4 and step 4 to 5,
        // after which this returns false.
        return s != null && s.patron.equals(god.id) && s.patronStep >= Patrons.TRIAL && s.patronStep < Patrons.AWAKENING;
    }

    /** A trial needs an arena; witness gods offer it anywhere, others only in the seal chamber. */
    static boolean canTrial(ServerPlayer p, EchoEntity echo, Data.God god) {
        if (god.trial_arena.isEmpty()) return false;
        if (god.witness) return GaldorConfig.on("trials");
        // The seal chamber test uses the echo's position, not the caller's.
        return GaldorConfig.on("firstbornTrials") && Bridge2.place(p.m_284548_(), echo.m_20183_(), "seal_chamber");
    }

    public static void open(ServerPlayer p, EchoEntity echo) {
        var god = Data.gods.get(echo.god());
        // A departing echo opens no dialogue.
        if (god == null || echo.leaving() > 0) return;
        if (!p.m_20148_().equals(echo.caller)) {
            p.m_5661_(net.minecraft.network.chat.Component.m_237115_("galdor.otherworld.not_yours"), true);
            return;
        }
        var t = new CompoundTag();
        t.m_128359_("fx", "god_dialogue");
        t.m_128359_("god", god.id);
        t.m_128405_("echo", echo.m_19879_());
        var cols = new net.minecraft.nbt.ListTag();
        for (var c : god.colours) cols.add(net.minecraft.nbt.StringTag.m_129297_(c));
        t.m_128365_("colours", cols);
        t.m_128379_("tired", echo.faint < 0.6f);
        // This is the same -30 gate that choose() applies to "buy".
        t.m_128379_("bargain", GaldorConfig.on("bargains") && Standing.of(p, god.id) > -30);
        t.m_128379_("awaken", canAwaken(p, god));
        t.m_128379_("trial", canTrial(p, echo, god));
        t.m_128379_("dead", god.id.equals("morveth"));
        var offers = new net.minecraft.nbt.ListTag();
        // Stock is sampled only when bargaining is allowed. So the first allowed opening sets
        // prices from the standing at that moment.
        if (t.m_128471_("bargain")) {
            for (var o : stock(p, echo, god)) {
                var ot = new CompoundTag();
                ot.m_128359_("gift", o.gift);
                ot.m_128359_("item", o.item);
                ot.m_128405_("count", o.count);
                offers.add(ot);
            }
        }
        t.m_128365_("offers", offers);
        Show.send(p, t);
    }

    public static void choose(ServerPlayer p, int echoId, String action, int index) {
        // Nothing happens once the echo has started leaving, even if a dialogue was still open.
        if (!(p.m_284548_().m_6815_(echoId) instanceof EchoEntity echo) || echo.leaving() > 0) return;
        var god = Data.gods.get(echo.god());
        if (god == null || !p.m_20148_().equals(echo.caller)) return;
        // The squared distance is compared, so 144 means 12 blocks.
        if (p.m_20280_(echo) > 144) return; // more than 12 blocks away
        String who = String.valueOf(xyz.fennerix.auren.api.AurenApi.characterId(p));
        switch (action) {
            case "buy" -> {
                if (!GaldorConfig.on("bargains") || Standing.of(p, god.id) <= -30) break;
                var stock = stock(p, echo, god);
                if (index < 0 || index >= stock.size()) break;
                var o = stock.get(index);
                var item = net.minecraftforge.registries.ForgeRegistries.ITEMS
                        .getValue(new net.minecraft.resources.ResourceLocation(o.item));
                // Failing the count check sends the message and returns before any items are
                // taken.
                if (item == null || p.m_150109_().m_18947_(item) < o.count) {
                    p.m_5661_(net.minecraft.network.chat.Component.m_237115_("galdor.otherworld.not_enough"), true);
                    return;
                }
                int left = o.count;
                // Slots are drained in inventory order until the price is met. The check above
                // guarantees enough matching items exist.
                for (int i = 0; i < p.m_150109_().m_6643_() && left > 0; i++) {
                    var s = p.m_150109_().m_8020_(i);
                    if (s.m_150930_(item)) { int n = Math.min(left, s.m_41613_()); s.m_41774_(n); left -= n; }
                }
                boolean given = Gifts.give(p, god, o.gift);
                AurenAudit.line(p.f_8924_, "bargain " + god.id + " character=" + who + " gave " + o.count + " "
                        + o.item + " for " + o.gift + (given ? "" : " (the gift could not take hold)"));
                // Standing rises by one even when the gift did not take hold, because the items
                // were already paid.
                Standing.move(p, god.id, 1);
                // The entry leaves the cached list itself, and open() resends the shortened list.
                // Indices of later offers shift down by one.
                stock.remove(index);
                open(p, echo); // show the remaining offers
            }
            case "awaken" -> {
                if (!canAwaken(p, god)) break;
                var s = AurenApi.soul(p);
                // Step 3 becomes 4 and plays "marking". Step 4 becomes 5 and plays "awakening".
                s.patronStep = s.patronStep < Patrons.MARKING ? Patrons.MARKING : Patrons.AWAKENING;
                xyz.fennerix.galdor.Souls.changed(p);
                AurenAudit.line(p.f_8924_, "face to face " + god.id + " character=" + who + " step=" + s.patronStep);
                Show.cinematic(p, new net.minecraft.resources.ResourceLocation("auren_galdor",
                        s.patronStep == Patrons.MARKING ? "marking" : "awakening"), java.util.Map.of("god", god.name), false);
                xyz.fennerix.auren.otherworld.OwHooks.chronicle(p.f_8924_,
                        s.patronStep == Patrons.MARKING ? "marked" : "patron_awakened", who, god.id);
                // Either awakening ends the encounter with a peaceful departure.
                echo.depart(false);
            }
            case "trial" -> {
                if (!canTrial(p, echo, god)) break;
                Trials.begin(p, echo, god);
            }
            case "dead" -> {
                // Only the echo of morveth answers this action. It matches the "dead" flag open()
                // sends.
                if (!god.id.equals("morveth")) break;
                p.m_213846_(net.minecraft.network.chat.Component.m_237115_("galdor.otherworld.morveth.no_return"));
                // The first time a soul hears this, it goes into the chronicle.
                var s = AurenApi.soul(p);
                if (s != null && !s.more.m_128471_("heardForbiddenTurn")) {
                    s.more.m_128379_("heardForbiddenTurn", true);
                    xyz.fennerix.galdor.Souls.changed(p);
                    xyz.fennerix.auren.otherworld.OwHooks.chronicle(p.f_8924_, "forbidden_turn_heard", who, "morveth");
                }
            }
            // An unknown action matches no case and does nothing.
            case "leave" -> echo.depart(false);
        }
    }

    /**
     * This removes the cached stock for this echo's entity id. Without it, a later entity reusing
     * that id would get the old offers.
     */
    static void forget(EchoEntity echo) { BY_ECHO.remove(echo.m_19879_()); }

    private Dealings() {}
}

/*
 * Keeps a record for each raised character under the "risen" key of the Ladder.world data, keyed
 * by character id, with counts of placed blocks under "placed" and open summonses under "summons".
 * raise writes a record that is either confirmed at once or left pending for staff, and confirmed
 * removes the pending flag and announces it. tended stamps follower times that season later reads
 * to decide whether a Seat has gone cold. broke and staff can also mark a record fallen. called,
 * answer and returnIfDue carry a summons from the call, to the teleport, and back again. Each
 * change marks the Ladder world data dirty.
 */
package xyz.fennerix.galdor.gods;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import xyz.fennerix.auren.aedre.Lines;
import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.otherworld.AurenAudit;
import xyz.fennerix.auren.otherworld.Knots;
import xyz.fennerix.auren.otherworld.OwHooks;
import xyz.fennerix.auren.show.Show;
import xyz.fennerix.galdor.AurenGaldor;
import xyz.fennerix.galdor.Data;
import xyz.fennerix.galdor.GaldorConfig;
import xyz.fennerix.galdor.Souls;

/** The Risen: characters raised beside their god and bound to a Seat shrine.
 *  Their costs are free on the Seat's own line, their stain is doubled, and
 *  when they are called while away an echo answers in their name. */
public final class Risen {

    /**
     * The first entry is the gift a Raising records when the rite's params carry no "gift" key.
     */
    public static final List<String> GIFT_LIST =
            List.of("hunch", "fragment", "land_blessing", "home_ward", "tide_turned", "standing");

    /** Hooks the Raising rite and the risen's cost and stain rules. */
    public static void register() {
        // The cost rule gives a factor of 0 to a risen standing on their Seat's line and 1 to
        // everyone else. The stain rule gives a factor of 2 to any risen and 1 to everyone else.
        OwHooks.RITE_EFFECTS.put("raise", Risen::raise);
        AurenApi.COST.add(p -> risen(p) && onSeatLine(p) ? 0.0 : 1.0);
        AurenApi.STAIN.add(p -> risen(p) ? 2.0 : 1.0);
    }

    /**
     * The contains check stores an empty "risen" compound before it is read. Without it,
     * getCompound would hand back a detached empty tag, and records put into that tag would never
     * be saved.
     */
    static CompoundTag all(MinecraftServer server) {
        Ladder.World w = Ladder.world(server);
        if (!w.t.m_128441_("risen")) w.t.m_128365_("risen", new CompoundTag());
        return w.t.m_128469_("risen");
    }

    /**
     * True only when the feature is on, the player has a character id, a record exists, and the
     * record is not marked fallen. A record still waiting on staff (pending) counts as risen here.
     */
    public static boolean risen(ServerPlayer p) {
        String id = AurenApi.characterId(p);
        return GaldorConfig.on("risen") && id != null && all(p.f_8924_).m_128441_(id)
                && !all(p.f_8924_).m_128469_(id).m_128471_("fallen");
    }

    /** Whether the player stands on the line their Seat was raised on. */
    public static boolean onSeatLine(ServerPlayer p) {
        // Compares the name of the line felt at the player's x and z with the record's stored
        // "line". The result is false when no line is felt there.
        String id = AurenApi.characterId(p);
        CompoundTag r = all(p.f_8924_).m_128469_(id);
        Lines.Near near = Lines.felt(p.m_20185_(), p.m_20189_());
        return near != null && near.line().name.equals(r.m_128461_("line"));
    }

    /** Worth: blocks the builder placed near this Seat, over the non-air blocks around it. */
    public static double worth(ServerLevel level, BlockPos shrine, String builder) {
        // care is the count that placed stored under "builder@packed shrine position". size counts
        // the non-air blocks in a 13×9×13 box reaching 2 below and 6 above the shrine. Example:
        // 300 placed blocks over 600 non-air blocks gives 0.5, which clears the 0.4 bar that raise
        // applies. A box that is all air gives 0 instead of dividing by zero.
        CompoundTag placed = Ladder.world(level.m_7654_()).t.m_128469_("placed");
        int care = placed.m_128469_(builder + "@" + shrine.m_121878_()).m_128451_("n");
        int size = 0;
        for (BlockPos at : BlockPos.m_121940_(
                shrine.m_7918_(-6, -2, -6), shrine.m_7918_(6, 6, 6)))
            if (!level.m_8055_(at).m_60795_()) size++;
        return size == 0 ? 0 : (double) care / size;
    }

    public static void placed(ServerPlayer p, BlockPos pos) {
        String id = AurenApi.characterId(p);
        // No count is kept for players without a character or while the feature is off.
        if (id == null || !GaldorConfig.on("risen")) return;
        // counts toward the first Seat found within six blocks
        for (BlockPos at : BlockPos.m_121940_(pos.m_7918_(-6, -6, -6), pos.m_7918_(6, 6, 6))) {
            if (p.m_284548_().m_8055_(at).m_60713_(AurenGaldor.SHRINE.get())) {
                // The updated tags are put back into their parents. A key that is missing yields a
                // fresh, unattached tag, and without the put-backs a first count would be lost.
                CompoundTag t = Ladder.world(p.f_8924_).t.m_128469_("placed");
                // The immutable copy is taken from the iterated position. The packed key has the
                // same form worth builds from shrine.asLong, so both read the same entry.
                CompoundTag c = t.m_128469_(id + "@" + at.m_7949_().m_121878_());
                c.m_128405_("n", c.m_128451_("n") + 1);
                t.m_128365_(id + "@" + at.m_7949_().m_121878_(), c);
                Ladder.world(p.f_8924_).t.m_128365_("placed", t);
                Ladder.world(p.f_8924_).m_77762_();
                // Returning here means one placed block adds to only one Seat, the first in the
                // box's iteration order.
                return;
            }
        }
    }

    /** Tending a Seat records the player as a follower of every other risen seated there. */
    public static void tended(ServerPlayer p, BlockPos shrine) {
        String id = AurenApi.characterId(p);
        if (id == null) return;
        // Every record seated at this shrine, other than the tender's own, gets the tender's id
        // stamped with the current overworld game time. Tending again overwrites that time. These
        // stamps are what season checks.
        for (String r : all(p.f_8924_).m_128431_()) {
            CompoundTag rec = all(p.f_8924_).m_128469_(r);
            if (rec.m_128454_("seat") == shrine.m_121878_() && !r.equals(id)) {
                CompoundTag f = rec.m_128469_("followers");
                f.m_128356_(id, p.f_8924_.m_129783_().m_46467_());
                rec.m_128365_("followers", f);
                Ladder.world(p.f_8924_).m_77762_();
                OwHooks.chronicle(p.f_8924_, "shrine_tended", r, id);
            }
        }
    }

    /** The godsblood candidate in the company takes the Raising, if their Seat is worthy. */
    static boolean raise(ServerPlayer caller, BlockPos c, CompoundTag params, double grade,
                         List<ServerPlayer> company) {
        // The rite fails outright unless the feature is on and the grade is at least 1.0.
        if (!GaldorConfig.on("risen") || grade < 1.0) return false;
        ServerPlayer candidate = null;
        // The candidate is the last godsblood player in company order who is not the caller, so a
        // caller can never raise themselves.
        for (ServerPlayer p : company)
            if (p != caller && Ladder.godsblood(p)) candidate = p;
        if (candidate == null) return false;
        String id = AurenApi.characterId(candidate);
        // The cap counts every record, including fallen and pending ones.
        if (all(caller.f_8924_).m_128440_() >= GaldorConfig.RISEN_CAP.get()) {
            AurenAudit.line(caller.f_8924_, "raising of " + id + " refused: the cap");
            return false;
        }
        // their Seat must be real and kept
        ServerLevel level = candidate.m_284548_();
        BlockPos seat = null;
        // Searches a 17×7×17 box around the circle and takes the first shrine in iteration order
        // as the Seat.
        for (BlockPos at : BlockPos.m_121940_(c.m_7918_(-8, -3, -8), c.m_7918_(8, 3, 8)))
            if (level.m_8055_(at).m_60713_(AurenGaldor.SHRINE.get())) { seat = at.m_7949_(); break; }
        // The Raising is refused when there is no shrine, when no knot lies at the Seat's x and z,
        // or when the candidate's own worth there is below 0.4.
        if (seat == null || Knots.at(level.m_7654_(), seat.m_123341_(), seat.m_123343_()) == null
                || worth(level, seat, id) < 0.4) {
            AurenAudit.line(caller.f_8924_, "raising of " + id + " refused: no worthy Seat on a knot");
            return false;
        }
        // at least two others must attend besides the candidate
        ServerPlayer who = candidate;
        // This counts everyone except the candidate, the caller included, so the caller plus one
        // more player is enough. A failure here returns false without writing an audit line.
        long tending = company.stream().filter(p -> p != who).count();
        if (tending < 2) return false;
        Lines.Near near = Lines.felt(seat.m_123341_(), seat.m_123343_());
        CompoundTag rec = new CompoundTag();
        rec.m_128356_("seat", seat.m_121878_());
        rec.m_128359_("dim", level.m_46472_().m_135782_().toString());
        // An empty string is stored when no line is felt at the Seat. onSeatLine then compares
        // against that empty name.
        rec.m_128359_("line", near == null ? "" : near.line().name);
        rec.m_128359_("patron", AurenApi.soul(candidate).patron);
        rec.m_128359_("name", candidate.m_36316_().getName());
        rec.m_128359_("gift", params.m_128441_("gift") ? params.m_128461_("gift") : GIFT_LIST.get(0));
        // Other methods treat the mere presence of the "pending" key as waiting for staff. When
        // staff approval is not required, confirmed runs straight away and removes the key.
        rec.m_128379_("pending", GaldorConfig.ASCENSION_REQUIRES_STAFF.get());
        // Putting the record replaces any earlier one under the same id, including a fallen
        // record.
        all(caller.f_8924_).m_128365_(id, rec);
        Ladder.world(caller.f_8924_).m_77762_();
        AurenAudit.line(caller.f_8924_, "RAISING of " + id + (rec.m_128471_("pending") ? " (waits for staff)" : ""));
        if (!rec.m_128471_("pending")) confirmed(caller.f_8924_, id);
        return true;
    }

    /**
     * Removing "pending" makes the record active for called and season. Every online player is
     * shown the raising cinematic. Players with permission level 2 also receive the crown_knows
     * message naming the risen.
     */
    static void confirmed(net.minecraft.server.MinecraftServer server, String id) {
        CompoundTag rec = all(server).m_128469_(id);
        rec.m_128473_("pending");
        Ladder.world(server).m_77762_();
        OwHooks.chronicle(server, "risen_made", id, rec.m_128461_("name"));
        Show.skySign(server, "risen", 0xFFF2B0, 60);
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            Show.cinematic(p, new ResourceLocation("auren_galdor", "raising"),
                    Map.of("name", rec.m_128461_("name")), false);
            if (p.m_20310_(2))
                p.m_213846_(Component.m_237110_("galdor.otherworld.crown_knows",
                        rec.m_128461_("name")));
        }
    }

    /** A broken Seat marks its risen fallen. */
    public static void broke(ServerLevel level, BlockPos pos) {
        // Only records whose Seat matches and that are not already fallen are changed. Each one
        // gets its own chronicle entry, sky sign and audit line, and breaking the same spot again
        // announces nothing.
        for (String id : all(level.m_7654_()).m_128431_()) {
            CompoundTag rec = all(level.m_7654_()).m_128469_(id);
            if (rec.m_128454_("seat") == pos.m_121878_() && !rec.m_128471_("fallen")) {
                rec.m_128379_("fallen", true);
                Ladder.world(level.m_7654_()).m_77762_();
                OwHooks.chronicle(level.m_7654_(), "risen_fallen", id, rec.m_128461_("name"));
                Show.skySign(level.m_7654_(), "fallen", 0x402030, 30);
                AurenAudit.line(level.m_7654_(), "the Seat of " + id + " was broken");
            }
        }
    }

    /** Risen whose Seat no follower tended within the window fall. */
    public static void season(MinecraftServer server) {
        // Uses the same overworld game-time clock that tended stamps. 504000 ticks is 21 days of
        // 24000 ticks. Example: a follower last stamped at 100000 with now at 700000 is 600000
        // ticks ago, which is not under 504000, so that follower no longer counts. A confirmed
        // record with no followers at all falls on the next pass.
        long now = server.m_129783_().m_46467_();
        for (String id : all(server).m_128431_()) {
            CompoundTag rec = all(server).m_128469_(id);
            CompoundTag f = rec.m_128469_("followers");
            boolean any = false;
            for (String k : f.m_128431_())
                if (now - f.m_128454_(k) < 504000L) any = true;
            // Pending records are never made cold.
            if (!any && !rec.m_128471_("fallen") && !rec.m_128441_("pending")) {
                rec.m_128379_("fallen", true);
                OwHooks.chronicle(server, "seat_cold", id, rec.m_128461_("name"));
            }
        }
        // The data is marked dirty once, after the loop, whether or not any record changed.
        Ladder.world(server).m_77762_();
    }

    /** Calling a risen: if online they are summoned; if not, an echo answers in their name. */
    static boolean called(ServerPlayer caller, BlockPos c) {
        if (!GaldorConfig.on("risen")) return false;
        // which risen is this for: the nearest Seat within 64 blocks
        String best = null; double bd = 64 * 64;
        for (String id : all(caller.f_8924_).m_128431_()) {
            CompoundTag rec = all(caller.f_8924_).m_128469_(id);
            // Fallen and pending records can never be called.
            if (rec.m_128471_("fallen") || rec.m_128441_("pending")) continue;
            if (!rec.m_128461_("dim").equals(caller.m_284548_().m_46472_().m_135782_().toString())) continue;
            double d = BlockPos.m_122022_(rec.m_128454_("seat")).m_123331_(c);
            if (d < bd) { bd = d; best = id; }
        }
        if (best == null) return false;
        CompoundTag rec = all(caller.f_8924_).m_128469_(best);
        ServerPlayer risen = null;
        // The online risen is found by matching character ids. If several players match, the last
        // one wins.
        for (ServerPlayer p : caller.f_8924_.m_6846_().m_11314_())
            if (best.equals(AurenApi.characterId(p))) risen = p;
        if (risen != null) {
            // online: leave a summons they can answer within a minute
            CompoundTag w = Ladder.world(caller.f_8924_).t.m_128469_("summons");
            CompoundTag t = new CompoundTag();
            t.m_128356_("to", c.m_7494_().m_121878_());
            t.m_128359_("dim", caller.m_284548_().m_46472_().m_135782_().toString());
            t.m_128356_("until", caller.f_8924_.m_129783_().m_46467_() + 1200L);
            w.m_128365_(best, t);
            Ladder.world(caller.f_8924_).t.m_128365_("summons", w);
            risen.m_213846_(Component.m_237110_("galdor.otherworld.summoned",
                    caller.m_36316_().getName()).m_130938_(s -> s.m_131142_(
                    new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/galdor answer"))));
            return true;
        }
        // offline: an echo in their god's colour and their name answers instead
        Data.God god = Data.gods.get(rec.m_128461_("patron"));
        EchoEntity echo = GodsContent.ECHO.get().m_20615_(caller.m_284548_());
        if (god == null || echo == null) return false;
        // The god's first colour is parsed as hexadecimal after dropping its first character. A
        // fixed colour is used when the god lists no colours.
        echo.set(god.id, god.colours.isEmpty() ? 0xD9B44A
                : Integer.parseInt(god.colours.get(0).substring(1), 16));
        echo.m_6593_(Component.m_237113_(rec.m_128461_("name")));
        // The echo keeps the caller's UUID, is named after the risen, and is placed at the bottom
        // centre of the block above the circle.
        echo.caller = caller.m_20148_();
        echo.m_20219_(Vec3.m_82539_(c.m_7494_()));
        caller.m_284548_().m_7967_(echo);
        AurenAudit.line(caller.f_8924_, "the Risen " + best + " was called while away: the proxy answers");
        return true;
    }

    /** The risen answers the summons they were shown, once. */
    public static String answer(ServerPlayer p) {
        String id = AurenApi.characterId(p);
        CompoundTag w = Ladder.world(p.f_8924_).t.m_128469_("summons");
        // The result is a message for the player, and an empty string means the teleport happened.
        // A null id looks up the "" key.
        CompoundTag t = w.m_128469_(id == null ? "" : id);
        // A summons is refused when it is missing or its "until" is already past. At exactly
        // "until" it can still be answered.
        if (t.m_128456_() || t.m_128454_("until") < p.f_8924_.m_129783_().m_46467_())
            return "Nobody is calling you.";
        // The stored dimension id is resolved back to a loaded level. A null result ends the
        // answer without touching the summons.
        ServerLevel level = p.f_8924_.m_129880_(ResourceKey.m_135785_(
                net.minecraft.core.registries.Registries.f_256858_, new ResourceLocation(t.m_128461_("dim"))));
        if (level == null) return "The circle is gone.";
        // remember where they stood so they can be sent back later
        CompoundTag back = new CompoundTag();
        // The return point records the current block, the dimension and a due time of now + 3600
        // ticks, three minutes. returnIfDue reads it from the soul.
        back.m_128356_("pos", p.m_20183_().m_121878_());
        back.m_128359_("dim", p.m_284548_().m_46472_().m_135782_().toString());
        back.m_128356_("at", p.f_8924_.m_129783_().m_46467_() + 3600L);
        AurenApi.soul(p).more.m_128365_("summonReturn", back);
        Souls.changed(p);
        // The summons is removed before the teleport, so each summons can be answered only once.
        w.m_128473_(id);
        BlockPos to = BlockPos.m_122022_(t.m_128454_("to"));
        // The player is teleported to the block's horizontal centre and keeps their current
        // facing.
        p.m_8999_(level, to.m_123341_() + 0.5, to.m_123342_(), to.m_123343_() + 0.5, p.m_146908_(), p.m_146909_());
        return "";
    }

    /** Sends a summoned risen back to where they stood once their time is up. */
    public static void returnIfDue(net.minecraft.server.level.ServerPlayer p) {
        xyz.fennerix.auren.soul.Souls.Soul s = AurenApi.soul(p);
        // Nothing happens until the due time is reached. The marker is then cleared even when its
        // dimension no longer resolves, so a lost level drops the return instead of retrying it.
        if (s == null || !s.more.m_128441_("summonReturn")) return;
        CompoundTag back = s.more.m_128469_("summonReturn");
        if (back.m_128454_("at") > p.f_8924_.m_129783_().m_46467_()) return;
        ServerLevel level = p.f_8924_.m_129880_(ResourceKey.m_135785_(
                net.minecraft.core.registries.Registries.f_256858_, new ResourceLocation(back.m_128461_("dim"))));
        s.more.m_128473_("summonReturn");
        Souls.changed(p);
        if (level == null) return;
        BlockPos pos = BlockPos.m_122022_(back.m_128454_("pos"));
        p.m_8999_(level, pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, p.m_146908_(), p.m_146909_());
    }

    /** Staff actions on a risen: confirm, remove, or set a custom gift; audited when done. */
    static String staff(ServerPlayer target, String step, String action, String reason, String staff) {
        String id = AurenApi.characterId(target);
        CompoundTag rec = all(target.f_8924_).m_128469_(id);
        // Only the exact pairs "risen:confirm", "risen:remove" and "risen:gift" act, and every
        // other pair returns before the audit. confirm refuses only when no record exists, so
        // confirming an active record runs the announcement again. remove marks the record fallen,
        // and gift stores the reason text as "customGift".
        switch (step + ":" + action) {
            case "risen:confirm" -> { if (rec.m_128456_()) return "No Raising waits."; confirmed(target.f_8924_, id); }
            case "risen:remove" -> { if (rec.m_128456_()) return "No Raising waits."; rec.m_128379_("fallen", true); Ladder.world(target.f_8924_).m_77762_(); }
            case "risen:gift" -> { if (rec.m_128456_()) return "No Raising waits."; rec.m_128359_("customGift", reason); Ladder.world(target.f_8924_).m_77762_(); }
            default -> { return "Unknown step or action."; }
        }
        AurenAudit.line(target.f_8924_, "staff " + staff + " " + action + " " + step + " for " + id
                + " reason=" + reason.strip());
        return "Done.";
    }

    private Risen() {}
}

/*
 * Lets a character cross to the Silence by one of three roads: toll, witness or crown. Each road
 * first checks its config switch and calls once, which refuses any character whose state Wake has
 * already seen. The road then checks its own requirements and pays its cost. Only after that do
 * Wake.cross, a forced State save, audit and event entries, hooks and Silence.begin run, in that
 * order. applyMark is shared code that records a toll mark, and crownBound later reads the mark
 * left by the crown road.
 */
package xyz.fennerix.wending;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.wending.core.Matter;
import xyz.fennerix.wending.core.Tolls;

/** The roads to the Silence. Each may be taken only once per character. */
public final class Roads {
    /** Return of the Dead — call a named dead of your own House at an idle ring. Requires the formula. */
    public static void toll(ServerPlayer p, BlockPos ringPos, String deadId) {
        // The config switch is checked before any state is read, so a disabled road reveals
        // nothing about the character.
        if (!Config.on("road_toll")) throw new IllegalArgumentException("Nothing answers.");
        CompoundTag state = Mana.state(p);
        // once runs before the road's own checks, so a character who has already crossed always
        // gets that message first.
        once(state);
        if (!Formulas.known(state).contains("return_of_the_dead"))
            throw new IllegalArgumentException("You do not know how such a ring is drawn.");
        // The position must hold a ring block entity within squared distance 16 of the player, and
        // the ring must not be running.
        if (!(p.m_284548_().m_7702_(ringPos) instanceof RingEntity ring) || p.m_20238_(ringPos.m_252807_()) > 16
                || ring.active()) throw new IllegalArgumentException("Stand at a full ring.");

        // Any dead of your own House will answer — chosen by name from Auren's own register, so nobody can
        // call up a stranger or another House's kin.
        String house = AurenApi.houseName(p);
        AurenApi.Grave chosen = null;
        // The loop does not break, so when several graves match, the last one wins. A match is an
        // exact dead id or a case-insensitive, trimmed name. Graves with an empty dead id are
        // never chosen, and a player with no house matches nothing.
        for (AurenApi.Grave grave : AurenApi.graves(p.f_8924_))
            if ((grave.deadId().equals(deadId) || grave.name().equalsIgnoreCase(deadId.strip()))
                    && !grave.deadId().isEmpty() && house != null && house.equals(grave.house()))
                chosen = grave;
        if (chosen == null)
            throw new IllegalArgumentException("Only the dead of your own House answer to their name.");
        String name = chosen.name();

        // The knot — a keepsake bearing their name, placed in the ring.
        int keepsake = -1;
        for (int i = 0; i < ring.inventory.m_6643_(); i++) {
            ItemStack s = ring.inventory.m_8020_(i);
            // The first non-empty, custom-named stack whose name equals the dead's name, ignoring
            // case, is taken as the keepsake.
            if (!s.m_41619_() && s.m_41788_() && s.m_41786_().getString().equalsIgnoreCase(name)) { keepsake = i; break; }
        }
        if (keepsake < 0) throw new IllegalArgumentException("Place something of theirs in the ring, bearing their name.");

        // Pay: 500 of a charged stone if one sits in the ring, otherwise a sickness and health drops to one.
        ItemStack stone = ring.stone();
        // The payment method is decided here but nothing is spent yet. The stone counts only if
        // the wyrdstones switch is on and its charge is at least 500.
        boolean paidWithStone = !stone.m_41619_() && Config.on("wyrdstones")
                && Wyrdstones.charge(p, stone) >= 500;

        Map<String, Integer> weights = new LinkedHashMap<>();
        // Each entry must be "name:weight", for example "mana_scar:3". An entry with no colon or a
        // non-numeric weight throws, and a repeated name keeps the last weight.
        for (String w : Config.ROAD_TOLL_WEIGHTS.get()) weights.put(w.split(":")[0], Integer.parseInt(w.split(":")[1]));
        Set<String> unsupported = new HashSet<>();
        unsupported.add("years");                // years cannot be taken as a mark
        // With at most one non-margin formula known, no memory can be torn out.
        if (State.strings(state, "formulas").stream()
                .filter(id -> Formulas.get(id) != null && !Formulas.get(id).margins()).count() <= 1)
            unsupported.add("memory");
        // The random generator is seeded from the player's own random source. Tolls.pick is given
        // the character's existing marks and the excluded kinds.
        String mark = Tolls.pick(weights, State.strings(state, "marks"), unsupported, new Random(p.m_217043_().m_188505_()));

        // The keepsake is consumed only after every check and the mark pick have succeeded, so any
        // earlier failure leaves the ring's inventory untouched.
        ring.inventory.m_8020_(keepsake).m_41774_(1);
        if (paidWithStone) Wyrdstones.drain(p, stone, 500);
        else {
            p.m_21153_(1);                       // health drops to one
            p.m_7292_(new MobEffectInstance(Content.TOLL_SICK.get(), 1200));
        }
        String torn = applyMark(p, state, mark);
        // addExact throws on overflow instead of wrapping the counter to a negative value.
        state.m_128356_("tollTurns", Math.addExact(state.m_128454_("tollTurns"), 1));
        state.m_128359_("tollDead", name);

        Wake.cross(p, state, "tolled");
        State.get(p.f_8924_).force(p.f_8924_);
        Chronicle.audit(p.f_8924_, "silence road=toll character=" + Mana.id(p) + " mark=" + mark
                + (torn.isEmpty() ? "" : " memory=" + torn) + " dead=" + chosen.deadId());
        Chronicle.event(p.f_8924_, "silence", Mana.id(p), Map.of("road", "toll"));
        Hooks.post(new Hooks.ForbiddenTurn(p, mark));
        Hooks.post(new Hooks.SilenceCrossed(p, "toll"));
        Forbidden.formNamed(p, ringPos, name);
        Silence.begin(p, "tolled", Map.of("lost", name, "toll", mark, "torn", torn));
    }

    static String applyMark(ServerPlayer p, CompoundTag state, String mark) {
        State.add(state, "marks", mark);                       // all marks stack
        String torn = "";
        switch (mark) {
            case "mana_scar" -> {
                double old = state.m_128459_("max");
                // Max mana drops by a quarter but never below 1, and the amount lost is added to
                // manaScarLoss. For example, max 100 becomes 75 and manaScarLoss grows by 25; max
                // 1 stays 1 and adds 0. Current mana is then clamped to the new max.
                state.m_128347_("max", Math.max(1, old * 0.75));
                state.m_128347_("manaScarLoss", state.m_128459_("manaScarLoss") + old - state.m_128459_("max"));
                state.m_128347_("mana", Math.min(state.m_128459_("max"), state.m_128459_("mana")));
            }
            // The torn memory returned here is what toll writes to the audit and passes to Silence
            // as "torn"; it stays empty for every other mark.
            case "memory" -> torn = Book.tearOut(p, state);
            default -> {}
        }
        State.get(p.f_8924_).changed(state);
        return torn;
    }

    static void once(CompoundTag state) {
        // This Wake check is the single gate that makes every road one-time, whichever road was
        // taken before.
        if (Wake.seen(state)) throw new IllegalArgumentException("You have already been to the Silence. It does not take anyone twice.");
    }

    /** Witness the Turning — requires every Witnessing kept, the open gate and standing at the Wound. */
    public static void witness(ServerPlayer p, String offering) {
        if (!Config.on("road_witness")) throw new IllegalArgumentException("Nothing answers.");
        CompoundTag state = Mana.state(p);
        once(state);
        if (!Witnessings.allKept(state)) throw new IllegalArgumentException("Seven things are still unkept.");
        if (!state.m_128471_("woundGate")) throw new IllegalArgumentException("The way to the Wound is not yet open to you.");
        if (!Unremembered.reachedWound(p)) throw new IllegalArgumentException("You are not at the Wound.");
        // The offering is chosen, and never coin. A formula offered leaves the book and is recorded as forgotten.
        String given;
        if (offering.startsWith("formula:")) {
            // Strips the eight-character "formula:" prefix to leave the formula id.
            String id = offering.substring(8);
            Set<String> book = State.strings(state, "formulas");
            // The book is written back only when the id was in it and names an existing formula
            // that is not a margin; otherwise the offering is refused.
            if (!book.remove(id) || Formulas.get(id) == null || Formulas.get(id).margins())
                throw new IllegalArgumentException("Offer a formula from your book.");
            State.set(state, "formulas", book);
            State.add(state, "forgotten", id);
            given = "formula " + id;
        } else switch (offering) {
            case "cherished_item" -> {
                ItemStack held = p.m_21205_();
                // An empty hand, or an item that Matter excludes, is refused; the message tells
                // the player coin will not do.
                if (held.m_41619_() || Matter.excluded(ForgeRegistries.ITEMS.getKey(held.m_41720_()).toString()))
                    throw new IllegalArgumentException("Hold what you would give. Not coin.");
                given = "item " + ForgeRegistries.ITEMS.getKey(held.m_41720_());
                // The offered item leaves the main hand by being replaced with the empty stack.
                p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            }
            case "mana_slice" -> {
                double old = state.m_128459_("max");
                // Max mana drops by a tenth with a floor of 1, for example 100 to 90; unlike
                // mana_scar, no loss is recorded.
                state.m_128347_("max", Math.max(1, old * 0.9));
                state.m_128347_("mana", Math.min(state.m_128459_("max"), state.m_128459_("mana")));
                given = "mana";
            }
            case "scar" -> { state.m_128379_("witnessScar", true); given = "scar"; }
            default -> throw new IllegalArgumentException("Choose what to give.");
        }
        state.m_128359_("offering", given);
        Wake.cross(p, state, "witnessed");
        State.get(p.f_8924_).force(p.f_8924_);
        Unremembered.finish(p);
        Chronicle.audit(p.f_8924_, "silence road=witness character=" + Mana.id(p) + " offering=" + given);
        Chronicle.event(p.f_8924_, "silence", Mana.id(p), Map.of("road", "witness"));
        Hooks.post(new Hooks.SilenceCrossed(p, "witness"));
        // For a formula offering, Silence receives just "formula", not the id.
        Silence.begin(p, "witnessed", Map.of("offering", offering.contains(":") ? "formula" : offering));
    }

    /** Crowned — 2,500 Lives of a charged life stone in an idle ring. */
    public static void crown(ServerPlayer p, BlockPos ringPos) {
        if (!Config.on("road_crown")) throw new IllegalArgumentException("Nothing answers.");
        CompoundTag state = Mana.state(p);
        once(state);
        if (!(p.m_284548_().m_7702_(ringPos) instanceof RingEntity ring) || p.m_20238_(ringPos.m_252807_()) > 16
                || ring.active()) throw new IllegalArgumentException("Stand at a full ring.");
        ItemStack stone = ring.stone();
        // A stone that Wyrdstones cannot identify gives null; otherwise its record is looked up in
        // the saved stones map.
        CompoundTag wyrd = Wyrdstones.id(stone) == null ? null
                : State.get(p.f_8924_).stones.get(Wyrdstones.id(stone));
        // The stone's record must be flagged as a life stone and hold a charge of at least 2500.
        if (wyrd == null || !wyrd.m_128471_("life") || wyrd.m_128451_("charge") < 2500)
            throw new IllegalArgumentException("Only a stone heavy with lives opens this door.");
        // The charge is drained before the crown_bound mark is added, so the mark is set only once
        // the cost has been paid.
        Wyrdstones.drain(p, stone, 2500);
        State.add(state, "marks", "crown_bound");

        Wake.cross(p, state, "crown");
        State.get(p.f_8924_).force(p.f_8924_);
        Chronicle.audit(p.f_8924_, "silence road=crown character=" + Mana.id(p) + " stone=" + Wyrdstones.id(stone));
        Chronicle.event(p.f_8924_, "silence", Mana.id(p), Map.of("road", "crown"));
        Hooks.post(new Hooks.SilenceCrossed(p, "crown"));
        Silence.begin(p, "crown", Map.of());
    }

    public static boolean crownBound(MinecraftServer server, String character) {
        // Looks up saved character state by character id; an unknown character returns false.
        CompoundTag s = State.get(server).characters.get(character);
        return s != null && State.strings(s, "marks").contains("crown_bound");
    }

    private Roads() {}
}

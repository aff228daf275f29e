/*
 * Keeps the Unfinished Work's data in the character's Mana state tag and turns it into the book
 * payload. grant, note and tearOut edit that tag and then call State.get(...).changed(state), so
 * each edit is reported after it is made. open checks that the stack's bound character matches the
 * player's, then sends a "book" screen packet whose payload comes from describe and whose colour
 * comes from houseColour. Refusals are thrown as IllegalArgumentException with a message for the
 * player, which BookItem shows.
 */
package xyz.fennerix.wending;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.roster.RosterCharacter;
import xyz.fennerix.wending.core.FormulaSpec;
import xyz.fennerix.wending.core.Grammar;

/**
 * Presentation + serialization for the Unfinished Work.
 */
public final class Book {
    /**
     * describe sends the whole notes list, so this cap also bounds that part of the payload to 200
     * entries.
     */
    public static final int NOTE_CAP = 200;

    /** A formula id as a readable title: underscores become spaces, each word capitalised. */
    public static String title(String formula) {
        StringBuilder out = new StringBuilder();
        for (String w : formula.split("_")) {
            // Empty pieces from doubled or leading underscores are skipped, so "__iron__will"
            // becomes "Iron Will"; only each first letter changes, the rest keeps its case.
            if (w.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return out.toString();
    }


    /** Give the character its bound book once; dropped if the inventory is full. */
    public static void grant(ServerPlayer p) {
        if (!Config.on("book") || Mana.id(p) == null) return;
        CompoundTag state = Mana.state(p);
        // The bookGiven flag lives in the Mana state tag, so every later call returns here before
        // any item is built.
        if (state.m_128471_("bookGiven")) return;
        ItemStack stack = new ItemStack(AwakeningContent.BOOK.get());
        // Binds the stack to the character id; open reads this tag back and refuses any player
        // whose Mana.id differs.
        stack.m_41784_().m_128359_("auren_wending_character", Mana.id(p));
        // The owner's name is stored on the item for its tooltip.
        RosterCharacter c = AurenApi.character(p);
        if (c != null) stack.m_41784_().m_128359_("auren_wending_owner_name", c.name);
        // When m_36054_ cannot place the stack it goes to m_36176_; the flag is set either way, so
        // no second copy is given even if the dropped one is never picked up.
        if (!p.m_150109_().m_36054_(stack)) p.m_36176_(stack, false);
        state.m_128379_("bookGiven", true);
        State.get(p.f_8924_).changed(state);
        p.m_6330_(Sounds.BOOK_PAGE.get(), SoundSource.PLAYERS, 0.8F, 1.0F); // the arrival chime
    }

    /** Log an inscription attempt into the state notes, keeping only the newest NOTE_CAP. */
    public static void note(ServerPlayer p, CompoundTag state, String combo, String glyphs,
                            String grade, String sign, boolean red) {
        // The list is read, extended and written back under "notes" before changed() is called, so
        // the report covers the new entry.
        ListTag notes = state.m_128437_("notes", 10);
        CompoundTag n = new CompoundTag();
        n.m_128356_("at", System.currentTimeMillis());
        n.m_128359_("combo", combo);
        n.m_128359_("glyphs", glyphs);
        n.m_128359_("grade", grade);
        n.m_128359_("sign", sign);
        n.m_128379_("red", red);
        // After the add, entries go from index 0 until only NOTE_CAP remain, e.g. the 201st note
        // pushes out the first.
        notes.add(n);
        while (notes.size() > NOTE_CAP) notes.remove(0);
        state.m_128365_("notes", notes);
        State.get(p.f_8924_).changed(state);
    }

    /** The book payload: castable formulas, notes, grammar, fragments, hunches and awakening state. */
    public static CompoundTag describe(ServerPlayer p) {
        CompoundTag state = Mana.state(p);
        CompoundTag out = new CompoundTag();
        ListTag list = new ListTag();
        // Only ids from Godhood.castable are listed, and one with no Formulas entry is skipped
        // rather than failing the payload.
        for (String id : Godhood.castable(state)) {
            FormulaSpec f = Formulas.get(id);
            if (f == null) continue;
            CompoundTag t = new CompoundTag();
            t.m_128359_("id", id);
            t.m_128359_("verb", f.verb().id());
            t.m_128359_("kind", f.kind());
            t.m_128359_("shape", f.shape().id());
            // Modifier ids are joined with "+", e.g. ids a and b give "a+b", and a formula with
            // none gets an empty string.
            t.m_128359_("mods", String.join("+", f.modifiers().stream().map(Grammar.Modifier::id).toList()));
            t.m_128405_("mana", f.mana());
            t.m_128405_("cooldown", f.cooldown());
            t.m_128405_("tier", f.tier());
            t.m_128405_("fuel", f.fuel());
            t.m_128405_("water", f.water());
            t.m_128405_("matter", f.matterWeight());
            t.m_128359_("description", f.description());
            t.m_128379_("smudged", Formulas.smudged(state, id));
            t.m_128379_("strange", f.strange());
            t.m_128379_("margins", f.margins());
            t.m_128379_("licensed", f.licensed());
            list.add(t);
        }
        out.m_128365_("formulas", list);
        out.m_128365_("notes", state.m_128437_("notes", 10).m_6426_());
        ListTag tokens = new ListTag();
        Formulas.grammar(state).forEach(s -> tokens.add(StringTag.m_129297_(s)));
        out.m_128365_("grammar", tokens);
        ListTag frags = new ListTag();
        for (String id : State.strings(state, "fragments")) frags.add(StringTag.m_129297_(id));
        out.m_128365_("fragments", frags);
        ListTag hunches = new ListTag(); // stored per formula as "pos:glyph,pos:glyph,..."
        CompoundTag hs = state.m_128469_("hunches");
        for (String id : hs.m_128431_())
            for (String part : hs.m_128461_(id).split(",")) {
                if (part.isEmpty()) continue;
                CompoundTag h = new CompoundTag();
                h.m_128359_("formula", id);
                h.m_128405_("pos", Integer.parseInt(part.split(":")[0]));
                h.m_128405_("glyph", Integer.parseInt(part.split(":")[1]));
                hunches.add(h);
            }
        out.m_128365_("hunches", hunches);
        // The book-wide margins flag needs both Wake.full on the state and the awakening feature;
        // it is separate from each formula's own margins value.
        out.m_128379_("margins", Wake.full(state) && Config.on("awakening"));
        out.m_128359_("road", Wake.road(state));
        out.m_128359_("title", Wake.title(state));
        out.m_128359_("listenerLine", state.m_128461_("listenerLine"));
        out.m_128365_("witness", state.m_128469_("witness").m_6426_());
        out.m_128379_("respecOffer", state.m_128471_("respecOffer"));
        out.m_128379_("showFormulas", state.m_128471_("showFormulas"));
        out.m_128379_("showToll", state.m_128471_("showToll"));
        return out;
    }

    /**
     * Open the Unfinished Work. Only the character the book is bound to can read it.
     */
    public static void open(ServerPlayer p, ItemStack stack) {
        if (!Config.on("book"))
            throw new IllegalArgumentException("The Unfinished Work is closed for now.");
        // An untagged stack gives an empty owner, and owner is the receiver of equals, so a player
        // with a null Mana.id is refused instead of throwing a NullPointerException.
        String owner = stack.m_41782_() ? stack.m_41783_().m_128461_("auren_wending_character") : "";
        if (!owner.equals(Mana.id(p))) throw new IllegalArgumentException("The pages are blank to you.");
        CompoundTag packet = new CompoundTag();
        packet.m_128359_("screen", "book");
        packet.m_128359_("character", Mana.id(p));
        packet.m_128365_("book", describe(p));
        packet.m_128405_("colour", houseColour(p));
        // Takes a Mana snapshot with an empty tag, where BenchBlock uses "bench", before the
        // packet goes out.
        Mana.snapshot(p, "");
        Network.send(p, packet);
        p.m_284548_().m_5594_(null, p.m_20183_(), Sounds.BOOK_PAGE.get(), SoundSource.PLAYERS, 0.6F, 1.0F);
        Effects.performance(p, "book");
    }

    /** The book's colour: the colour stored in state, else the character's house colour, else a default. */
    static int houseColour(ServerPlayer p) {
        RosterCharacter c = AurenApi.character(p);
        CompoundTag s = Mana.state(p);
        // A stored "colour" wins over the roster; 0xA6B59A is used only when there is no stored
        // colour and AurenApi.character returns null.
        return s.m_128441_("colour") ? s.m_128451_("colour")
                : c == null ? 0xA6B59A : c.houseColour();
    }

    /**
     * Forget one random formula from the book (never a margins formula). The equipped power clears when it is
     * the one lost. Returns the id lost, or "" when there was nothing to lose.
     */
    public static String tearOut(ServerPlayer p, CompoundTag state) {
        List<String> pool = new ArrayList<>();
        // The pool leaves out margins formulas and ids with no Formulas entry, so neither can be
        // torn out; with an empty pool nothing in state changes.
        for (String id : State.strings(state, "formulas")) {
            FormulaSpec f = Formulas.get(id);
            if (f != null && !f.margins()) pool.add(id);
        }
        if (pool.isEmpty()) return "";
        String id = pool.get(p.m_217043_().m_188503_(pool.size()));
        // The set is read again, edited and written back with State.set so the removal reaches the
        // tag.
        Set<String> book = State.strings(state, "formulas");
        book.remove(id);
        State.set(state, "formulas", book);
        State.add(state, "forgotten", id);
        if (state.m_128461_("equippedPower").equals(id)) state.m_128473_("equippedPower");
        State.get(p.f_8924_).changed(state);
        return id;
    }

    private Book() {
    }
}

/*
 * Fills the Otherworld extension points with this mod's behaviour: MEMORY, five named entries in
 * RITE_EFFECTS and one CHRONICLE listener. Each rite effect reads or changes the player's state
 * tag from Mana.state. It returns whether it took effect, and returns false when there was nothing
 * to act on.
 */
package xyz.fennerix.wending;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import xyz.fennerix.auren.otherworld.AurenAudit;
import xyz.fennerix.auren.otherworld.OwData;
import xyz.fennerix.auren.otherworld.OwHooks;
import xyz.fennerix.auren.otherworld.Rolls;
import xyz.fennerix.wending.core.FormulaSpec;

/**
 * Registers this mod's handlers with the Otherworld hooks: memory, rite effects and chronicle.
 */
public final class OtherworldHooks {
    private OtherworldHooks() {}

    public static void register() {
        // A player without a character id yields ""; otherwise the result is Book.tearOut on their
        // state.
        OwHooks.MEMORY = p -> Mana.id(p) == null ? "" : Book.tearOut(p, Mana.state(p));

        OwHooks.RITE_EFFECTS.put("gift_hunch", (p, c, params, grade, company) -> {
            CompoundTag st = Mana.state(p);
            ArrayList<String> pool = new ArrayList<>();
            // The pool holds every formula that is neither known nor forbidden. Rolls.roll, keyed
            // by "gift.hunch" and the character id, picks an index into it.
            for (String id : Formulas.all().keySet()) {
                if (!Formulas.known(st).contains(id) && !Formulas.get(id).forbidden()) pool.add(id);
            }
            if (pool.isEmpty()) return false;
            String id = pool.get(Rolls.roll(p.f_8924_, "gift.hunch", Mana.id(p), pool.size()));
            String line = Formulas.hunch(p, st, id);
            // An empty hunch line counts as no effect, so nothing is sent.
            if (line.isEmpty()) return false;
            p.m_213846_(Component.m_237113_(line).m_130940_(ChatFormatting.ITALIC));
            return true;
        });
        OwHooks.RITE_EFFECTS.put("gift_formula", (p, c, params, grade, company) -> {
            CompoundTag st = Mana.state(p);
            Set<String> forgotten = State.strings(st, "forgotten");
            ArrayList<String> pool = new ArrayList<>();
            for (var e : Formulas.all().entrySet()) {
                FormulaSpec f = e.getValue();
                // This pool is narrower than the hunch pool: forgotten formulas, margin formulas
                // and anything above tier 2 are also left out.
                if (!Formulas.known(st).contains(e.getKey()) && !forgotten.contains(e.getKey())
                        && !f.forbidden() && !f.margins() && f.tier() <= 2) pool.add(e.getKey());
            }
            if (pool.isEmpty()) return false;
            Formulas.learn(p, st, pool.get(Rolls.roll(p.f_8924_, "gift.formula", Mana.id(p), pool.size())), true);
            return true;
        });
        OwHooks.RITE_EFFECTS.put("gift_toll_eased", (p, c, params, grade, company) -> {
            CompoundTag st = Mana.state(p);
            Set<String> marks = State.strings(st, "marks");
            if (marks.isEmpty()) return false;
            Set<String> eased = State.strings(st, "easedMarks");
            // Eases one mark per rite. For example, with marks a and b and only a eased, b is
            // added and the loop stops. If every mark is already eased, nothing is written and
            // false is returned.
            boolean easedOne = false;
            for (String m : marks) {
                if (eased.add(m)) { easedOne = true; break; }   // ease only the first mark not yet eased
            }
            if (!easedOne) return false;
            State.set(st, "easedMarks", eased);
            // State.get(...).changed is told about the edited tag only after easedMarks has been
            // written into it.
            State.get(p.f_8924_).changed(st);
            return true;
        });
        OwHooks.RITE_EFFECTS.put("gift_relic", (p, c, params, grade, company) -> {
            // This effect only writes an audit line; no item is touched here.
            AurenAudit.line(p.f_8924_, "a relic held by " + Mana.id(p) + " was made whole");
            return true;
        });
        OwHooks.RITE_EFFECTS.put("wyrdstone", (p, c, params, grade, company) -> {
            try {
                ItemStack stone = Wyrdstones.completeRitual(p);
                // When m_36054_ reports false, the stone is passed to m_36176_ instead.
                if (!p.m_150109_().m_36054_(stone)) p.m_36176_(stone, false);
                return true;
            } catch (IllegalArgumentException e) {
                AurenAudit.line(p.f_8924_, "making a wyrdstone failed: " + e.getMessage());
                return false;
            }
        });

        // Every kind is recorded as otherworld_<kind>. A null character or text becomes "", which
        // Map.of requires because it rejects null values, and a 450-character text is cut to its
        // first 300.
        OwHooks.CHRONICLE.add((srv, kind, character, text) -> {
            // The long_gone kind also sets elfhameOpen in the OwData root and calls m_77762_ on
            // it.
            if (kind.equals("long_gone")) {
                OwData.get(srv).root.m_128379_("elfhameOpen", true);
                OwData.get(srv).m_77762_();
            }
            /* chronicle text is capped at 300 characters */
            Chronicle.event(srv, "otherworld_" + kind, character == null ? "" : character,
                    Map.of("text", text == null ? "" : (text.length() > 300 ? text.substring(0, 300) : text)));
        });
    }
}

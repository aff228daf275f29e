/*
 * Keeps a character's Silence state in its saved tag: whether the Silence was crossed, which road
 * was taken, and the title that follows from it. cross records the crossing once and marks the
 * shared State as changed so it gets saved. The circleless turn runs in two steps: turnOutput
 * checks the held stack, the free slot and the stone weights and returns a count, then turn spends
 * nine stones and hands out that count.
 */
package xyz.fennerix.wending;

import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import xyz.fennerix.wending.core.Matter;
import xyz.fennerix.wending.core.PowerSpec;

// The Silence rite, its roads, and the Wake-touched circleless turn.
public final class Wake {
    public static final String TOLLED = "tolled";
    public static final String WITNESSED = "witnessed";
    public static final String CROWN = "crown";

    /**
     * Reads the boolean flag that cross sets; it stays false until cross runs.
     */
    public static boolean seen(CompoundTag state) { return state.m_128471_("silenceSeen"); }
    public static String road(CompoundTag state) { return state.m_128461_("awakened"); }
    /**
     * Full Awakening needs both the crossing flag and one of the two major roads. A road that is
     * neither TOLLED nor WITNESSED gives false here and in lesser.
     */
    public static boolean full(CompoundTag state) { return seen(state) && (road(state).equals(TOLLED) || road(state).equals(WITNESSED)); }
    public static boolean lesser(CompoundTag state) { return seen(state) && road(state).equals(CROWN); }

    public static String title(CompoundTag state) {
        return switch (road(state)) {
            case TOLLED -> "Tolled";
            case WITNESSED -> "Witnessed";
            case CROWN -> "Crown-bound";
            // Any other road string, including none stored, gives an empty title.
            default -> "";
        };
    }

    // The displayed class title.
    public static String classTitle(CompoundTag state) {
        // Godhood comes first and Awakening second, so a God who also crossed the Silence still
        // shows "God".
        if (Godhood.is(state)) return "God";
        if (seen(state)) return title(state);
        Set<String> skills = State.strings(state, "skills");
        // Picks the key of the first discipline whose skill value the character owns. For example,
        // an owned skill that maps back to a discipline key K gives "K Alchemist". With no match
        // it falls back to the stored "bent" string.
        String discipline = PowerSpec.DISCIPLINES.entrySet().stream()
                .filter(e -> skills.contains(e.getValue()))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(state.m_128461_("bent"));
        return discipline + " Alchemist";
    }

    public static void cross(ServerPlayer p, CompoundTag state, String road) {
        // A crossing is final, so a second call is refused before any field is written.
        if (seen(state)) throw new IllegalArgumentException("The Silence has already been crossed.");
        state.m_128379_("silenceSeen", true);
        state.m_128359_("awakened", road);
        state.m_128356_("crossedAt", System.currentTimeMillis());
        State.add(state, "skills", "silence_seen");
        // Marks the shared state as dirty so the new flags, road, timestamp and skill are
        // persisted.
        State.get(p.f_8924_).changed(state);
        Wending.LOG.info("[Wending] Character {} crossed the Silence by the {} road", Mana.id(p), road);
    }

    // The Wake-touched turn needs nine cobblestone in hand and a free inventory slot.
    public static int turnOutput(ServerPlayer p) {
        if (!seen(Mana.state(p))) throw new IllegalArgumentException("Only the Wake-touched turn without a circle.");
        if (!p.m_21205_().m_150930_(Items.f_42594_) || p.m_21205_().m_41613_() < 9) {
            throw new IllegalArgumentException("Hold at least nine cobblestone for the circleless turn.");
        }
        if (p.m_150109_().m_36062_() < 0) {
            throw new IllegalArgumentException("Make room for the turned stone.");
        }
        var input = Kinds.of(new ItemStack(Items.f_42594_));
        var output = Kinds.of(new ItemStack(Items.f_42018_));
        if (input == null || output == null || input.kind() != output.kind()) throw new IllegalArgumentException("Stone exchange data is unavailable.");
        // Nine input stones are valued by weight and converted into output units after the
        // configured loss. The guard above requires both items to share one kind, so the two
        // weights can be compared.
        long units = Matter.output(9L * input.weight(), output.weight(), Config.LOSS.get());
        // The result is capped at one stack. If Matter.output gives 80 units, count is 64; if it
        // gives 0, the next line refuses.
        int count = (int) Math.min(64, units);
        if (count < 1) throw new IllegalArgumentException("That loss leaves no finished stone.");
        return count;
    }

    // Consume exactly the nine stones named in turnOutput and add the resulting whole stones.
    public static void turn(ServerPlayer p, int count) {
        // Does not re-check the hand. Callers must pass a count from turnOutput that was just
        // validated for this player.
        p.m_21205_().m_41774_(9);
        ItemStack result = new ItemStack(Items.f_42018_, count);
        result.m_41784_().m_128379_("auren_wending_wended", true);
        // Stone that does not fit in the inventory is dropped at the player instead of being lost.
        if (!p.m_150109_().m_36054_(result)) p.m_36176_(result, false);
        Hooks.post(new Hooks.WendingCompleted(p, 9));
    }

    private Wake() {}
}

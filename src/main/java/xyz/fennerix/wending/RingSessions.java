/*
 * Runs the server side of a ring menu in three steps: list what can be chosen, preview one choice,
 * then confirm it. options sends the client either eligible items or recipes, depending on the
 * ring's purpose. preview plans a selection, stores a Quote for the player and sends a summary.
 * confirm uses that quote only once and starts the ring only if nothing has changed since the
 * preview. The static quotes map is the only state shared between calls, so preview must come
 * before every confirm.
 */
package xyz.fennerix.wending;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.wending.core.Matter;

public final class RingSessions {
    public static void options(ServerPlayer p, RingEntity ring) {
        CompoundTag packet = new CompoundTag();
        ListTag options = new ListTag();
        // Reshape rings offer single items, sorted by registry key so the list order is the same
        // on every call; any other purpose offers the recipes that carry that purpose.
        if (ring.purpose.equals("Reshape")) {
            for (Item item : Kinds.items().stream()
                    .sorted(Comparator.comparing(i -> ForgeRegistries.ITEMS.getKey(i).toString())).toList()) {
                Matter.Entry kind = Kinds.of(new ItemStack(item));
                // An item is skipped if it has no matter kind, is not allowed for this player, or
                // needs a kind the player cannot work; Flesh is also skipped unless the
                // "forbidden" switch is on.
                if (kind == null || !Kinds.allowed(p, item) || !Skills.canWork(p, kind.kind())
                        || kind.kind() == Matter.Kind.Flesh && !Config.on("forbidden")) {
                    continue;
                }
                options.add(StringTag.m_129297_(ForgeRegistries.ITEMS.getKey(item).toString()));
                // The check runs after each add, so the list holds at most 256 entries and the
                // remaining items are never looked at.
                if (options.size() >= 256) {
                    break;
                }
            }
        } else {
            for (var entry : Recipes.all.entrySet()) {
                if (!entry.getValue().purpose().equals(ring.purpose)) {
                    continue;
                }
                // A recipe with an empty skill is open to everyone. Recipe keys get a "recipe:"
                // prefix so they can be told apart from the plain item keys sent for Reshape.
                if (entry.getValue().skill().isEmpty()
                        || State.strings(Mana.state(p), "skills").contains(entry.getValue().skill())) {
                    options.add(StringTag.m_129297_("recipe:" + entry.getKey()));
                }
            }
        }
        packet.m_128365_("ringOptions", options);
        packet.m_128359_("ringPurpose", ring.purpose);
        Network.send(p, packet);
    }

    public static void preview(ServerPlayer p, String selection) {
        // If the player's open container is not a ring menu, or the menu's own check fails,
        // nothing is sent and no quote is stored.
        if (!(p.f_36096_ instanceof RingMenu menu) || !menu.m_6875_(p)) {
            return;
        }
        RingPlanner.Plan plan = RingPlanner.plan(p, menu.ring, selection);
        // Any earlier quote for this player is replaced. The expiry is game time plus 200, so a
        // preview at tick 1000 expires at 1200, and a confirm at tick 1200 still passes because
        // confirm tests with strict less-than.
        quotes.put(p.m_20148_(), new Quote(menu.f_38840_, Mana.id(p), selection, menu.ring.fingerprint(),
                plan.fingerprint(), p.m_9236_().m_46467_() + 200));
        CompoundTag packet = new CompoundTag();
        CompoundTag preview = new CompoundTag();
        preview.m_128359_("selection", selection);
        preview.m_128347_("toll", plan.toll());
        preview.m_128405_("ticks", plan.ticks());
        // The forbidden label takes priority over healing, and healing over outputs. Outputs are
        // shown as each stack's count and name, joined by List.toString into a bracketed list.
        preview.m_128359_("outputs", plan.forbidden()
                ? "The Forbidden Turn"
                : plan.healing() > 0
                    ? "Mend " + plan.healing() + " health"
                    : plan.outputs().stream()
                        .map(stack -> stack.m_41613_() + " × " + stack.m_41786_().getString()).toList().toString());
        packet.m_128365_("preview", preview);
        Network.send(p, packet);
    }

    public static void confirm(ServerPlayer p, String selection) {
        if (!(p.f_36096_ instanceof RingMenu menu) || !menu.m_6875_(p)) {
            return;
        }
        // The quote is removed before it is checked, so a failed confirm also discards it and the
        // player has to preview again.
        Quote quote = quotes.remove(p.m_20148_());
        if (quote == null || quote.menu != menu.f_38840_ || !quote.character.equals(Mana.id(p))
                || !quote.selection.equals(selection) || !quote.inventory.equals(menu.ring.fingerprint())
                || quote.expires < p.m_9236_().m_46467_()) {
            throw new IllegalArgumentException("Preview the current inputs before confirming.");
        }
        // The plan is rebuilt and its fingerprint compared, which catches any change that affects
        // the plan even when the ring inventory fingerprint is unchanged.
        RingPlanner.Plan plan = RingPlanner.plan(p, menu.ring, selection);
        if (!quote.plan.equals(plan.fingerprint())) {
            throw new IllegalArgumentException("The Toll or result changed; preview again.");
        }
        menu.ring.begin(p, plan);
    }

    /**
     * Removes the player's pending quote so a stale preview cannot be confirmed later.
     */
    public static void logout(UUID id) {
        quotes.remove(id);
    }

    private record Quote(int menu, String character, String selection, String inventory, String plan, long expires) {}

    /**
     * Holds at most one pending quote per player UUID; each entry is replaced by preview and
     * removed by confirm or logout.
     */
    private static final Map<UUID, Quote> quotes = new HashMap<>();
}

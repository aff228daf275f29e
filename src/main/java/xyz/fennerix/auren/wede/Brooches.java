/*
 * Keeps each server player's brooch and house cloaks in step with the active character.
 * onPlayerTick runs reconcile about once a second per player. reconcile finds the character in the
 * roster, has Garments redress its cloaks and works out the wanted brooch. It then clears every
 * other brooch from the worn slot and the inventory and hands out the wanted one if none was
 * found. onToss cancels the toss of any brooch item, tagged or not.
 */
package xyz.fennerix.auren.wede;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;

import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.character.CharacterService;
import xyz.fennerix.auren.roster.RosterCharacter;
import xyz.fennerix.auren.roster.RosterService;

/**
 * Rung brooches: an active character whose house rung has rank 2 or higher
 * wears that rung's brooch, bound to the character. Any other brooch on the
 * player is removed, and brooches cannot be tossed.
 */
public final class Brooches {
    /** Lowest rung rank that earns a brooch. */
    private static final int FIRST_PINNED = 2;

    private Brooches() {}

    /**
     * What reconcile wants worn: the rung rank, the rung name (empty when the roster has none) and
     * the character id; a null Want means no brooch is earned.
     */
    private record Want(int rank, String name, String characterId) {}

    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) return;
        // Once a second, staggered per player.
        if (player.f_19797_ % 20 != 7 || !player.m_6084_()) return;
        reconcile(player);
    }

    public static void onToss(ItemTossEvent event) {
        if (event.getEntity().m_32055_().m_150930_(WedeRegistry.BROOCH.get())) event.setCanceled(true);
    }

    /**
     * Brings the player's cloaks and brooch back to what this character earned,
     * cheaply and idempotently.
     */
    public static void reconcile(ServerPlayer player) {
        // First the house cloaks, then which brooch is earned.
        Optional<String> id = CharacterService.activeCharacterId(player.m_20148_());
        // With no active character, want stays null, so every brooch found below is removed.
        Want want = null;
        if (id.isPresent()) {
            RosterCharacter c = RosterService.charactersOf(player.m_20148_()).stream()
                    .filter(ch -> ch.id.equals(id.get())).findFirst().orElse(null);
            // Returning here leaves all brooches untouched, unlike the no-character case.
            if (c == null) return; // character not in the roster; try again later
            if (c.house != null) {
                Garments.redress(player, c.house); // the house's weave and second shade, if set
                // Returning with no rung also leaves any brooch in place, even one from an earlier
                // rung.
                if (c.house.rungRank == null) return;   // no rung
                // Rank 0 or 1 leaves want null and strips every brooch; for example, rank 3 with a
                // null name gives Want(3, "", id).
                if (c.house.rungRank >= FIRST_PINNED) {
                    want = new Want(c.house.rungRank, c.house.rungName == null ? "" : c.house.rungName, id.get());
                }
            }
        }

        boolean have = false;
        ItemStack worn = Worn.get(player, "brooch");
        if (!worn.m_41619_()) {
            // The name is not compared, so a worn brooch from a since-renamed rung is kept with
            // its old name.
            if (want != null && BroochItem.is(worn, want.rank(), want.characterId())) have = true;
            else Worn.set(player, "brooch", ItemStack.f_41583_); // wrong owner or unearned: remove it
        }
        Inventory inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (!stack.m_150930_(WedeRegistry.BROOCH.get())) continue;
            // Only the first matching brooch is kept; once have is true, every later brooch,
            // including a matching copy, is cleared.
            if (want != null && !have && BroochItem.is(stack, want.rank(), want.characterId())) {
                have = true;
                // The earned brooch in the inventory: wear it if the slot is free.
                if (Worn.get(player, "brooch").m_41619_() && Worn.set(player, "brooch", stack.m_41777_())) {
                    inv.m_6836_(i, ItemStack.f_41583_);
                }
                continue;
            }
            inv.m_6836_(i, ItemStack.f_41583_);
        }

        // A new brooch is made only when none matched anywhere. If both the worn slot and the
        // inventory refuse it, nothing is logged and a later pass tries again.
        if (want != null && !have) {
            ItemStack brooch = BroochItem.of(want.rank(), want.name(), want.characterId());
            // If it cannot be worn, it goes into the inventory; if neither works, try again later.
            if (!Worn.set(player, "brooch", brooch) && !inv.m_36054_(brooch)) return;
            AurenMod.LOG.info("Auren: {} ({}) now wears the brooch of rung {} ({})",
                    player.m_36316_().getName(), want.characterId(), want.rank(), want.name());
        }
    }
}

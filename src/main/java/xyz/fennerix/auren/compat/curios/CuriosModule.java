/*
 * Bridges the player's Curios inventory into the snapshot module registry under the key curios,
 * storing Curios' own saved inventory list in an Inventory entry of the section. Capture and clear
 * work through the player's Curios handler only when it resolves, while apply requires it and
 * throws otherwise. The counting and unknown-item methods read only the stored section, gathering
 * the equipped and cosmetic item lists of every slot type through one helper.
 */
package xyz.fennerix.auren.compat.curios;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.character.Snapshot;
import xyz.fennerix.auren.compat.ExtraInventories;

/**
 * Swaps the Curios-managed player inventory with the character, as an
 * {@link ExtraInventories} module.
 *
 * <p>The section it writes is Curios' own {@code saveInventory} shape; {@link #unknownItems}
 * scans the equipped and cosmetic stack lists in it.
 */
public final class CuriosModule implements ExtraInventories.Module {
    /**
     * Called once where Curios is present; the new instance joins the shared module list and the
     * log line records it.
     */
    public static void register() {
        ExtraInventories.register(new CuriosModule());
        AurenMod.LOG.info("Auren: Curios is installed; its inventory is swapped with the character");
    }

    @Override
    public String key() {
        return "curios";
    }

    private static Optional<ICuriosItemHandler> handler(ServerPlayer player) {
        return CuriosApi.getCuriosInventory(player).resolve();
    }

    @Override
    @Nullable
    public CompoundTag capture(ServerPlayer player) {
        Optional<ICuriosItemHandler> handler = handler(player);
        if (handler.isEmpty()) {
            // Keep the previous section rather than save a false "empty" over the character's kit.
            AurenMod.LOG.warn("Auren: {} has no Curios inventory to capture; their saved Curios section is kept as it was",
                player.m_36316_().getName());
            return null;
        }
        CompoundTag section = new CompoundTag();
        section.m_128365_("Inventory", handler.get().saveInventory(false));
        return section;
    }

    @Override
    public void clear(ServerPlayer player) {
        // Without a handler nothing is cleared and no error is raised, unlike apply.
        handler(player).ifPresent(h -> {
            // Both the equipped and the cosmetic stacks of every slot type are emptied.
            for (ICurioStacksHandler slots : h.getCurios().values()) {
                empty(slots.getStacks());
                empty(slots.getCosmeticStacks());
            }
        });
    }

    private static void empty(IDynamicStackHandler stacks) {
        // Each slot is overwritten with the empty stack in turn, and the slot count is reread on
        // every pass.
        for (int i = 0; i < stacks.getSlots(); i++) stacks.setStackInSlot(i, ItemStack.f_41583_);
    }

    @Override
    public void apply(ServerPlayer player, CompoundTag section) {
        // Throws when no handler resolves, so a stored section is never dropped without notice;
        // ExtraInventories.apply reaches this only when the snapshot has a curios section.
        ICuriosItemHandler h = handler(player).orElseThrow(() ->
            new IllegalStateException("no Curios inventory on " + player.m_36316_().getName()));
        // 10 asks for a list of compounds, matching the per-slot-type entries saveInventory wrote.
        h.loadInventory(section.m_128437_("Inventory", 10));
        h.handleInvalidStacks();
    }

    @Override
    public List<String> unknownItems(CompoundTag section) {
        // A LinkedHashSet reports each unknown id once, in first-seen order.
        Set<String> unknown = new LinkedHashSet<>();
        for (ListTag items : stackLists(section)) Snapshot.scan(items, unknown);
        return new ArrayList<>(unknown);
    }

    @Override
    public int itemCount(CompoundTag section) {
        int n = 0;
        // Counts list entries, one per saved stack; a slot type with two equipped entries and one
        // cosmetic entry adds 3.
        for (ListTag items : stackLists(section)) n += items.size();
        return n;
    }

    /** Every stack list in the section — the equipped and cosmetic copies, every slot type. */
    private static List<ListTag> stackLists(CompoundTag section) {
        List<ListTag> lists = new ArrayList<>();
        // 10 = compound tag
        for (Tag t : section.m_128437_("Inventory", 10)) {
            // The list was read as compounds, so each element is cast to one.
            CompoundTag slotType = (CompoundTag) t;
            lists.add(slotType.m_128469_("Stacks").m_128437_("Items", 10));
            lists.add(slotType.m_128469_("Cosmetics").m_128437_("Items", 10));
        }
        return lists;
    }
}

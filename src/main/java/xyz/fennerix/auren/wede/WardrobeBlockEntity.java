/*
 * Holds eighteen stacks for one wardrobe block, saves them with the block, and opens them as a
 * two-row chest menu. change runs swap for the cloak and then for the hood, and each swap reads
 * and writes the worn slot through Worn. The block is marked changed only when something moved.
 * Without Curios nothing is swapped, but the slots still work as plain storage.
 */
package xyz.fennerix.auren.wede;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Eighteen slots in two rows, and a swap of the worn cloak and hood for the ones
 * the wardrobe holds.
 */
public final class WardrobeBlockEntity extends BaseContainerBlockEntity {

    private static final int SIZE = 18;

    /**
     * Fixed at SIZE slots; an empty slot holds the empty stack, never null.
     */
    private final NonNullList<ItemStack> items = NonNullList.m_122780_(SIZE, ItemStack.f_41583_);

    public WardrobeBlockEntity(BlockPos pos, BlockState state) {
        super(WedeRegistry.WARDROBE_ENTITY.get(), pos, state);
    }

    /** Swap the cloak and hood worn for the ones the wardrobe holds. */
    public void change(ServerPlayer who) {
        // Worn slots need Curios, so without it the player gets no message at all.
        if (!Worn.available()) {
            return;
        }

        boolean changed = false;
        // |= is used rather than ||, so the hood is still swapped when the cloak already was.
        changed |= swap(who, Worn.CLOAK, Garments::isCloak);
        changed |= swap(who, Worn.HOOD, Garments::isHood);

        if (changed) {
            m_6596_();
            who.m_9236_().m_5594_(null, this.f_58858_, SoundEvents.f_11678_, SoundSource.PLAYERS, 0.8F, 1.0F);
        }

        // The player is told either way, so using the wardrobe with nothing to trade still gets an
        // answer.
        who.m_5661_(Component.m_237115_(changed ? "block.auren.wardrobe.changed" : "block.auren.wardrobe.nothing"), true);
    }

    /**
     * Trade one slot of the wardrobe for one worn slot. If the wardrobe holds the given
     * kind, it comes out and what was worn goes in; otherwise, if something is worn and
     * there is room, the wardrobe takes it off.
     */
    private boolean swap(ServerPlayer wearer, String worn, Predicate<ItemStack> kind) {
        ItemStack on = Worn.get(wearer, worn);
        int match = -1;
        int free = -1;
        // One pass finds both the first held garment of this kind and the first empty slot.
        for (int i = 0; i < SIZE; i++) {
            if (match < 0 && kind.test(this.items.get(i))) {
                match = i;
            }
            if (free < 0 && this.items.get(i).m_41619_()) {
                free = i;
            }
        }

        if (match >= 0) {
            ItemStack out = this.items.get(match);
            this.items.set(match, ItemStack.f_41583_);
            int put = -1;
            if (!on.m_41619_()) {
                // What was worn goes to the last empty slot, so the next swap finds
                // a different garment first.
                put = lastFree(match);
                // The match slot was just emptied, so put always names an empty slot. For example,
                // with a cloak in slot 0 and slots 1 to 17 empty, the cloak that was worn goes to
                // slot 17. A copy is stored, so the wardrobe keeps its own stack.
                this.items.set(put, on.m_41777_());
            }
            // The result of Worn.set becomes the swap's result, and it decides whether change
            // saves the block and plays the sound. If it fails, the slots are put back.
            if (Worn.set(wearer, worn, out)) {
                return true;
            }
            if (put >= 0) {
                this.items.set(put, ItemStack.f_41583_);
            }
            this.items.set(match, out);
            return false;
        }

        // Nothing of this kind held: store what is worn, if there is room.
        if (!on.m_41619_() && free >= 0) {
            this.items.set(free, on.m_41777_());
            return Worn.set(wearer, worn, ItemStack.f_41583_);
        }
        return false;
    }

    /** The last empty slot, or {@code nearest} if there is none. */
    private int lastFree(int nearest) {
        // Searches from the back.
        for (int i = SIZE - 1; i >= 0; i--) {
            if (this.items.get(i).m_41619_()) {
                return i;
            }
        }
        return nearest;
    }

    @Override
    protected Component m_6820_() {
        return Component.m_237115_("block.auren.wardrobe");
    }

    @Override
    protected AbstractContainerMenu m_6555_(int id, Inventory inventory) {
        // Two rows of nine slots, matching SIZE.
        return new ChestMenu(MenuType.f_39958_, id, inventory, this, 2);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Clearing first means a slot missing from the saved tag comes back empty instead of
        // keeping an old stack.
        this.items.clear();
        ContainerHelper.m_18980_(tag, this.items);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        ContainerHelper.m_18973_(tag, this.items);
    }

    @Override
    public int m_6643_() {
        return SIZE;
    }

    @Override
    public boolean m_7983_() {
        return this.items.stream().allMatch(ItemStack::m_41619_);
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return this.items.get(slot);
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        // The block is marked changed only when something was actually taken.
        ItemStack taken = ContainerHelper.m_18969_(this.items, slot, amount);
        if (!taken.m_41619_()) {
            this.m_6596_();
        }
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        // Unlike removal by count, this does not mark the block changed.
        return ContainerHelper.m_18966_(this.items, slot);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        this.items.set(slot, stack);
        this.m_6596_();
    }

    @Override
    public boolean m_6542_(Player player) {
        return Container.m_272074_(this, player);
    }

    @Override
    public void m_6211_() {
        // Empties every slot without marking the block changed.
        this.items.clear();
    }
}

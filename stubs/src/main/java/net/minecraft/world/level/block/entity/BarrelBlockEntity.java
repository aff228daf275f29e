/* Stand-in for Minecraft's BarrelBlockEntity (1.20.1, SRG names): 27 slots of items, saved under Items, offered to Forge as an item handler. */
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.wrapper.InvWrapper;

public class BarrelBlockEntity extends BlockEntity implements Container {
    /**
     * A type of this stub's own with no valid blocks, not Minecraft's barrel type.
     */
    private static final BlockEntityType<BarrelBlockEntity> TYPE = new BlockEntityType<>(BarrelBlockEntity::new, java.util.Set.of());

    private final ItemStack[] items = new ItemStack[27];

    public BarrelBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
        Arrays.fill(items, ItemStack.f_41583_);
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        // Ignores the side and removal and gives empty for every other capability, unlike Forge's
        // barrel, which passes other capabilities to its superclass.
        return capability == ForgeCapabilities.ITEM_HANDLER ? LazyOptional.of(() -> new InvWrapper(this)).cast() : LazyOptional.empty();
    }

    /** saveAdditional: the filled slots as {Slot, id, Count, tag}. */
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        ListTag list = new ListTag();
        for (int i = 0; i < items.length; i++) {
            if (items[i].m_41619_()) continue;
            CompoundTag slot = new CompoundTag();
            slot.m_128344_("Slot", (byte) i);
            list.add(items[i].m_41739_(slot));
        }
        tag.m_128365_("Items", list);
    }

    /** clearContent */
    @Override
    public void m_6211_() { Arrays.fill(items, ItemStack.f_41583_); }

    /** stillValid */
    @Override
    public boolean m_6542_(Player player) { return true; }

    /** getContainerSize */
    @Override
    public int m_6643_() { return items.length; }

    /** setItem */
    @Override
    public void m_6836_(int slot, ItemStack stack) { items[slot] = stack; }

    /** removeItem */
    @Override
    public ItemStack m_7407_(int slot, int count) {
        // Marks nothing changed, unlike Minecraft's barrel, which calls setChanged when it removes
        // items.
        ItemStack taken = items[slot].m_255036_(Math.min(count, items[slot].m_41613_()));
        items[slot].m_41774_(taken.m_41613_());
        if (items[slot].m_41619_()) items[slot] = ItemStack.f_41583_;
        return taken;
    }

    /** isEmpty */
    @Override
    public boolean m_7983_() {
        for (ItemStack s : items) if (!s.m_41619_()) return false;
        return true;
    }

    /** removeItemNoUpdate */
    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack s = items[slot];
        items[slot] = ItemStack.f_41583_;
        return s;
    }

    /** getItem */
    @Override
    public ItemStack m_8020_(int slot) { return items[slot]; }
}

/* Stand-in for Minecraft's ItemStack (1.20.1, SRG names): an item, a count and a tag. */
package net.minecraft.world.item;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0);
    private int count;
    private int damage;
    private final Item item;
    private CompoundTag tag;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    /** is(item) */
    public boolean m_150930_(Item other) { return item == other; }

    /** getItem */
    public Item m_41720_() { return item; }

    /** isEmpty */
    public boolean m_41619_() { return item == null || count <= 0; }

    /** hurtAndBreak: the damage is kept; at the item's limit (none here) it would break. */
    public <T extends LivingEntity> void m_41622_(int amount, T entity, Consumer<T> onBreak) { damage += amount; }

    /** getCount */
    public int m_41613_() { return count; }

    /** shrink */
    public void m_41774_(int amount) { count -= amount; }

    /** hasTag */
    public boolean m_41782_() { return tag != null; }

    /** getTag */
    public CompoundTag m_41783_() { return tag; }

    /** getOrCreateTag */
    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }
}

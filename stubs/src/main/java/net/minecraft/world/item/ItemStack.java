/* Stand-in for Minecraft's ItemStack (1.20.1, SRG names): an item, a count and an optional NBT tag (display name, lore, enchantments, damage). */
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack {
    private int damage;

    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null, 0);
    private int count;
    private final Item item;
    private CompoundTag tag;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    /** Forge: what eating this stack gives, or null. */
    public net.minecraft.world.food.FoodProperties getFoodProperties(net.minecraft.world.entity.LivingEntity entity) { return m_41720_().m_41473_(); }

    /** isSameItemSameTags */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        return a.m_41720_() == b.m_41720_() && (a.m_41619_() && b.m_41619_() || Objects.equals(a.tag, b.tag));
    }


    /** hurtAndBreak: the damage is kept; at the item's limit (none here) it would break. */
    public <T extends net.minecraft.world.entity.LivingEntity> void m_41622_(int amount, T entity, java.util.function.Consumer<T> onBreak) { damage += amount; }

    /** of: read from saved NBT ({id, Count, tag}). */
    public static ItemStack m_41712_(CompoundTag saved) {
        Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(saved.m_128461_("id")));
        if (item == null || item == Items.f_41852_) return f_41583_;
        ItemStack stack = new ItemStack(item, saved.m_128451_("Count"));
        if (saved.m_128425_("tag", 10)) stack.tag = saved.m_128469_("tag").m_6426_();
        return stack;
    }


    /** is(item) */
    public boolean m_150930_(Item other) { return m_41720_() == other; }


    /** is(tag) */
    public boolean m_204117_(TagKey<Item> key) { return key.contains(ForgeRegistries.ITEMS.getKey(m_41720_())); }


    /** copyWithCount */
    public ItemStack m_255036_(int n) {
        if (m_41619_()) return f_41583_;
        ItemStack copy = m_41777_();
        copy.count = n;
        return copy;
    }

    /** getBaseRepairCost: what the anvil has already charged for working it. */
    public int m_41610_() { return tag != null && tag.m_128425_("RepairCost", 3) ? tag.m_128451_("RepairCost") : 0; }

    /** getCount */
    public int m_41613_() { return m_41619_() ? 0 : count; }


    /** isEmpty */
    public boolean m_41619_() { return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0; }

    /** split: up to n taken off into a stack of their own. */
    public ItemStack m_41620_(int n) {
        ItemStack out = m_255036_(Math.min(n, m_41613_()));
        count -= out.m_41613_();
        return out;
    }


    /** Forge's getEnchantmentLevel: the level in the Enchantments list, or 0. */
    public int getEnchantmentLevel(Enchantment enchantment) {
        if (tag == null) return 0;
        ListTag list = tag.m_128437_("Enchantments", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            if (e.m_128461_("id").equals(String.valueOf(enchantment.id()))) return e.m_128451_("lvl");
        }
        return 0;
    }
    /** isEdible: the item has food properties. */
    public boolean m_41614_() { return m_41720_().properties.food != null; }


    /** enchant: adds {id, lvl} to the Enchantments list. */
    public void m_41663_(Enchantment enchantment, int level) {
        ListTag list = m_41784_().m_128437_("Enchantments", 10);
        CompoundTag e = new CompoundTag();
        e.m_128359_("id", String.valueOf(enchantment.id()));
        e.m_128405_("lvl", level);
        list.add(e);
        tag.m_128365_("Enchantments", list);
    }


    /** getOrCreateTagElement */
    public CompoundTag m_41698_(String key) {
        if (!m_41784_().m_128425_(key, 10)) tag.m_128365_(key, new CompoundTag());
        return tag.m_128469_(key);
    }


    /** setHoverName: kept as the name's text under display.Name; null removes it. */
    public ItemStack m_41714_(Component name) {
        if (name == null) {
            if (tag != null) tag.m_128469_("display").m_128473_("Name");
        } else {
            m_41698_("display").m_128359_("Name", name.getString());
        }
        return this;
    }


    /** getItem: AIR for an empty stack. */
    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }


    /** setDamageValue */
    public void m_41721_(int damage) { m_41784_().m_128405_("Damage", Math.max(0, damage)); }


    /** save: {id, Count, tag}. */
    public CompoundTag m_41739_(CompoundTag into) {
        into.m_128359_("id", String.valueOf(ForgeRegistries.ITEMS.getKey(m_41720_())));
        into.m_128344_("Count", (byte) m_41613_());
        if (tag != null) into.m_128365_("tag", tag.m_6426_());
        return into;
    }


    /** getMaxStackSize */
    public int m_41741_() { return m_41720_().m_41459_(); }


    /** setRepairCost */
    public void m_41742_(int cost) { m_41784_().m_128405_("RepairCost", cost); }


    /** setTag */
    public void m_41751_(CompoundTag value) { tag = value; }

    /** isDamageableItem */
    public boolean m_41763_() { return !m_41619_() && item.m_41462_() > 0; }

    /** setCount */
    public void m_41764_(int n) { count = n; }


    /** isDamaged */
    public boolean m_41768_() { return m_41720_().m_41462_() > 0 && m_41773_() > 0; }


    /** grow */
    public void m_41769_(int n) { count += n; }


    /** getDamageValue */
    public int m_41773_() { return tag == null ? 0 : tag.m_128451_("Damage"); }


    /** shrink */
    public void m_41774_(int n) { count -= n; }


    /** getMaxDamage */
    public int m_41776_() { return item.m_41462_(); }

    /** copy */
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }


    /** hasTag */
    public boolean m_41782_() { return tag != null && !tag.m_128431_().isEmpty(); }


    /** getTag: null when the stack has none. */
    public CompoundTag m_41783_() { return tag; }


    /** getOrCreateTag */
    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }


    /** getEnchantmentTags */
    public ListTag m_41785_() { return tag == null ? new ListTag() : tag.m_128437_("Enchantments", 10); }


    /** getHoverName: the custom name, else the item's translated name. */
    public Component m_41786_() {
        return m_41788_() ? Component.m_237113_(tag.m_128469_("display").m_128461_("Name"))
                : m_41720_().m_7626_(this);
    }


    /** hasCustomHoverName */
    public boolean m_41788_() { return tag != null && tag.m_128469_("display").m_128425_("Name", 8); }


    /** isEnchanted */
    public boolean m_41793_() { return !m_41785_().isEmpty(); }


    @Override
    public String toString() { return m_41613_() + " " + ForgeRegistries.ITEMS.getKey(m_41720_()); }
}

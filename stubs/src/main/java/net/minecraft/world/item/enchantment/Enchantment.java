/* Stand-in for Minecraft's Enchantment (1.20.1, SRG names): an enchantment known by its id; a mod's own is registered and known by its registry id. */
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class Enchantment {
    private final ResourceLocation id;

    public Enchantment(ResourceLocation id) {
        this.id = id;
    }

    protected Enchantment(Rarity rarity, EnchantmentCategory category, EquipmentSlot[] slots) {
        this.id = null;
    }

    /** Enchantments are one when their ids are, as in the registry. */
    @Override
    public boolean equals(Object other) { return this == other || other instanceof Enchantment e && id() != null && id().equals(e.id()); }

    @Override
    public int hashCode() { return java.util.Objects.hashCode(id()); }

    /** The registry id, as stored in a stack's Enchantments list. */
    public ResourceLocation id() { return id != null ? id : ForgeRegistries.ENCHANTMENTS.getKey(this); }

    /** Forge: may it be put on a book. */
    public boolean isAllowedOnBooks() { return true; }

    /** getMaxCost */
    public int m_6175_(int level) { return m_6183_(level) + 5; }

    /** canEnchant: whether the stack is of this enchantment's category (any stack when no category test is known). */
    public boolean m_6081_(ItemStack stack) { return !stack.m_41619_(); }

    /** getMinCost */
    public int m_6183_(int level) { return 1 + level * 10; }

    /** getMaxLevel */
    public int m_6586_() { return 1; }

    /** isTreasureOnly */
    public boolean m_6591_() { return false; }

    /** isDiscoverable */
    public boolean m_6592_() { return true; }

    /** isTradeable */
    public boolean m_6594_() { return true; }

    /** How rare the enchantment is. */
    public enum Rarity { COMMON, UNCOMMON, RARE, VERY_RARE }
}

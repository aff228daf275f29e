/* Stand-in for Minecraft's MerchantOffer (1.20.1, SRG names): one trade: what the merchant asks and what it gives, kept as in its saved tag. */
package net.minecraft.world.item.trading;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemStack baseCostA;
    private final ItemStack costB;
    private final ItemStack result;

    public MerchantOffer(CompoundTag tag) {
        this.baseCostA = ItemStack.m_41712_(tag.m_128469_("buy"));
        this.costB = ItemStack.m_41712_(tag.m_128469_("buyB"));
        this.result = ItemStack.m_41712_(tag.m_128469_("sell"));
    }

    public MerchantOffer(ItemStack cost, ItemStack costB, ItemStack result) {
        this.baseCostA = cost;
        this.costB = costB;
        this.result = result;
    }

    /** satisfiedBy: the two stacks pay both costs. */
    public boolean m_45355_(ItemStack first, ItemStack second) {
        return pays(first, baseCostA) && pays(second, costB);
    }

    /** createTag */
    public CompoundTag m_45384_() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("buy", baseCostA.m_41739_(new CompoundTag()));
        tag.m_128365_("buyB", costB.m_41739_(new CompoundTag()));
        tag.m_128365_("sell", result.m_41739_(new CompoundTag()));
        return tag;
    }

    /** getResult */
    public ItemStack m_45368_() { return result; }

    private static boolean pays(ItemStack given, ItemStack cost) {
        return cost.m_41619_() || given.m_41720_() == cost.m_41720_() && given.m_41613_() >= cost.m_41613_();
    }
}

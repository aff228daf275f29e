/* Stand-in for Minecraft's TieredItem (1.20.1, SRG names): a tool or weapon of some tier, repaired with the tier's material. */
package net.minecraft.world.item;

public class TieredItem extends Item {
    private final Tiers tier;

    public TieredItem(Item.Properties properties) { this(null, properties); }

    public TieredItem(Tiers tier, Item.Properties properties) {
        super(properties);
        this.tier = tier;
    }

    /** isValidRepairItem: the tier's material. */
    @Override
    public boolean m_6832_(ItemStack stack, ItemStack repair) { return tier != null && tier.m_6282_().test(repair); }
}

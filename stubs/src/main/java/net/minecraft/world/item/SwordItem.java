/* Stand-in for Minecraft's SwordItem (1.20.1, SRG names): a sword of a tier, with its damage and speed. */
package net.minecraft.world.item;

public class SwordItem extends TieredItem {
    private final float attackDamage;

    public SwordItem(Tiers tier, int damage, float speed, Item.Properties properties) {
        super(properties);
        this.attackDamage = damage + (tier.ordinal() + 1);
    }

    /** getDamage */
    public float m_43299_() { return attackDamage; }
}

/*
 * Wraps a villager's trade offers so that, while licensing is on, a trade offering stacks with
 * either wended marker goes through only for a ServerPlayer that Licensing.canSellToCrown
 * approves. bindOffers swaps each offer in place for a copy that holds the villager.
 */
package xyz.fennerix.wending;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * A trade offer that, while licensing is on, refuses wended goods unless the
 * merchant's trading player may sell to the Crown.
 */
public final class CrownOffer extends MerchantOffer {

    /**
     * Looked up on every check, so the rule applies to whoever is trading at that moment, not at
     * wrapping time.
     */
    private final Villager merchant;

    public CrownOffer(Villager merchant, MerchantOffer template) {
        super(template.m_45384_());
        // The wrapped offer is copied through its saved tag.
        this.merchant = merchant;
    }

    @Override
    public boolean m_45355_(ItemStack first, ItemStack second) {
        if (Config.on("licensing")
                && (wended(first) || wended(second))
                && (!(merchant.m_7962_() instanceof ServerPlayer sp)
                || !Licensing.canSellToCrown(sp))) {
            // Also refuses when m_7962_() yields no ServerPlayer at all.
            return false;
        }
        return super.m_45355_(first, second);
    }

    private static boolean wended(ItemStack stack) {
        return stack.m_41782_() && (stack.m_41783_().m_128471_("auren_wending_wended")
                || stack.m_41783_().m_128403_("auren_wending_origin"));
    }

    /** Wraps each of the merchant's offers that is not wrapped yet. */
    public static void bindOffers(Villager merchant) {
        MerchantOffers offers = merchant.m_6616_();
        for (int i = 0; i < offers.size(); i++) {
            // Skipping wrapped offers makes repeat calls harmless and never wraps a wrapper.
            if (!(offers.get(i) instanceof CrownOffer)) {
                offers.set(i, new CrownOffer(merchant,
                        (MerchantOffer) offers.get(i)));
            }
        }
    }
}

/* Stand-in for Minecraft's AbstractVillager (1.20.1, SRG names): a villager or a wandering trader, its trades and who trades with it. */
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends AgeableMob {
    private final MerchantOffers offers = new MerchantOffers();
    private Player tradingPlayer;

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) { super(type, level); }

    /** getOffers */
    public MerchantOffers m_6616_() { return offers; }

    /** setTradingPlayer */
    public void m_7189_(Player player) { tradingPlayer = player; }

    /** getTradingPlayer */
    public Player m_7962_() { return tradingPlayer; }
}

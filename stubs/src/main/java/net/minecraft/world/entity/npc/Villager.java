/* Stand-in for Minecraft's Villager (1.20.1, SRG names): a villager, with its type, profession and level. */
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    private VillagerData data = new VillagerData(VillagerType.f_35821_, VillagerProfession.f_35585_, 1);

    public Villager(EntityType<? extends Villager> type, Level level) { super(type, level); }

    /** mobInteract: a villager with offers starts trading with the player. */
    @Override
    protected net.minecraft.world.InteractionResult m_6071_(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        if (m_6616_().isEmpty()) return net.minecraft.world.InteractionResult.PASS;
        m_7189_(player);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /** setVillagerData */
    public void m_34375_(VillagerData data) { this.data = data; }

    /** getVillagerData */
    public VillagerData m_7141_() { return data; }
}

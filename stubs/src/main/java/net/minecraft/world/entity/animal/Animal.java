/* Stand-in for Minecraft's Animal (1.20.1): a mob that breeds. */
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    private int inLove;
    private java.util.UUID loveCause;

    protected Animal(EntityType<? extends Animal> type, Level level) { super(type, level); }

    /** getLoveCause: the player who fed this animal, while they are in its level. */
    public net.minecraft.server.level.ServerPlayer m_27592_() {
        return loveCause != null && m_9236_().m_46003_(loveCause) instanceof net.minecraft.server.level.ServerPlayer p ? p : null;
    }

    /** isInLove */
    public boolean m_27593_() { return inLove > 0; }

    /** setInLove: ready to breed for thirty seconds, for this player. */
    public void m_27595_(net.minecraft.world.entity.player.Player player) {
        inLove = 600;
        if (player != null) loveCause = player.m_20148_();
    }

    /** isFood: nothing by default. */
    public boolean m_6898_(net.minecraft.world.item.ItemStack stack) { return false; }

    /** canMate: another of the same kind. */
    public boolean m_7848_(Animal other) { return other != this && other.getClass() == getClass(); }
}

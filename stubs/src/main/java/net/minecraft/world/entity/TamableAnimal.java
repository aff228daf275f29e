/* Stand-in for Minecraft's TamableAnimal (1.20.1, SRG names): an animal a player can tame and own. */
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal {
    private UUID owner;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    /** getOwnerUUID */
    public UUID m_21805_() { return owner; }

    /** tame: the player owns it now. */
    public void m_21828_(Player player) { owner = player.m_20148_(); }
}

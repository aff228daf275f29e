/* Stand-in for Minecraft's TamableAnimal (1.20.1, SRG names): an animal with an owner. */
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal {
    private UUID owner;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /** getOwnerUUID */
    public UUID m_21805_() { return owner; }

    /** setOwnerUUID */
    public void m_21816_(UUID owner) { this.owner = owner; }
}

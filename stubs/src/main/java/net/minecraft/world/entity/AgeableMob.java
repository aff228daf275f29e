/* Stand-in for Minecraft's AgeableMob (1.20.1, SRG names): a mob that grows up; negative age is a baby. */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    private int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) { super(type, level); }

    /** getAge */
    public int m_146764_() { return age; }

    /** setAge */
    public void m_146762_(int value) { age = value; }

    /** isBaby */
    public boolean m_6162_() { return age < 0; }
}

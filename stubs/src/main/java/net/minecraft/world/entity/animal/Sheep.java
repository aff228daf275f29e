/* Stand-in for Minecraft's Sheep (1.20.1, SRG names): an animal with wool that can be shorn. */
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Sheep extends Animal {
    private boolean sheared;

    public Sheep(EntityType<? extends Sheep> type, Level level) { super(type, level); }

    /** isSheared */
    public boolean m_29875_() { return sheared; }

    /** setSheared */
    public void m_29878_(boolean sheared) { this.sheared = sheared; }
}

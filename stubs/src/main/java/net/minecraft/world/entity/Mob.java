/* Stand-in for Minecraft's Mob (1.20.1): a living entity that spawns on its own. */
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private final LookControl lookControl = new LookControl(this);
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    /** setPersistenceRequired */
    public void m_21530_() { persistenceRequired = true; }

    /** isPersistenceRequired */
    public boolean m_21532_() { return persistenceRequired; }

    /** getLookControl */
    public LookControl m_21563_() { return lookControl; }
}

/* Stand-in for Minecraft's Mob (1.20.1): a living entity that spawns on its own. */
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    /** How many times it made its ambient sound. */
    public int ambientSounds;

    private boolean leashed;

    private final LookControl lookControl = new LookControl(this);
    private final net.minecraft.world.entity.ai.navigation.PathNavigation navigation = new net.minecraft.world.entity.ai.navigation.PathNavigation();

    private boolean noAi;

    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    /** isLeashed */
    public boolean m_21523_() { return leashed; }

    /** isNoAi */
    public boolean m_21525_() { return noAi; }

    /** setPersistenceRequired */
    public void m_21530_() { persistenceRequired = true; }

    /** isPersistenceRequired */
    public boolean m_21532_() { return persistenceRequired; }

    /** setNoAi */
    public void m_21557_(boolean noAi) { this.noAi = noAi; }

    /** getLookControl */
    public LookControl m_21563_() { return lookControl; }

    /** getNavigation */
    public net.minecraft.world.entity.ai.navigation.PathNavigation m_21573_() { return navigation; }

    /** playAmbientSound */
    public void m_8032_() { ambientSounds++; }
}

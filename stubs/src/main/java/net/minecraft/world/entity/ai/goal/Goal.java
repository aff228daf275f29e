/* Stand-in for Minecraft's Goal (1.20.1, SRG names): one thing a mob's AI may do; the stand-in runs no AI. */
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
    /** canUse */
    public abstract boolean m_8036_();
}

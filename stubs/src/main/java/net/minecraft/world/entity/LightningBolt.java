/* Stand-in for Minecraft's LightningBolt: a bolt that strikes where it is. */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private boolean visualOnly;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(type, level); }

    /** setVisualOnly: a flash that harms nothing. */
    public void m_20874_(boolean value) { visualOnly = value; }
}

/* Stand-in for Minecraft's ServerLevelAccessor (1.20.1, SRG names): a level on the server side. */
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor extends LevelAccessor {
    /** getLevel */
    ServerLevel m_6018_();
}

/* Stand-in for Minecraft's ServerBossEvent (1.20.1, SRG names): a boss bar shown to a set of players. */
package net.minecraft.server.level;

import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
}

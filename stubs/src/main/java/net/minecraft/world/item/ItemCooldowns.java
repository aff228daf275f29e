/* Stand-in for Minecraft's ItemCooldowns (1.20.1, SRG names): items a player may not use again yet, counted in ticks of the game. */
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> cooldowns = new HashMap<>();

    private final Map<Item, Long> until = new HashMap<>();
    private long now;

    /** isOnCooldown */
    public boolean m_41519_(Item item) { return until.getOrDefault(item, 0L) > now; }

    /** addCooldown */
    public void m_41524_(Item item, int ticks) { until.put(item, now + ticks); }

    /** tick */
    public void m_41518_() { now++; }
}

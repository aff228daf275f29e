/* Stand-in for Minecraft's ItemCooldowns (1.20.1, SRG names): items a player must wait to use again (counted in ticks asked for). */
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> cooldowns = new HashMap<>();

    /** addCooldown */
    public void m_41524_(Item item, int ticks) { cooldowns.put(item, ticks); }

    /** isOnCooldown */
    public boolean m_41519_(Item item) { return cooldowns.getOrDefault(item, 0) > 0; }
}

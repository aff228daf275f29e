/* Stand-in for Villager Recruits' RecruitsPlayerUnitManager: how many recruits each player leads. */
package com.talhanation.recruits.world;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class RecruitsPlayerUnitManager {
    public final Map<UUID, Integer> counts = new HashMap<>();

    public int getRecruitCount(UUID player) { return counts.getOrDefault(player, 0); }

    public void setRecruitCount(UUID player, int count) { counts.put(player, count); }
}

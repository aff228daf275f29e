/* Stand-in for Villager Recruits' RecruitEvents: where its player unit manager is kept. */
package com.talhanation.recruits;

import com.talhanation.recruits.world.RecruitsPlayerUnitManager;

public class RecruitEvents {
    public static RecruitsPlayerUnitManager recruitsPlayerUnitManager;
}

/* Stand-in for Villager Recruits' mod class (mod id "recruits"): present so the mod counts as loaded; holds its player unit manager. */
package com.talhanation.recruits;

import com.talhanation.recruits.world.RecruitsPlayerUnitManager;

import net.minecraftforge.fml.common.Mod;

@Mod(Main.MOD_ID)
public class Main {
    public static final String MOD_ID = "recruits";

    public Main() { RecruitEvents.recruitsPlayerUnitManager = new RecruitsPlayerUnitManager(); }
}

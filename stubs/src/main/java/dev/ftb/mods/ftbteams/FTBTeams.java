/* Stand-in for FTB Teams' mod class (mod id "ftbteams"): present, so ModList reports the mod; its work is in FTBTeamsAPI. */
package dev.ftb.mods.ftbteams;

import net.minecraftforge.fml.common.Mod;

@Mod("ftbteams")
public class FTBTeams {
}

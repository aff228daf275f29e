/* Stand-in for FTB Ultimine's mod class (mod id "ftbultimine"): present, so ModList reports the mod; plugins register with FTBUltiminePlugin. */
package dev.ftb.mods.ftbultimine;

import net.minecraftforge.fml.common.Mod;

@Mod("ftbultimine")
public class FTBUltimine {
}

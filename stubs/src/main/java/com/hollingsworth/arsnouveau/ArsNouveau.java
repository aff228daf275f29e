/* Stand-in for Ars Nouveau's mod class (mod id "ars_nouveau"): present, so ModList reports the mod; its casts are the events it posts. */
package com.hollingsworth.arsnouveau;

import net.minecraftforge.fml.common.Mod;

@Mod("ars_nouveau")
public class ArsNouveau {
}

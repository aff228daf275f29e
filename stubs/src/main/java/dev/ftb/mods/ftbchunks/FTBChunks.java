/* Stand-in for FTB Chunks' mod class (mod id "ftbchunks"): present, so ModList reports the mod; its work is in FTBChunksAPI. */
package dev.ftb.mods.ftbchunks;

import net.minecraftforge.fml.common.Mod;

@Mod("ftbchunks")
public class FTBChunks {
}

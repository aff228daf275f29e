/* Stand-in for Pehkui's mod class (mod id "pehkui"): so the mod counts as loaded and its scale types are there. */
package virtuoel.pehkui;

import net.minecraftforge.fml.common.Mod;

@Mod("pehkui")
public class Pehkui {
}

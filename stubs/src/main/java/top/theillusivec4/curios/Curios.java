/* Stand-in for Curios' mod class (mod id "curios"): present so that the mods see Curios loaded; the inventories live in CuriosApi. */
package top.theillusivec4.curios;

import net.minecraftforge.fml.common.Mod;

@Mod(Curios.MODID)
public class Curios {
    public static final String MODID = "curios";
}

/* Stand-in for GeckoLib's mod class: loaded as "geckolib". */
package software.bernie.geckolib;

import net.minecraftforge.fml.common.Mod;

@Mod("geckolib")
public class GeckoLib {
    public GeckoLib() {}
}

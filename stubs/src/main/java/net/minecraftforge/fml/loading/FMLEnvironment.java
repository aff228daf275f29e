/* Stand-in for Forge's FMLEnvironment: the side of this run (the start sets it; a dedicated server unless --client). */
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
    public static final boolean production = false;

    private FMLEnvironment() {}
}

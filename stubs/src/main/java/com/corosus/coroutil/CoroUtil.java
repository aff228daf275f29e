/* Stand-in for CoroUtil's mod class: loaded as "coroutil". */
package com.corosus.coroutil;

import net.minecraftforge.fml.common.Mod;

@Mod("coroutil")
public class CoroUtil {
    public CoroUtil() {}
}

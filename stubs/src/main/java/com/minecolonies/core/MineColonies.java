/* Stand-in for MineColonies' mod class (mod id "minecolonies"): present so the mod counts as loaded; colonies start empty each run. */
package com.minecolonies.core;

import com.minecolonies.core.colony.ColonyManager;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.common.Mod;

@Mod(MineColonies.ID)
public class MineColonies {
    public static final String ID = "minecolonies";

    public MineColonies() {
        MinecraftForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> ColonyManager.INSTANCE.colonies.clear());
    }
}

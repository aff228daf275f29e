/* Stand-in for Cold Sweat's mod class: loaded as "cold_sweat"; at server start it asks mods for their heat sources and keeps them. */
package com.momosoftworks.coldsweat;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.fml.common.Mod;

import com.momosoftworks.coldsweat.api.event.core.registry.BlockTempRegisterEvent;
import com.momosoftworks.coldsweat.api.temperature.block_temp.BlockTemp;

@Mod("cold_sweat")
public class ColdSweat {
    /** The heat sources mods registered at the last server start. */
    public static final List<BlockTemp> BLOCK_TEMPS = new ArrayList<>();

    public ColdSweat() {
        MinecraftForge.EVENT_BUS.addListener((ServerStartingEvent e) -> {
            BlockTempRegisterEvent register = new BlockTempRegisterEvent();
            MinecraftForge.EVENT_BUS.post(register);
            BLOCK_TEMPS.clear();
            BLOCK_TEMPS.addAll(register.registered);
        });
    }
}

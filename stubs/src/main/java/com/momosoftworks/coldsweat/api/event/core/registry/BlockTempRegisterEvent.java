/* Stand-in for Cold Sweat's block-temperature registration event: collects the heat sources mods register. */
package com.momosoftworks.coldsweat.api.event.core.registry;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.api.Event;

import com.momosoftworks.coldsweat.api.temperature.block_temp.BlockTemp;

public class BlockTempRegisterEvent extends Event {
    /** What was registered, in the order Cold Sweat would ask it (first-registered at the front). */
    public final List<BlockTemp> registered = new ArrayList<>();

    public void register(BlockTemp blockTemp) {
        registered.add(blockTemp);
    }

    public void registerFirst(BlockTemp blockTemp) {
        registered.add(0, blockTemp);
    }
}

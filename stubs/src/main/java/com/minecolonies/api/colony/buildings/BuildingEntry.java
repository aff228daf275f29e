/* Stand-in for MineColonies' BuildingEntry: here only its ModuleProducer, the key a building's module is made and found by. */
package com.minecolonies.api.colony.buildings;

import com.minecolonies.api.colony.buildings.modules.IBuildingModule;

import java.util.function.Supplier;

public class BuildingEntry {
    public static class ModuleProducer<M extends IBuildingModule, V> {
        public final String key;
        public final Supplier<M> make;

        public ModuleProducer(String key, Supplier<M> make) {
            this.key = key;
            this.make = make;
        }
    }
}

/* Stand-in for MineColonies' BuildingModules: the keys of the modules the steward looks up. */
package com.minecolonies.core.colony.buildings.modules;

import com.minecolonies.api.colony.buildings.BuildingEntry;

public final class BuildingModules {
    public static final BuildingEntry.ModuleProducer<DeliverymanAssignmentModule, ?> COURIER_WORK =
            new BuildingEntry.ModuleProducer<>("courier_work", DeliverymanAssignmentModule::new);
    public static final BuildingEntry.ModuleProducer<RestaurantMenuModule, ?> RESTAURANT_MENU =
            new BuildingEntry.ModuleProducer<>("restaurant_menu", RestaurantMenuModule::new);

    private BuildingModules() {}
}

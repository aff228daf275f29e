/* Stand-in for MineColonies' IBuildingModule: one part of a building's behaviour. */
package com.minecolonies.api.colony.buildings.modules;

public interface IBuildingModule {
}

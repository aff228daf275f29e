/* Stand-in for MineColonies' WorkOrderType: what a build order does. */
package com.minecolonies.api.colony.workorders;

public enum WorkOrderType {
    BUILD, UPGRADE, REPAIR, REMOVE
}

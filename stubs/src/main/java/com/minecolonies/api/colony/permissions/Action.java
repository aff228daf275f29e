/* Stand-in for MineColonies' permissions Action: the deeds a colony's permissions judge. */
package com.minecolonies.api.colony.permissions;

public enum Action {
    ACCESS_TOGGLEABLES, BREAK_BLOCKS, OPEN_CONTAINER, PLACE_BLOCKS, RIGHTCLICK_BLOCK, RIGHTCLICK_ENTITY
}

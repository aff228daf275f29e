/* Stand-in for Structurize's Manager: its operation queue, here run at once. */
package com.ldtteam.structurize.management;

import com.ldtteam.structurize.operations.PlaceStructureOperation;

public final class Manager {
    private Manager() {}

    public static void addToQueue(PlaceStructureOperation operation) { operation.apply(); }
}

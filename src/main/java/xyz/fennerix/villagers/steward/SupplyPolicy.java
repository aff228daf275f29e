/*
 * Three pure checks decide the supply mode: physical holds only when enabled, the supply colony id
 * is positive and the non-null collection contains it, and while a physical link holds, both
 * spawned supply and creative building are refused.
 */
package xyz.fennerix.villagers.steward;

import java.util.Collection;

public final class SupplyPolicy {

    private SupplyPolicy() {}

    public static boolean physical(boolean enabled, Collection<? extends Integer> colonyIds,
                                   int supplyColonyId) {
        return enabled && supplyColonyId > 0 && colonyIds != null
                && colonyIds.contains(supplyColonyId);
    }

    public static boolean allowSpawnedSupply(boolean physicalTownLinked) {
        return !physicalTownLinked;
    }

    public static boolean allowCreativeBuilding(boolean creativeModeConfigured,
                                                boolean physicalTownLinked) {
        return creativeModeConfigured && !physicalTownLinked;
    }
}

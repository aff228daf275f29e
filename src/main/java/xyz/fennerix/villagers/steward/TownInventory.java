/*
 * Builds one row per colony from the MineColonies colony manager, each row keeping its keys in the
 * order they are put, and posts the list under a "colonies" key with AurenHttp. The static pending
 * flag is set before the post and is cleared through server.execute once the future completes,
 * whether or not it failed.
 */
package xyz.fennerix.villagers.steward;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

import xyz.fennerix.auren.net.AurenHttp;
import xyz.fennerix.villagers.colony.Holds;

/**
 * Forge side of the town inventory. Once every 1200 ticks the keeper walks MineColonies' colony
 * registry on the server thread and posts a cheap snapshot (id, name, holder, building count,
 * highest building level, self-governing flag, centre).
 *
 * <p>The send is asynchronous; while a report is in flight no new one is started.
 */
public final class TownInventory {

    /**
     * Set while a post is outstanding; a failed post clears it as well, so one failure does not
     * stop later reports.
     */
    private static boolean pending;

    private TownInventory() {}

    /** Called every server tick. */
    public static void tick(MinecraftServer server) {
        // Fires when the counter modulo 1200 is 113. If pending is still set at that point, this
        // chance is skipped and the next one comes 1200 ticks later.
        if (server.m_129921_() % 1200 != 113 || pending) {
            return; // once every 1200 ticks, at a fixed offset
        }
        ArrayList<Map<String, Object>> colonies = new ArrayList<>();
        for (IColony colony : IColonyManager.getInstance().getAllColonies()) {
            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            Collection<IBuilding> buildings = colony.getServerBuildingManager().getBuildings().values();
            row.put("dimension", colony.getDimension().m_135782_().toString());
            row.put("id", colony.getID());
            row.put("name", colony.getName());
            row.put("holder", Holds.holder(server, colony));
            // holder_name is null whenever Holds.holder gives null, and otherwise the permissions'
            // owner name; holder is looked up twice per colony.
            row.put("holder_name",
                    Holds.holder(server, colony) == null ? null : colony.getPermissions().getOwnerName());
            row.put("buildings", buildings.size());
            // A colony with no buildings reports 0.
            row.put("highest_level", buildings.stream().mapToInt(IBuilding::getBuildingLevel).max().orElse(0));
            row.put("self_governing", Governance.selfGoverning(colony));
            row.put("x", colony.getCenter().m_123341_());
            row.put("z", colony.getCenter().m_123343_());
            colonies.add(row);
        }
        pending = true;
        AurenHttp.post("/api/mc/town-inventory", Map.of("colonies", colonies)).whenComplete((result, err) -> {
            server.execute(() -> pending = false);
        });
    }
}

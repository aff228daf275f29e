/*
 * Drives MineColonies towns from outside the player tools: every entry point first finds a town by
 * name through colony, then works on its buildings, work orders, requests, citizens and blocks. A
 * plot is started by begin. It picks a turning that fits, clears and levels the ground, then
 * either places the blueprint at once or queues a build order for the nearest staffed builder, and
 * it answers with a Begun that says whether to give up or try again later. raise, upgrade, supply
 * and care move towns that already stand. road, roads and sweep read and grow the per-town road
 * cells kept in Roads.Data, whose failure times hold back retries. The test helpers report or
 * force state through the same lookups.
 */
package xyz.fennerix.villagers.steward;

import com.ldtteam.structurize.blueprints.v1.Blueprint;
import com.ldtteam.structurize.management.Manager;
import com.ldtteam.structurize.operations.PlaceStructureOperation;
import com.ldtteam.structurize.placement.StructurePlacer;
import com.ldtteam.structurize.storage.StructurePacks;
import com.ldtteam.structurize.util.PlacementSettings;
import com.ldtteam.structurize.util.RotationMirror;
import com.minecolonies.api.blocks.AbstractBlockHut;
import com.minecolonies.api.blocks.ModBlocks;
import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.HiringMode;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.modules.IAssignsJob;
import com.minecolonies.api.colony.jobs.IJob;
import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.requestable.IDeliverable;
import com.minecolonies.api.colony.requestsystem.requestable.Stack;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.colony.workorders.WorkOrderType;
import com.minecolonies.api.tileentities.AbstractTileEntityColonyBuilding;
import com.minecolonies.api.util.CreativeBuildingStructureHandler;
import com.minecolonies.api.util.InventoryUtils;
import com.minecolonies.core.colony.buildings.AbstractSchematicProvider;
import com.minecolonies.core.colony.buildings.modules.BuildingModules;
import com.minecolonies.core.colony.buildings.modules.DeliverymanAssignmentModule;
import com.minecolonies.core.colony.buildings.modules.RestaurantMenuModule;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingBuilder;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingCook;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingDeliveryman;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingTownHall;
import com.minecolonies.core.colony.buildings.workerbuildings.Stash;
import com.minecolonies.core.colony.workorders.WorkOrderBuilding;
import com.minecolonies.core.colony.workorders.WorkOrderDecoration;
import com.minecolonies.core.entity.ai.workers.util.ConstructionTapeHelper;
import com.minecolonies.core.util.ChunkDataHelper;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.villagers.AurenVillagers;
import xyz.fennerix.villagers.colony.Holds;

/** MineColonies in motion: foundation, jobs, levels, care, roads and road-side stonework. */
final class Colonies {

    /**
     * Holds only static members and is never instantiated.
     */
    private Colonies() {
    }

    /** A colony by name. */
    static IColony colony(ServerLevel level, String town) {
        // Scans every colony in the level and returns the first whose name matches ignoring case,
        // so "Oakford" and "OAKFORD" find the same town. Every caller treats the null below as an
        // unknown town and stops there.
        for (IColony c : IColonyManager.getInstance().getColonies(level)) {
            if (c.getName().equalsIgnoreCase(town)) {
                return c;
            }
        }
        return null;
    }

    /**
     * One plot as handed in. The footprint starts at x,z and spans w by d, and y is the ground the
     * entrance floor rests just above. rot, when set, forces one turning taken modulo 4; otherwise
     * turned chooses between the two side turnings and the two lengthwise ones. doorX and doorZ
     * mark the spot the hut should lie nearest to. path holds cells read as {x, y, z} by path.
     */
    record Plot(int id, int n, int x, int z, int w, int d, int y, String kind, String blueprint,
                boolean turned, Integer rot, String style, int doorX, int doorZ, List<int[]> path) {
    }

    /**
     * Outcome of begin. hut is set only on success and why only on refusal. later tells the caller
     * that the same plot may succeed on a later attempt (unloaded ground, chunks not yet claimed).
     * decoration marks a blueprint placed with no hut record, whose completion is checked through
     * decorationDone instead of a building level.
     */
    record Begun(BlockPos hut, String why, boolean later, boolean decoration) {
        static Begun no(String why) {
            return new Begun(null, why, false, false);
        }

        /**
         * Used for passing states such as unloaded or unclaimed ground, unlike no, whose refusals
         * stand until the plot or the settings change.
         */
        static Begun wait(String why) {
            return new Begun(null, why, true, false);
        }
    }

    /**
     * Set a plot's foundation where the colony stands: a level-0 hut when the blueprint has one
     * (placed outright or ordered from a builder), else the blueprint as a decoration.
     */
    static Begun begin(ServerLevel level, String town, Plot p) {
        IColony colony = colony(level, town);
        if (colony == null) {
            return Begun.no("no colony is called " + town);
        }
        // Self-governing towns accept only styles that Governance.initialStyle passes, and only
        // level-1 blueprints. The pattern needs a non-digit, then 1 at the very end, with or
        // without the suffix, so "farm1" and "farm1.blueprint" pass while "farm11" and "farm2" are
        // refused.
        if (Governance.selfGoverning(colony)) {
            if (!Governance.initialStyle(p.style())) {
                return Begun.no("this style has not been qualified for self-government");
            }
            if (!p.blueprint().matches(".*[^0-9]1(?:\\.blueprint)?$")) {
                return Begun.no("new self-governing plots must use a level-1 blueprint");
            }
        }
        // Every chunk the plot and its two-block margin touch.
        for (int cx = (p.x() - 2) >> 4; cx <= (p.x() + p.w() + 2) >> 4; cx++) {
            for (int cz = (p.z() - 2) >> 4; cz <= (p.z() + p.d() + 2) >> 4; cz++) {
                // Example: x=30 and w=10 span chunk columns (28>>4)=1 through (42>>4)=2. Any chunk
                // for which m_7232_ is false makes the call return wait, so the plot is retried
                // instead of refused.
                if (!level.m_7232_(cx, cz)) {
                    return Begun.wait("the plot is not loaded");
                }
            }
        }
        // An empty style is refused before the pack lookup. This test runs after the load check,
        // so an unloaded plot waits even when its style is bad.
        if (p.style().isEmpty() || !StructurePacks.hasPack(p.style())) {
            return Begun.no("no style pack is called '" + p.style() + "'");
        }
        // The path always carries the .blueprint suffix exactly once. The same string is stored on
        // the building record and on decoration orders, and raise later rewrites its trailing
        // number.
        String path = p.blueprint().endsWith(".blueprint") ? p.blueprint() : p.blueprint() + ".blueprint";
        // The railway's ground is kept clear.
        if (LineConfig.kept(p.x() - 2, p.z() - 2, p.x() + p.w() + 1, p.z() + p.d() + 1)) {
            return Begun.no("the plot lies on the railway's ground (auren-steward-line.toml): "
                    + "nothing is built there");
        }
        // The facing: the plot's own if it names one, else of the two turnings that fit the
        // plot's shape the one that puts the hut nearest the plot's door spot.
        Blueprint best = null;
        Rotation bestRot = Rotation.NONE;
        double bestDist = Double.MAX_VALUE;
        // Candidate turnings. With rot set there is exactly one, Rotation.values()[floorMod(rot,
        // 4)], so rot=-1 and rot=3 both give the fourth value. With turned there are the two
        // quarter-turns, which swap the blueprint's X and Z sizes. Otherwise there are no turn and
        // the half-turn, which keep them.
        Rotation[] ways = p.rot() != null
                ? new Rotation[]{Rotation.values()[Math.floorMod(p.rot(), 4)]}
                : p.turned() ? new Rotation[]{Rotation.CLOCKWISE_90, Rotation.COUNTERCLOCKWISE_90}
                : new Rotation[]{Rotation.NONE, Rotation.CLOCKWISE_180};
        for (Rotation rot : ways) {
            Blueprint bp;
            try {
                // The blueprint is looked up for each turning before it is turned. Any exception
                // counts as a missing blueprint and ends begin at once instead of trying the next
                // turning.
                bp = StructurePacks.getBlueprint(p.style(), path, true);
            } catch (RuntimeException e) {
                bp = null;
            }
            if (bp == null) {
                return Begun.no("the style has no " + path);
            }
            bp.setRotationMirror(com.ldtteam.structurize.util.RotationMirror.of(rot, Mirror.NONE), level);
            // The turned blueprint must match the plot's size.
            if (bp.getSizeX() != p.w() || bp.getSizeZ() != p.d()) {
                continue;
            }
            // On the ground plane, the distance from the primary block's spot to the door spot
            // decides between fitting turnings. Example: plot at (0,0), door spot (2,8), offsets
            // (2,5) and (7,1) give 3 and about 9.2, so the first wins. A tie keeps the earlier
            // turning because the test is strict.
            BlockPos off = bp.getPrimaryBlockOffset();
            double dist = Math.hypot(p.x() + off.m_123341_() - p.doorX(), p.z() + off.m_123343_() - p.doorZ());
            if (dist < bestDist) {
                best = bp;
                bestRot = rot;
                bestDist = dist;
            }
        }
        // No allowed turning matched the plot's width and depth.
        if (best == null) {
            return Begun.no("the " + p.kind() + " does not fit a plot of " + p.w() + " by " + p.d());
        }
        Blueprint bp = best;
        Rotation rot = bestRot;
        BlockPos off = bp.getPrimaryBlockOffset();
        // The hut sits so that the blueprint's entrance floor lies just above the plot.
        BlockPos hut = new BlockPos(p.x() + off.m_123341_(), p.y() + hutRise(bp), p.z() + off.m_123343_());
        // The primary block is read from the turned blueprint. Its block decides between hut and
        // decoration and is what gets placed at the hut cell.
        BlockState state = bp.m_8055_(off);
        // A blueprint whose primary block is no hut is a decoration.
        boolean decoration = !(state.m_60734_() instanceof AbstractBlockHut<?>);
        // A building record already at the computed hut cell refuses the plot before anything is
        // claimed, cleared or filled.
        if (IColonyManager.getInstance().getBuilding(level, hut) != null) {
            return Begun.no("a building already stands at " + hut.m_123344_());
        }
        if (!colony.isCoordInColony(level, hut)) {
            // Never on another colony's ground.
            IColony other = IColonyManager.getInstance().getIColony(level, hut);
            if (other != null && other.getID() != colony.getID()) {
                return Begun.no("the plot lies in another colony (" + other.getName() + ")");
            }
            if (!StewardConfig.CLAIM.get()) {
                return Begun.no("the plot is beyond the colony's border");
            }
            // Claim the chunks around the hut, then insist on actual ownership before starting work.
            ChunkDataHelper.staticClaimInRange(colony.getID(), true, hut, 2, level, false);
            // The claim may not take effect within this call. A hut cell still outside the colony
            // therefore returns wait, and the plot is tried again later.
            if (!colony.isCoordInColony(level, hut)) {
                return Begun.wait("the chunks could not be claimed yet");
            }
        }
        // Decorations branch off here, before clearOld and fill, so their ground is neither
        // cleared nor levelled.
        if (decoration) {
            return decoration(level, colony, p, bp, rot, hut, path);
        }
        AbstractBlockHut<?> block = (AbstractBlockHut<?>) state.m_60734_();
        // Whatever already stands on the plot is cleared first; the town hall never.
        String inTheWay = clearOld(level, colony, p);
        // A non-null result is clearOld's refusal text, passed on unchanged as a final refusal.
        if (inTheWay != null) {
            return Begun.no(inTheWay);
        }
        // Low ground under the plot is filled up to its level.
        if (StewardConfig.LEVEL.get()) {
            fill(level, p);
        }
        // The hut block is set first, then onBlockPlacedByBuildTool registers it with the pack and
        // path. That call returns nothing, so the record is checked through the colony manager
        // right after.
        level.m_7731_(hut, state, 3);
        block.onBlockPlacedByBuildTool(level, hut, state, null, null, false, p.style(), path);
        IBuilding building = IColonyManager.getInstance().getBuilding(level, hut);
        // When no building record appears, the hut block just placed is removed again so no bare
        // hut block is left on the plot.
        if (building == null) {
            level.m_7471_(hut, false);
            return Begun.no("MineColonies did not take the hut");
        }
        // The record takes the chosen pack and path at level 0, unmirrored. raise and later
        // upgrades derive each level's blueprint from this stored path.
        building.setStructurePack(p.style());
        building.setBlueprintPath(path);
        building.setBuildingLevel(0);
        building.setIsMirrored(false);
        // SupplyPolicy decides from the RAISED setting and from whether this colony's freight is
        // physical. When it allows creative building, the turned blueprint is queued for placement
        // and the record jumps to level 1.
        if (SupplyPolicy.allowCreativeBuilding(StewardConfig.RAISED.get(),
                FreightConfig.physical(colony.getID()))) {
            // Placed outright, and recorded as built at level 1.
            Blueprint placed = bp;
            Manager.addToQueue(new com.ldtteam.structurize.operations.PlaceStructureOperation(
                    new com.ldtteam.structurize.placement.StructurePlacer(
                    new com.minecolonies.api.util.CreativeBuildingStructureHandler(level,
                    hut, placed, new com.ldtteam.structurize.util.PlacementSettings(Mirror.NONE, rot), true)),
                    null));
            // The level is set right after queueing, not when placement finishes; the queued
            // operation runs later through Manager.
            building.setBuildingLevel(1);
            building.onUpgradeComplete(placed, 1);
        } else {
            // Taped, and a build order claimed by the nearest staffed builder.
            ConstructionTapeHelper.placeConstructionTape(building.getCorners(), colony);
            // The build order comes from the level-0 record. Among builder huts with a level of 1
            // or more and at least one assigned citizen, the one with the smallest m_123331_ to
            // the hut claims it. With none, the order is added unclaimed.
            WorkOrderBuilding order = WorkOrderBuilding.create(WorkOrderType.BUILD, building);
            BlockPos builder = null;
            double near = Double.MAX_VALUE;
            for (IBuilding b : colony.getServerBuildingManager().getBuildings().values()) {
                if (b instanceof BuildingBuilder && !b.getAllAssignedCitizen().isEmpty()
                        && b.getBuildingLevel() >= 1) {
                    double dd = b.getPosition().m_123331_(hut);
                    if (dd < near) {
                        near = dd;
                        builder = b.getPosition();
                    }
                }
            }
            if (builder != null) {
                order.setClaimedBy(builder);
            }
            colony.getWorkManager().addWorkOrder(order, false);
        }
        // The plot's path is laid in both branches, and only when PATHS is on.
        if (StewardConfig.PATHS.get()) {
            path(level, p.path());
        }
        // Success: the hut position lets the caller poll the building's level through level.
        return new Begun(hut, null, false, false);
    }

    /**
     * How high above the plot the hut block sits: the lowest layer with a door that opens to
     * the outside is the entrance floor, and it lands one above the plot. 1 when no door does.
     */
    static int hutRise(Blueprint bp) {
        BlockGetter g = bp;
        // primary is the hut block's height inside the blueprint. Subtracting the entrance layer
        // from it gives how far the hut must rise for that layer to land one above the plot.
        var primary = bp.getPrimaryBlockOffset().m_123342_();
        int sx = bp.getSizeX();
        int sz = bp.getSizeZ();
        // Layers are scanned from the bottom up, so the lowest layer with an outward door wins.
        // Layers with no doors, or whose doors all face enclosed space, are passed over.
        for (int y = 0; y < bp.getSizeY(); y++) {
            // The layer's open cells (air or substitution blocks) and the lower halves of its doors.
            java.util.List<int[]> doors = new java.util.ArrayList<>();
            boolean[][] open = new boolean[sx][sz];
            for (int x = 0; x < sx; x++) {
                for (int z = 0; z < sz; z++) {
                    var s = g.m_8055_(new BlockPos(x, y, z));
                    // A substitution block is recognised by its registry key as a string, so a
                    // missing key reads as "null" and counts as not open.
                    open[x][z] = s.m_60795_() || "structurize:blocksubstitution"
                            .equals(String.valueOf(ForgeRegistries.BLOCKS.getKey(s.m_60734_())));
                    if (s.m_60734_() instanceof net.minecraft.world.level.block.DoorBlock
                            && s.m_61143_(net.minecraft.world.level.block.DoorBlock.f_52730_)
                                    == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER) {
                        doors.add(new int[]{x, z});
                    }
                }
            }
            if (doors.isEmpty()) {
                continue;
            }
            // Flood the open cells reachable from the footprint's rim.
            boolean[][] out = new boolean[sx][sz];
            java.util.ArrayDeque<int[]> todo = new java.util.ArrayDeque<>();
            for (int x = 0; x < sx; x++) {
                for (int z = 0; z < sz; z++) {
                    // Open rim cells seed the flood, because anything open on the footprint's edge
                    // touches the outside.
                    if ((x == 0 || z == 0 || x == sx - 1 || z == sz - 1) && open[x][z]) {
                        out[x][z] = true;
                        todo.add(new int[]{x, z});
                    }
                }
            }
            int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            // A breadth-first flood over the four side neighbours marks every open cell joined to
            // the rim. Each cell is queued at most once because out is set before it is added.
            while (!todo.isEmpty()) {
                int[] c = todo.poll();
                for (int[] d : dirs) {
                    int x = c[0] + d[0];
                    int z = c[1] + d[1];
                    if (x >= 0 && z >= 0 && x < sx && z < sz && open[x][z] && !out[x][z]) {
                        out[x][z] = true;
                        todo.add(new int[]{x, z});
                    }
                }
            }
            // A door beside the rim or beside outside air opens to the outside.
            for (int[] dr : doors) {
                for (int[] d : dirs) {
                    int x = dr[0] + d[0];
                    int z = dr[1] + d[1];
                    // A neighbour off the footprint counts as outside even when the door itself is
                    // not an open rim cell; a neighbour inside counts only if the flood reached
                    // it.
                    if (x < 0 || z < 0 || x >= sx || z >= sz || out[x][z]) {
                        // Example: primary at height 3 and the first outward door on layer 2 give
                        // 3 - (2 - 1) = 2. begin then sets the hut at plot y + 2, which puts layer
                        // 2 at (y + 2) - 3 + 2 = y + 1.
                        return primary - (y - 1);
                    }
                }
            }
        }
        // No layer has an outward door, so the hut block itself sits one above the plot.
        return 1;
    }

    /** A plot's decoration: placed outright, or ordered from the nearest staffed builder. */
    private static Begun decoration(ServerLevel level, IColony colony, Plot p, Blueprint bp,
                                    Rotation rot, BlockPos anchor, String path) {
        // An open decoration order at the same anchor refuses a second one. The anchor is the
        // primary-block position begin computed, so a plot begun twice is caught here.
        for (WorkOrderDecoration o : colony.getWorkManager().getWorkOrdersOfType(WorkOrderDecoration.class)) {
            if (o.getLocation().equals(anchor)) {
                return Begun.no("a decoration is already ordered at " + anchor.m_123344_());
            }
        }
        // The same creative test as for huts. Here the turned blueprint is only queued, and no
        // record or order remains to track it.
        if (SupplyPolicy.allowCreativeBuilding(StewardConfig.RAISED.get(),
                FreightConfig.physical(colony.getID()))) {
            Manager.addToQueue(new com.ldtteam.structurize.operations.PlaceStructureOperation(
                    new com.ldtteam.structurize.placement.StructurePlacer(
                    new com.minecolonies.api.util.CreativeBuildingStructureHandler(level,
                    anchor, bp, new com.ldtteam.structurize.util.PlacementSettings(Mirror.NONE, rot), true)),
                    null));
        } else {
            path.split("/");
            // The order's name is the kind with its first letter upper-cased plus the plot number;
            // kind "well" and n 4 give "Well (plot 4)". The turning is stored as its ordinal, and
            // the turned blueprint is attached to the order.
            WorkOrderDecoration order = WorkOrderDecoration.create(WorkOrderType.BUILD,
                    p.style(), path, p.kind().substring(0, 1).toUpperCase() + p.kind().substring(1)
                    + " (plot " + p.n() + ")",
                    anchor, rot.ordinal(), false, 0);
            order.setBlueprint(bp, level);
            // The claiming builder is picked exactly as in begin: staffed, level 1 or more,
            // smallest m_123331_ to the anchor, and unclaimed when none qualifies.
            BlockPos builder = null;
            double near = Double.MAX_VALUE;
            for (IBuilding b : colony.getServerBuildingManager().getBuildings().values()) {
                if (b instanceof BuildingBuilder && !b.getAllAssignedCitizen().isEmpty()
                        && b.getBuildingLevel() >= 1) {
                    double dd = b.getPosition().m_123331_(anchor);
                    if (dd < near) {
                        near = dd;
                        builder = b.getPosition();
                    }
                }
            }
            if (builder != null) {
                order.setClaimedBy(builder);
            }
            colony.getWorkManager().addWorkOrder(order, false);
        }
        if (StewardConfig.PATHS.get()) {
            path(level, p.path());
        }
        // decoration is true, so callers track completion through decorationDone and not level.
        return new Begun(anchor, null, false, true);
    }

    /** Whether a decoration is done: no decoration order is left at its anchor. */
    static boolean decorationDone(ServerLevel level, String town, BlockPos anchor) {
        // An unknown town counts as not done, so a caller that waits on it keeps waiting.
        IColony colony = colony(level, town);
        if (colony == null) {
            return false;
        }
        // Done is inferred from the lack of an order at the anchor. A decoration placed outright
        // never had an order, so it reads as done at once.
        for (WorkOrderDecoration o : colony.getWorkManager().getWorkOrdersOfType(WorkOrderDecoration.class)) {
            if (o.getLocation().equals(anchor)) {
                return false;
            }
        }
        return true;
    }

    /** For tests: how many decoration orders a town has. */
    static String testOrders(ServerLevel level, String town) {
        // Reports the count of all decoration orders, whoever claimed them.
        IColony colony = colony(level, town);
        return colony == null ? "no colony"
                : "decoration orders " + colony.getWorkManager().getWorkOrdersOfType(WorkOrderDecoration.class).size();
    }

    /**
     * Take down what already stands on the plot: the colony's buildings over it by their
     * records, then everything above the plot's ground. The town hall is never touched.
     * Returns a refusal when a town hall stands on it, or when something does and clearing is
     * off; null when the ground is clear or was cleared.
     */
    private static String clearOld(ServerLevel level, IColony colony, Plot p) {
        // Bounds are inclusive: a plot 7 wide at x=10 covers 10 through 16, hence the minus one.
        int x1 = p.x(), z1 = p.z(), x2 = p.x() + p.w() - 1, z2 = p.z() + p.d() - 1;
        java.util.List<IBuilding> old = new java.util.ArrayList<>();
        for (IBuilding b : colony.getServerBuildingManager().getBuildings().values()) {
            BlockPos a = b.getCorners().m_14418_();
            BlockPos c = b.getCorners().m_14419_();
            BlockPos at = b.getPosition();
            // Each building's box spans its two corners and its hut position, whichever reaches
            // further on each axis.
            int bx1 = Math.min(Math.min(a.m_123341_(), c.m_123341_()), at.m_123341_());
            int bx2 = Math.max(Math.max(a.m_123341_(), c.m_123341_()), at.m_123341_());
            int bz1 = Math.min(Math.min(a.m_123343_(), c.m_123343_()), at.m_123343_());
            int bz2 = Math.max(Math.max(a.m_123343_(), c.m_123343_()), at.m_123343_());
            // A building is passed over only when its box lies wholly to one side of the plot;
            // touching one column is enough to count.
            if (bx2 < x1 || bx1 > x2 || bz2 < z1 || bz1 > z2) {
                continue;
            }
            // A town hall anywhere over the plot refuses at once. Buildings collected earlier in
            // this loop are then left standing, because nothing has been destroyed yet.
            if (b instanceof BuildingTownHall) {
                return "the town hall stands on this plot, and it stays";
            }
            old.add(b);
        }
        // Anything solid in the three layers above the plot that no building record owns.
        boolean occupied = !old.isEmpty();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        if (!occupied) {
            outer:
            for (int x = x1; x <= x2; x++) {
                for (int z = z1; z <= z2; z++) {
                    for (int y = p.y() + 1; y <= p.y() + 3; y++) {
                        BlockState s = level.m_8055_(at.m_122178_(x, y, z));
                        // A cell counts when it is not air, not replaceable, in none of the three
                        // tags and neither of the two listed blocks. The first such cell ends the
                        // whole scan through the label.
                        if (!s.m_60795_() && !s.m_247087_()
                                && !s.m_204336_(BlockTags.f_13035_)
                                && !s.m_204336_(BlockTags.f_13106_)
                                && !s.m_204336_(BlockTags.f_144274_)
                                && !s.m_60713_(Blocks.f_50125_)
                                && !s.m_60713_(Blocks.f_50127_)) {
                            occupied = true;
                            break outer;
                        }
                    }
                }
            }
        }
        // Empty ground with TERRACE off is left untouched. With TERRACE on, empty ground still
        // goes through the clearing below.
        if (!occupied && !CityConfig.TERRACE.get()) {
            return null;
        }
        // Occupied ground is refused when CLEAR_OLD is off, before any record or block is taken
        // down.
        if (occupied && !StewardConfig.CLEAR_OLD.get()) {
            return "something already stands on this plot";
        }
        for (IBuilding b : old) {
            BlockPos a = b.getCorners().m_14418_();
            BlockPos c = b.getCorners().m_14419_();
            int floor = b.getPosition().m_123342_();
            // top is the higher corner, capped 64 above the hut's floor. A floor at 70 and a top
            // corner at 150 clear 70 through 134. Blocks below the hut's own height are left.
            int top = Math.min(Math.max(a.m_123342_(), c.m_123342_()), floor + 64);
            String what = b.getSchematicName() + " at " + b.getPosition().m_123344_();
            // The record is destroyed before its blocks are cleared. Columns in chunks failing
            // m_7232_ keep their blocks.
            b.destroy();
            // Its blocks too, from its floor up to its top corner (at most 64 above), where loaded.
            for (int x = Math.min(a.m_123341_(), c.m_123341_()); x <= Math.max(a.m_123341_(), c.m_123341_()); x++) {
                for (int z = Math.min(a.m_123343_(), c.m_123343_()); z <= Math.max(a.m_123343_(), c.m_123343_()); z++) {
                    if (level.m_7232_(x >> 4, z >> 4)) {
                        for (int y = floor; y <= top; y++) {
                            if (!level.m_8055_(at.m_122178_(x, y, z)).m_60795_()) {
                                level.m_7731_(at, Blocks.f_50016_.m_49966_(), 2);
                            }
                        }
                    }
                }
            }
            // Each building taken down is logged with the plot number, the town and the name and
            // position captured before destroy.
            AurenVillagers.LOG.info("[steward] plot {} of {}: took down the old {}",
                    p.n(), colony.getName(), what);
        }
        // Then the plot itself is emptied up to 48 above its ground.
        for (int x = x1; x <= x2; x++) {
            for (int z = z1; z <= z2; z++) {
                for (int y = p.y() + 1; y <= p.y() + 48; y++) {
                    if (!level.m_8055_(at.m_122178_(x, y, z)).m_60795_()) {
                        level.m_7731_(at, Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
        }
        return null;
    }

    /** A building's level, or -1 if none stands, or -2 if its chunks are asleep. */
    static int level(ServerLevel level, BlockPos hut) {
        // -2 is returned before the registry lookup, so an unloaded hut is never mistaken for a
        // missing one (-1).
        if (!level.m_46805_(hut)) {
            return -2;
        }
        IBuilding b = IColonyManager.getInstance().getBuilding(level, hut);
        return b == null ? -1 : b.getBuildingLevel();
    }

    /**
     * Fill at most {@code most} open requests of a town that wait on players, putting the asked
     * items straight into the asking building and marking the request done. Returns how many.
     */
    static int supply(ServerLevel level, String town, int most) {
        IColony colony = colony(level, town);
        // Nothing is given for an unknown town, or when SupplyPolicy refuses spawned supply for
        // this colony's freight setting.
        if (colony == null || !SupplyPolicy.allowSpawnedSupply(FreightConfig.physical(colony.getID()))) {
            return 0;
        }
        IRequestManager rm = colony.getRequestManager();
        // Requests held by the player resolver and by the retrying resolver go into one list. The
        // player ones come first, so they are served first when most runs out.
        List<IToken<?>> tokens = new ArrayList<>(rm.getPlayerResolver().getAllAssignedRequests());
        tokens.addAll(rm.getRetryingRequestResolver().getAllAssignedRequests());
        int done = 0;
        for (IToken<?> token : tokens) {
            if (done >= most) {
                break;
            }
            // Each request runs in its own try, so one failure is logged and the rest are still
            // served.
            try {
                IRequest<?> r = rm.getRequestForToken(token);
                // Only deliverable requests are served, and want gives the count asked for.
                if (r == null || !(r.getRequest() instanceof IDeliverable want)) {
                    continue;
                }
                // The first non-empty display stack decides which item is handed over; a request
                // with none is skipped.
                ItemStack show = r.getDisplayStacks().stream().filter(st -> !st.m_41619_())
                        .findFirst().orElse(ItemStack.f_41583_);
                if (show.m_41619_()) {
                    continue;
                }
                BlockPos at = r.getRequester().getLocation().getInDimensionLocation();
                if (!level.m_7232_(at.m_123341_() >> 4, at.m_123343_() >> 4)) {
                    continue;
                }
                // The requester's location must hold this colony's building record with a block
                // entity that can take the items.
                IBuilding b = colony.getServerBuildingManager().getBuilding(at);
                if (b == null || b.getTileEntity() == null) {
                    continue;
                }
                // The amount is clamped to 1 through 1728, so a request for 0 gets 1 and one for
                // 5000 gets 1728.
                int left = Math.max(1, Math.min(want.getCount(), 1728));
                int given = 0;
                while (left > 0) {
                    ItemStack piece = show.m_41777_();
                    piece.m_41764_(Math.min(left, piece.m_41741_()));
                    // Insertion stops at the first piece the inventory refuses, so a nearly full
                    // building gets part of the order. 200 of an item stacking to 64 is tried as
                    // 64, 64, 64 and 8.
                    if (!InventoryUtils.addItemStackToProvider(b.getTileEntity(), piece.m_41777_())) {
                        break;
                    }
                    given += piece.m_41613_();
                    left -= piece.m_41613_();
                }
                // Only a request that received something is overruled with the amount that went
                // in, and counted toward most. When overruling throws IllegalArgumentException,
                // the request still counts.
                if (given != 0) {
                    ItemStack delivered = show.m_41777_();
                    delivered.m_41764_(given);
                    try {
                        rm.overruleRequest(token, delivered);
                    } catch (IllegalArgumentException e) {
                        // the items are in the building either way
                    }
                    done++;
                }
            } catch (RuntimeException e) {
                AurenVillagers.LOG.warn("[steward] a request of {} could not be supplied: {}", town, e.toString());
            }
        }
        return done;
    }

    /** Raise a town's buildings to a level at once, placing their blueprints outright. */
    static String raise(ServerLevel level, String town, int to) {
        // The public form raises every building of the town, with no position filter.
        return raise(level, town, to, null);
    }

    /**
     * only, when set, keeps just the building at that position; courierHut uses it to raise a
     * single hut.
     */
    private static String raise(ServerLevel level, String town, int to, BlockPos only) {
        IColony colony = colony(level, town);
        if (colony == null) {
            return "no colony is called " + town;
        }
        // Governance.allows refuses the whole call, so none of the town's buildings changes level.
        if (!Governance.allows(colony, to)) {
            return town + ": self-governing towns stop at level 2; nothing raised";
        }
        int raised = 0;
        int there = 0;
        int away = 0;
        int failed = 0;
        int waiting = 0;
        StringBuilder why = new StringBuilder();
        List<IBuilding> all = new ArrayList<>(colony.getServerBuildingManager().getBuildings().values());
        if (only != null) {
            all.removeIf(b -> !b.getPosition().equals(only));
        }
        // The buildings that rise in this call: their children wait for them.
        Set<BlockPos> rising = new HashSet<>();
        // A building rises when it is not deconstructed and stands below min(to, its maximum). The
        // set is built before anything changes, so every child in the next loop sees its parent's
        // state as at the start of the call.
        for (IBuilding b : all) {
            if (!b.isDeconstructed() && b.getBuildingLevel() < Math.min(to, b.getMaxBuildingLevel())) {
                rising.add(b.getPosition());
            }
        }
        for (IBuilding b : all) {
            int target = Math.min(to, b.getMaxBuildingLevel());
            // A child is a deconstructed level-0 building with a parent; it is the only
            // deconstructed kind still raised. Other deconstructed buildings, and buildings
            // already at target, are counted as already at their level.
            boolean child = b.isDeconstructed() && b.getBuildingLevel() == 0 && b.hasParent();
            if (b.getBuildingLevel() >= target || b.isDeconstructed() && !child) {
                there++;
                continue;
            }
            // A child whose parent rises in this same call is left for a later call, after the
            // parent stands at its new level.
            if (child && rising.contains(b.getParent())) {
                waiting++;
                continue;
            }
            BlockPos a = b.getCorners().m_14418_();
            BlockPos c = b.getCorners().m_14419_();
            boolean loaded = true;
            // Every chunk under the building's corners must pass m_7232_. The outer loop stops at
            // the first miss through the loaded test in its condition.
            for (int cx = Math.min(a.m_123341_(), c.m_123341_()) >> 4;
                    cx <= Math.max(a.m_123341_(), c.m_123341_()) >> 4 && loaded; cx++) {
                for (int cz = Math.min(a.m_123343_(), c.m_123343_()) >> 4;
                        cz <= Math.max(a.m_123343_(), c.m_123343_()) >> 4; cz++) {
                    if (!level.m_7232_(cx, cz)) {
                        loaded = false;
                        break;
                    }
                }
            }
            if (!loaded) {
                away++;
                continue;
            }
            // Without a stored path or pack no target blueprint can be derived, and the building
            // is reported by its schematic name.
            if (b.getBlueprintPath() == null || b.getBlueprintPath().isEmpty() || b.getStructurePack() == null) {
                failed++;
                why.append(" (no blueprint) ").append(b.getSchematicName());
                continue;
            }
            // The same blueprint at the target level.
            String path = b.getBlueprintPath().replace('\\', '/')
                    .replaceFirst("\\d+\\.blueprint$", target + ".blueprint");
            Blueprint bp;
            try {
                bp = StructurePacks.getBlueprint(b.getStructurePack(), path, true);
            } catch (RuntimeException e) {
                bp = null;
            }
            if (bp == null) {
                failed++;
                why.append(' ').append(path);
                continue;
            }
            // A negative stored rotation refuses the building; otherwise it is taken modulo 4, so
            // 5 turns like 1.
            int turn = b.getRotation();
            if (turn < 0) {
                failed++;
                why.append(" (way round unknown) ").append(path);
                continue;
            }
            Rotation rot = Rotation.values()[turn % 4];
            // The stored mirror flag becomes FRONT_BACK or none, and the same turning and mirror
            // go on both the blueprint and the placement settings.
            Mirror mirror = b.isMirrored() ? Mirror.FRONT_BACK : Mirror.NONE;
            bp.setRotationMirror(RotationMirror.of(rot, mirror), level);
            Manager.addToQueue(new PlaceStructureOperation(new StructurePlacer(new CreativeBuildingStructureHandler(
                    level, b.getPosition(), bp, new PlacementSettings(mirror, rot), true)), null));
            // Open building orders at the same position are removed, since the building is now
            // placed outright at target.
            for (WorkOrderBuilding o : colony.getWorkManager().getWorkOrdersOfType(WorkOrderBuilding.class)) {
                if (o.getLocation().equals(b.getPosition())) {
                    colony.getWorkManager().removeWorkOrder(o);
                }
            }
            // The record moves to the new path and level right after queueing, before placement
            // runs, and is marked changed.
            b.setBlueprintPath(path);
            b.setBuildingLevel(target);
            b.onUpgradeComplete(bp, target);
            b.markDirty();
            raised++;
        }
        // Example summary: "Oakford: raised 3, already at their level 5, not loaded 1". Waiting
        // and failure parts appear only when non-zero.
        return town + ": raised " + raised + ", already at their level " + there + ", not loaded " + away
                + (waiting > 0 ? ", waiting for their parent " + waiting : "")
                + (failed > 0 ? ", not raised " + failed + ":" + why : "");
    }

    /**
     * Order one upgrade from a town's builders when no building order is open. Returns what was
     * ordered, or null for nothing.
     */
    static String upgrade(ServerLevel level, String town) {
        IColony colony = colony(level, town);
        // Nothing is ordered for an unknown town, or where creative building is allowed, since
        // buildings there are placed outright by begin and raise.
        if (colony == null || SupplyPolicy.allowCreativeBuilding(StewardConfig.RAISED.get(),
                FreightConfig.physical(colony.getID()))) {
            return null;
        }
        // Any open building order, from any source, holds this method back, so it never adds an
        // order beside one already open.
        if (!colony.getWorkManager().getWorkOrdersOfType(WorkOrderBuilding.class).isEmpty()) {
            return null;
        }
        // The best staffed builder hut's level bounds what the town can raise.
        int best = 0;
        for (IBuilding b : colony.getServerBuildingManager().getBuildings().values()) {
            if (b instanceof BuildingBuilder && !b.getAllAssignedCitizen().isEmpty()) {
                best = Math.max(best, b.getBuildingLevel());
            }
        }
        // A town with no staffed builder hut, or only level-0 ones, gets no order.
        if (best == 0) {
            return null;
        }
        // Lowest level first, and at equal level a staffed builder hut first; above the best
        // builder's level only such a hut itself.
        IBuilding pick = null;
        for (IBuilding b : colony.getServerBuildingManager().getBuildings().values()) {
            int lv = b.getBuildingLevel();
            // Candidates are built (level 1 or more), below Governance.maximum of their own
            // maximum level, without a parent, not deconstructed, and in a chunk passing m_7232_.
            if (lv < 1 || lv >= Governance.maximum(colony, b.getMaxBuildingLevel()) || b.hasParent()
                    || b.isDeconstructed()
                    || !level.m_7232_(b.getPosition().m_123341_() >> 4, b.getPosition().m_123343_() >> 4)) {
                continue;
            }
            boolean ownHut = b instanceof BuildingBuilder && !b.getAllAssignedCitizen().isEmpty();
            // Skips a hut whose next level exceeds the best builder's, unless it is a staffed
            // builder hut. Once a pick exists, the new hut replaces it only when it is lower, or
            // when it is at the same level, is a staffed builder hut, and the pick is no builder
            // hut. With best 2, a level-2 tavern is skipped while a staffed level-2 builder hut
            // may still go to 3.
            if (lv + 1 > best && !ownHut || pick != null && lv >= pick.getBuildingLevel()
                    && (lv != pick.getBuildingLevel() || !ownHut || pick instanceof BuildingBuilder)) {
                continue;
            }
            pick = b;
        }
        if (pick == null) {
            return null;
        }
        // The order may be claimed only by a staffed builder hut at the target level or above, or
        // by the picked hut itself. With none, the order is never added and null is returned.
        WorkOrderBuilding order = WorkOrderBuilding.create(WorkOrderType.UPGRADE, pick);
        BlockPos builder = null;
        double near = Double.MAX_VALUE;
        for (IBuilding b : colony.getServerBuildingManager().getBuildings().values()) {
            // A builder of the new level or higher, or the builder hut being upgraded itself.
            if ((b instanceof BuildingBuilder)
                    && !b.getAllAssignedCitizen().isEmpty()
                    && (b.getBuildingLevel() >= pick.getBuildingLevel() + 1
                            || b.getPosition().equals(pick.getPosition()))) {
                double dd = b.getPosition().m_123331_(pick.getPosition());
                if (dd < near) {
                    near = dd;
                    builder = b.getPosition();
                }
            }
        }
        if (builder == null) {
            return null;
        }
        order.setClaimedBy(builder);
        colony.getWorkManager().addWorkOrder(order, false);
        // Reports the target level, one above the pick's current level.
        return pick.getSchematicName() + " at " + pick.getPosition().m_123344_()
                + " to level " + (pick.getBuildingLevel() + 1);
    }

    /**
     * The duty of care: each built restaurant's menu carries the configured food and its larder
     * is stocked up to the configured amount, and the sick are cured (both only where freight is
     * not physical). Returns what was done, or null for nothing.
     */
    static String care(ServerLevel level, String town) {
        IColony colony = colony(level, town);
        if (colony == null) {
            return null;
        }
        int dishes = 0;
        int stocked = 0;
        int cured = 0;
        for (IBuilding b : colony.getServerBuildingManager().getBuildings().values()) {
            // Only built cook buildings with a block entity, in a chunk passing m_7232_, are cared
            // for.
            if (!(b instanceof BuildingCook) || b.getBuildingLevel() < 1 || b.getTileEntity() == null
                    || !level.m_7232_(b.getPosition().m_123341_() >> 4, b.getPosition().m_123343_() >> 4)) {
                continue;
            }
            RestaurantMenuModule menu = (RestaurantMenuModule) b.getModule(BuildingModules.RESTAURANT_MENU);
            if (menu == null) {
                continue;
            }
            // Each configured id goes through the item registry; ids that give null or
            // Items.f_41852_ are skipped.
            for (String id : CareConfig.MENU.get()) {
                Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
                if (item == null || item == Items.f_41852_) {
                    continue;
                }
                ItemStack one = new ItemStack(item);
                // A dish is added only when no menu entry matches the item, so repeated runs add
                // it once. This happens whether or not freight is physical.
                if (menu.getMenu().stream().noneMatch(s -> s.getItemStack().m_150930_(item))) {
                    menu.addMenuItem(one);
                    dishes++;
                }
                // have is a one-cell array so the lambda can add to it; it totals the item across
                // every slot of the building's item handler.
                int[] have = {0};
                b.getTileEntity().getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(h -> {
                    for (int i = 0; i < h.getSlots(); i++) {
                        if (h.getStackInSlot(i).m_150930_(item)) {
                            have[0] += h.getStackInSlot(i).m_41613_();
                        }
                    }
                });
                // want is the shortfall to STOCK, or 0 with physical freight. STOCK 64 with 40
                // present adds 24 in one piece; a larder at or above STOCK gets nothing.
                int want = FreightConfig.physical(colony.getID()) ? 0
                        : CareConfig.STOCK.get() - have[0];
                // Pieces are at most one stack each, and filling stops at the first piece the
                // inventory refuses.
                while (want > 0) {
                    ItemStack piece = new ItemStack(item, Math.min(want, one.m_41741_()));
                    if (!InventoryUtils.addItemStackToProvider(b.getTileEntity(), piece.m_41777_())) {
                        break;
                    }
                    want -= piece.m_41613_();
                    stocked += piece.m_41613_();
                }
            }
        }
        // Every sick citizen is cured when CURE is on and freight is not physical; citizens
        // without a disease handler are skipped.
        if (CareConfig.CURE.get() && !FreightConfig.physical(colony.getID())) {
            for (ICitizenData c : colony.getCitizenManager().getCitizens()) {
                if (c.getCitizenDiseaseHandler() != null && c.getCitizenDiseaseHandler().isSick()) {
                    c.getCitizenDiseaseHandler().cure();
                    cured++;
                }
            }
        }
        // Null when nothing at all changed, so callers can tell a quiet pass from an active one.
        return dishes + stocked + cured == 0 ? null
                : dishes + " dish(es) put on the menu, " + stocked + " of food into the larder, " + cured + " cured";
    }

    /** For tests: the restaurant's menu size and how much food its larder holds. */
    static String testLarder(ServerLevel level, BlockPos hut) {
        // For a cook building with a block entity, it counts stacks passing m_41614_ in every
        // slot, along with the menu's length.
        IBuilding b = IColonyManager.getInstance().getBuilding(level, hut);
        if (b instanceof BuildingCook && b.getTileEntity() != null) {
            RestaurantMenuModule menu = (RestaurantMenuModule) b.getModule(BuildingModules.RESTAURANT_MENU);
            int[] have = {0};
            b.getTileEntity().getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(h -> {
                for (int i = 0; i < h.getSlots(); i++) {
                    if (h.getStackInSlot(i).m_41614_()) {
                        have[0] += h.getStackInSlot(i).m_41613_();
                    }
                }
            });
            return "menu " + menu.getMenu().size() + " food " + have[0];
        }
        return "no restaurant";
    }

    // ----------------------------------------------------------------- roads

    /** A building's ground box: its corners and its hut position. */
    private static Roads.Box box(IBuilding b) {
        // Min and max on each axis keep the box right whichever way the corners are ordered, and
        // take in the hut position even when it lies outside the corners.
        BlockPos a = b.getCorners().m_14418_();
        BlockPos c = b.getCorners().m_14419_();
        BlockPos at = b.getPosition();
        return new Roads.Box(
                Math.min(Math.min(a.m_123341_(), c.m_123341_()), at.m_123341_()),
                Math.min(Math.min(a.m_123343_(), c.m_123343_()), at.m_123343_()),
                Math.max(Math.max(a.m_123341_(), c.m_123341_()), at.m_123341_()),
                Math.max(Math.max(a.m_123343_(), c.m_123343_()), at.m_123343_()));
    }

    /**
     * A building's door cell: the surface column in the ring just outside its box, in no other
     * box, nearest the hut in distance and (thrice weighted) height. Long.MIN_VALUE when none.
     */
    private static long door(ServerLevel level, IBuilding b, List<Roads.Box> boxes) {
        // The search covers the box grown by one on every side; the inner cells are skipped below.
        Roads.Box me = box(b);
        BlockPos hut = b.getPosition();
        long best = Long.MIN_VALUE;
        double bestScore = Double.MAX_VALUE;
        for (int x = me.x1() - 1; x <= me.x2() + 1; x++) {
            for (int z = me.z1() - 1; z <= me.z2() + 1; z++) {
                // Only the one-wide ring around the box.
                if (x >= me.x1() && x <= me.x2() && z >= me.z1() && z <= me.z2()) {
                    continue;
                }
                // Another building's ground is not a door.
                boolean inside = false;
                for (Roads.Box o : boxes) {
                    if (o.has(x, z)) {
                        inside = true;
                        break;
                    }
                }
                if (inside) {
                    continue;
                }
                // Columns for which Roads.surface gives Integer.MIN_VALUE have no usable surface
                // and are never chosen.
                int y = Roads.surface(level, x, z);
                if (y == Integer.MIN_VALUE) {
                    continue;
                }
                // Score adds the flat distance to three times the height gap between the cell's
                // top (y + 1) and the hut. A cell 3 away at surface 64, with the hut at 66, scores
                // 3 + 3 = 6.
                double score = Math.hypot(x - hut.m_123341_(), z - hut.m_123343_())
                        + 3 * Math.abs((y + 1) - hut.m_123342_());
                if (score < bestScore) {
                    bestScore = score;
                    // Only the cell's x and z are kept, packed by Roads.key; the height is found
                    // again when the road is laid.
                    best = Roads.key(x, z);
                }
            }
        }
        // Long.MIN_VALUE doubles as "no door", so callers compare against it before using the key.
        return best;
    }

    /**
     * Lay one building's road: the not yet joined building nearest the hall is connected to the
     * nearest cell of the town's road network. Returns what was done, or null for nothing.
     */
    static String road(ServerLevel level, String town) {
        IColony colony = colony(level, town);
        if (colony == null) {
            return null;
        }
        // Every building's box, the hall's included, is collected first so doors and paths avoid
        // all building ground.
        List<Roads.Box> boxes = new ArrayList<>();
        IBuilding hall = null;
        for (IBuilding b : colony.getServerBuildingManager().getBuildings().values()) {
            boxes.add(box(b));
            if (b instanceof BuildingTownHall) {
                hall = b;
            }
        }
        // Without a hall, or with the hall in a chunk failing m_7232_, no road work happens.
        if (hall == null
                || !level.m_7232_(hall.getPosition().m_123341_() >> 4, hall.getPosition().m_123343_() >> 4)) {
            return null;
        }
        // The railway's ground is kept out like a building's.
        boxes.addAll(LineConfig.keepOut());
        // Roads.Data keeps per-town road cells, joined building positions and failure times. Every
        // change to it below is followed by data.m_77762_.
        Roads.Data data = Roads.Data.get(level);
        Set<Long> network = data.roads.computeIfAbsent(town, k -> new HashSet<>());
        Set<Long> joined = data.joined.computeIfAbsent(town, k -> new HashSet<>());
        // The network starts at the hall's door. Cells a box has since taken in (a hall given its
        // blueprint's corners covers its first door) are dropped, as no way can reach them.
        if (network.removeIf(k -> boxes.stream().anyMatch(o -> o.has(Roads.kx(k), Roads.kz(k))))) {
            data.m_77762_();
        }
        if (network.isEmpty()) {
            // The first call for a town, or one whose cells were all dropped, seeds the network
            // with the hall's door and marks the hall joined. With no door, the town gets no
            // network yet.
            long seed = door(level, hall, boxes);
            if (seed == Long.MIN_VALUE) {
                return null;
            }
            network.add(seed);
            joined.add(hall.getPosition().m_121878_());
            data.m_77762_();
        }
        // The railway's feet in the town join the network.
        for (int[] f : LineConfig.feet(town)) {
            // Set.add is true only for new cells, so data.m_77762_ is called only when a foot is
            // added.
            if (network.add(Roads.key(f[0], f[1]))) {
                data.m_77762_();
            }
        }
        BlockPos centre = hall.getPosition();
        java.util.List<IBuilding> todo = new java.util.ArrayList<>();
        // A building whose road failed is tried again only after 36000 ticks.
        long now = level.m_46467_();
        // Candidates are buildings not yet joined, in a chunk passing m_7232_, and past any
        // failure wait.
        for (IBuilding b : colony.getServerBuildingManager().getBuildings().values()) {
            if (!joined.contains(b.getPosition().m_121878_())
                    && level.m_7232_(b.getPosition().m_123341_() >> 4, b.getPosition().m_123343_() >> 4)) {
                Long failed = data.failedAt.get(b.getPosition().m_121878_());
                // A failure at game time 100000 makes the building eligible again from 136000.
                if (failed == null || now - failed >= 36000L) {
                    todo.add(b);
                }
            }
        }
        if (todo.isEmpty()) {
            return null;
        }
        // Nearest to the hall first, so the network grows outward and each new road has closer
        // cells to join.
        todo.sort(java.util.Comparator.comparingDouble(b -> b.getPosition().m_123331_(centre)));
        IBuilding b = todo.get(0);
        String name = b.getSchematicName() + " at " + b.getPosition().m_123344_();
        // One building is handled per call; every failure records the time, so the next call moves
        // on to others.
        long from = door(level, b, boxes);
        if (from == Long.MIN_VALUE) {
            data.failedAt.put(b.getPosition().m_121878_(), now);
            data.m_77762_();
            return "no road to the " + name + ": nowhere to stand at its side";
        }
        // A door already on the network needs no road, and skips straight to being marked joined.
        if (!network.contains(from)) {
            int fx = Roads.kx(from);
            int fz = Roads.kz(from);
            int ax = 0;
            int az = 0;
            double near = Double.MAX_VALUE;
            // The network cell nearest the door on the flat becomes the anchor the search aims
            // for.
            for (long k : network) {
                double dd = Math.hypot(Roads.kx(k) - fx, Roads.kz(k) - fz);
                if (dd < near) {
                    near = dd;
                    ax = Roads.kx(k);
                    az = Roads.kz(k);
                }
            }
            // The search box spans door and anchor, widened by REACH on every side. Door (10,20),
            // anchor (30,5) and reach 8 give x 2 to 38 and z -3 to 28.
            int reach = RoadsConfig.REACH.get();
            List<long[]> path = Roads.find(level, from, network, boxes,
                    Math.min(fx, ax) - reach, Math.min(fz, az) - reach,
                    Math.max(fx, ax) + reach, Math.max(fz, az) + reach, ax, az);
            if (path == null) {
                data.failedAt.put(b.getPosition().m_121878_(), now);
                data.m_77762_();
                return "no road to the " + name + ": no way was found (water, buildings or unloaded ground between)";
            }
            // The found path is graded into heights; a grade Roads.walkable rejects fails the
            // building like a missing way.
            int[] t = Roads.grade(path);
            if (!Roads.walkable(t)) {
                data.failedAt.put(b.getPosition().m_121878_(), now);
                data.m_77762_();
                return "no road to the " + name + ": too steep for the room there is";
            }
            // Roads.lay builds the road and is handed the network set; the building is marked
            // joined only after laying.
            Roads.Built done = Roads.lay(level, path, t, boxes, network);
            joined.add(b.getPosition().m_121878_());
            data.m_77762_();
            return "a road to the " + name + ": " + done.cells() + " long, " + done.cut() + " cut, "
                    + done.filled() + " filled, " + done.decked() + " decked";
        }
        joined.add(b.getPosition().m_121878_());
        data.m_77762_();
        return "the " + name + " already stands on the road";
    }

    /** The ground a stonework sweep covers: the town's buildings and roads, with a margin. */
    static Stonework.Sweep sweep(ServerLevel level, String town) {
        IColony colony = colony(level, town);
        if (colony == null) {
            return null;
        }
        List<Roads.Box> boxes = new ArrayList<>();
        // The bounds start inverted so the first box sets them; they then grow to cover every
        // building.
        int x1 = Integer.MAX_VALUE, z1 = Integer.MAX_VALUE, x2 = Integer.MIN_VALUE, z2 = Integer.MIN_VALUE;
        for (IBuilding b : colony.getServerBuildingManager().getBuildings().values()) {
            Roads.Box box = box(b);
            boxes.add(box);
            x1 = Math.min(x1, box.x1());
            z1 = Math.min(z1, box.z1());
            x2 = Math.max(x2, box.x2());
            z2 = Math.max(z2, box.z2());
        }
        // A town with no buildings has nothing to sweep.
        if (boxes.isEmpty()) {
            return null;
        }
        // The road cells are copied, so the sweep does not share the stored set.
        java.util.Set<Long> roads = new java.util.HashSet<>(Roads.Data.get(level).roads.getOrDefault(town, java.util.Set.of()));
        // The box also covers every road cell.
        for (long k : roads) {
            x1 = Math.min(x1, Roads.kx(k));
            z1 = Math.min(z1, Roads.kz(k));
            x2 = Math.max(x2, Roads.kx(k));
            z2 = Math.max(z2, Roads.kz(k));
        }
        // The margin is NEAR plus one on every side; NEAR 4 widens each side by 5.
        int m = WorksConfig.NEAR.get() + 1;
        return new Stonework.Sweep(town, x1 - m, z1 - m, x2 + m, z2 + m, boxes, roads, LineConfig.keepOut());
    }

    /** A report on the town's roads: their size, and which joined buildings reach the hall. */
    static String roads(ServerLevel level, String town) {
        IColony colony = colony(level, town);
        if (colony == null) {
            return "no colony";
        }
        List<Roads.Box> boxes = new ArrayList<>();
        IBuilding hall = null;
        for (IBuilding b : colony.getServerBuildingManager().getBuildings().values()) {
            boxes.add(box(b));
            if (b instanceof BuildingTownHall) {
                hall = b;
            }
        }
        // Railway ground is added like in road, so door cells are chosen the same way for the
        // report.
        boxes.addAll(LineConfig.keepOut());
        Roads.Data data = Roads.Data.get(level);
        Set<Long> network = data.roads.getOrDefault(town, Set.of());
        Set<Long> joined = data.joined.getOrDefault(town, Set.of());
        // Without a hall or any road cell, there is nothing to walk.
        if (hall == null || network.isEmpty()) {
            return "roads 0 columns";
        }
        // The hall's door is worked out again now, not taken from storage, and serves as the
        // walk's goal.
        long seed = door(level, hall, boxes);
        int ok = 0, all = 0;
        for (IBuilding b : colony.getServerBuildingManager().getBuildings().values()) {
            // Only joined buildings other than the hall are tested; unjoined ones count in neither
            // figure.
            if (b != hall && joined.contains(b.getPosition().m_121878_())) {
                all++;
                long d = door(level, b, boxes);
                // A building counts as reaching the hall when it has a door and Roads.joined
                // connects that door to the hall's door through the network.
                if (d != Long.MIN_VALUE && Roads.joined(level, network, d, seed)) {
                    ok++;
                }
            }
        }
        // The building total leaves out the hall, so a town of a hall and four huts reads "of 4".
        return "roads " + network.size() + " columns; joined " + all + " of "
                + (colony.getServerBuildingManager().getBuildings().size() - 1)
                + " buildings; walkable to the hall " + ok + " of " + all;
    }

    /** For tests: a building asks for items. */
    static String testAsk(ServerLevel level, BlockPos hut, Item item, int count) {
        IBuilding b = IColonyManager.getInstance().getBuilding(level, hut);
        if (b == null) {
            return "no building";
        }
        // Creates a plain item-stack request from the building, then reports how many requests
        // each resolver holds for the whole colony.
        b.createRequest(new Stack(new ItemStack(item, count)), false);
        IRequestManager rm = b.getColony().getRequestManager();
        return "asked; open with players "
                + rm.getPlayerResolver().getAllAssignedRequests().size()
                + ", retrying " + rm.getRetryingRequestResolver().getAllAssignedRequests().size();
    }

    /** What a building's inventory holds of an item, and how many requests are open. */
    static String testHas(ServerLevel level, BlockPos hut, Item item) {
        IBuilding b = IColonyManager.getInstance().getBuilding(level, hut);
        if (b == null || b.getTileEntity() == null) {
            return "no building";
        }
        int[] n = {0};
        // Counts the item across every slot of the building's item handler; the request counts are
        // colony-wide.
        b.getTileEntity().getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(h -> {
            for (int i = 0; i < h.getSlots(); i++) {
                if (h.getStackInSlot(i).m_150930_(item)) {
                    n[0] += h.getStackInSlot(i).m_41613_();
                }
            }
        });
        IRequestManager rm = b.getColony().getRequestManager();
        return "holds " + n[0] + "; open with players "
                + rm.getPlayerResolver().getAllAssignedRequests().size()
                + ", retrying " + rm.getRetryingRequestResolver().getAllAssignedRequests().size();
    }

    /** The path of a style's townhall1 blueprint, wherever it lies in the pack; null when none. */
    static String hallBlueprint(String style) {
        var meta = StructurePacks.getStructurePack(style);
        if (meta == null) {
            return null;
        }
        // Walks the whole pack directory for a file named townhall1.blueprint in any case. Paths
        // are made relative with forward slashes, and sorting keeps the alphabetically first when
        // several match. Any read error gives null.
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(meta.getPath())) {
            return files
                    .filter(f -> f.getFileName() != null
                            && f.getFileName().toString().equalsIgnoreCase("townhall1.blueprint"))
                    .map(f -> meta.getPath().relativize(f).toString().replace('\\', '/'))
                    .sorted()
                    .findFirst()
                    .orElse(null);
        } catch (java.io.IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Found a self-governing town with its hall at the given spot, owned by a fake player.
     * Returns what happened, or why nothing did.
     */
    static String found(ServerLevel level, BlockPos at, String name, String style) {
        // A letter followed by 1 to 31 letters, digits, - or _, so "A" and a 33-character name are
        // refused while "Ab" passes.
        if (!name.matches("[A-Za-z][A-Za-z0-9_-]{1,31}")) {
            return "a town's name is one word of letters, digits, - or _ (2 to 32)";
        }
        // The name test ignores case through colony, so "oakford" is refused when "Oakford"
        // exists.
        if (colony(level, name) != null) {
            return "there is already a colony called " + name;
        }
        if (!StructurePacks.hasPack(style)) {
            return "no style pack is called '" + style + "'";
        }
        if (!Governance.initialStyle(style)) {
            return "new self-governing towns currently use a bundled Medieval, Nordic Spruce or Ancient Athens style; complex packs need further tests";
        }
        if (!level.m_46805_(at)) {
            return "that ground is not loaded: stand near it, or forceload it first";
        }
        // m_46859_ must pass at the hut cell, so nothing standing there is ever replaced.
        if (!level.m_46859_(at)) {
            return "the hall's hut cell is occupied; nothing was replaced";
        }
        var manager = IColonyManager.getInstance();
        var inside = manager.getColonyByPosFromWorld(level, at);
        if (inside != null) {
            return "that ground is already inside " + inside.getName();
        }
        // apart is clamped at zero and squared. Each colony's centre is refused when its m_123331_
        // to the spot is below that square.
        int apart = Math.max(0, manager.getMinimumDistanceBetweenTownHalls());
        for (var other : manager.getColonies(level)) {
            if (other.getCenter().m_123331_(at) < (double) apart * apart) {
                return "too near " + other.getName() + " (MineColonies keeps town halls " + apart + " blocks apart)";
            }
        }
        Player owner = FakePlayerFactory.getMinecraft(level);
        // The hall block is set before createColony; on failure it is removed, so no bare hut
        // block is left.
        level.m_7731_(at, ModBlocks.blockHutTownHall.m_49966_(), 3);
        var c = manager.createColony(level, at, owner, name, style);
        if (c == null) {
            level.m_7471_(at, false);
            return "MineColonies made no colony there";
        }
        // The new colony is marked self-governing in the server-wide GovernanceData, which begin
        // and raise consult through Governance.
        GovernanceData governance = GovernanceData.get(level.m_7654_());
        governance.selfGoverning.add(Governance.key(c));
        governance.m_77762_();
        // The hall's block entity gets the pack and is registered as a building here, so the
        // record below can be found.
        if (level.m_7702_(at) instanceof AbstractTileEntityColonyBuilding t) {
            t.setStructurePack(StructurePacks.getStructurePack(style));
            c.getServerBuildingManager().addNewBuilding(t, level);
        }
        // The hall is recorded at level 0 with its blueprint, unturned and unmirrored, so it
        // can be raised like any other hut.
        var hall = manager.getBuilding(level, at);
        String path = hallBlueprint(style);
        if (hall != null && path != null) {
            hall.setStructurePack(style);
            hall.setBlueprintPath(path);
            hall.setBuildingLevel(0);
            hall.setIsMirrored(false);
            // For a schematic provider, cachedRotation is also set to 0; raise refuses buildings
            // whose getRotation is negative.
            if (hall instanceof AbstractSchematicProvider sp) {
                sp.cachedRotation = 0;
            }
        }
        Holds.show(c, "The Crown");
        // The reply says whether the hall can later be raised; without a townhall1 blueprint its
        // record keeps no path.
        return "founded " + name + " (colony " + c.getID() + ", " + style + ") at " + at.m_123344_()
                + ": a self-governing Crown town, capped at level 2. "
                + (path == null
                        ? "No townhall1 blueprint in that style: its hall cannot be raised by command."
                        : "Next: raise " + name + " 1..2, and its plan on the web app");
    }

    /**
     * Register a stash inside a town, placing its block when the spot is empty. A stash block
     * already standing there is registered as it is.
     */
    static String stash(ServerLevel level, String town, BlockPos at) {
        IColony c = colony(level, town);
        if (c == null) {
            return "refused: no colony is called " + town;
        }
        if (!level.m_46805_(at)) {
            return "refused: stash ground is not loaded";
        }
        // The position must belong to this very colony, and a spot in no colony is refused too.
        if (IColonyManager.getInstance().getColonyByPosFromWorld(level, at) != c) {
            return "refused: stash must be inside " + town;
        }
        IBuilding existing = IColonyManager.getInstance().getBuilding(level, at);
        // A building already there is accepted only if it is a stash, and then nothing is placed
        // again.
        if (existing != null) {
            return existing instanceof Stash ? "registered stash for " + town + " at " + at.m_123344_()
                    : "refused: another building is already there";
        }
        BlockState before = level.m_8055_(at);
        // An empty cell gets a new stash block, while one already holding a stash block keeps it;
        // anything else is refused.
        boolean isStash = before.m_60713_(ModBlocks.blockStash);
        if (!before.m_60795_() && !isStash) {
            return "refused: stash cell is occupied";
        }
        if (!isStash) {
            level.m_7731_(at, ModBlocks.blockStash.m_49966_(), 3);
        }
        // Without the expected block entity, a block placed here is undone by restoring the
        // earlier state.
        if (!(level.m_7702_(at) instanceof AbstractTileEntityColonyBuilding tile)) {
            if (!isStash) {
                level.m_7731_(at, before, 3);
            }
            return "refused: no stash block entity";
        }
        c.getServerBuildingManager().addNewBuilding(tile, level);
        IBuilding b = IColonyManager.getInstance().getBuilding(level, at);
        // Registration is checked through the manager, since addNewBuilding's own result is not
        // used.
        if (!(b instanceof Stash)) {
            return "refused: stash registration failed; inspect " + at.m_123344_();
        }
        return "registered stash for " + town + " at " + at.m_123344_();
    }

    /** Assign a jobless colonist to a built courier hut of the town. */
    static String courier(ServerLevel level, String town) {
        // Never takes a guard from its post.
        return courier(level, town, false);
    }

    /** Raise an existing level-0 courier hut to level 1. */
    static String courierHut(ServerLevel level, String town, BlockPos at) {
        IColony c = colony(level, town);
        if (c == null) {
            return "refused: unknown town";
        }
        var b = c.getServerBuildingManager().getBuilding(at);
        // Accepts only level-0 courier huts; a deconstructed one only when it has a parent,
        // matching raise's rule for children.
        if (!(b instanceof BuildingDeliveryman) || b.getBuildingLevel() != 0
                || b.isDeconstructed() && !b.hasParent()) {
            return "refused: expected an existing level-0 courier hut (not one a player removed)";
        }
        // Raises just this hut to level 1 through raise, with all of raise's checks.
        return raise(level, town, 1, at);
    }

    /**
     * Assign a courier to a built courier hut with room; with {@code fromGuard}, when no colonist
     * is jobless, one of at least two guards is taken from its post.
     */
    static String courier(ServerLevel level, String town, boolean fromGuard) {
        IColony c = colony(level, town);
        if (c == null) {
            return "refused: no colony is called " + town;
        }
        // One staffed courier hut anywhere in the town ends the call, so the town never gets a
        // second courier through this method.
        for (IBuilding b : c.getServerBuildingManager().getBuildings().values()) {
            if (b instanceof BuildingDeliveryman && !b.getAllAssignedCitizen().isEmpty()) {
                return town + ": courier already assigned at " + b.getPosition().m_123344_();
            }
        }
        for (IBuilding b : c.getServerBuildingManager().getBuildings().values()) {
            // Huts below level 1 or failing m_46805_ are skipped, and the next hut is tried.
            if (!(b instanceof BuildingDeliveryman) || b.getBuildingLevel() < 1
                    || !level.m_46805_(b.getPosition())) {
                continue;
            }
            // The jobless citizen is fetched again for each hut, before the module's room is
            // checked.
            ICitizenData citizen = c.getCitizenManager().getJoblessCitizen();
            DeliverymanAssignmentModule module = (DeliverymanAssignmentModule)
                    b.getModule(BuildingModules.COURIER_WORK);
            if (module == null || module.isFull()) {
                continue;
            }
            IAssignsJob oldModule = null;
            IJob<?> oldJob = null;
            if (citizen == null && fromGuard) {
                // Guards are citizens whose job key path is "knight" or "ranger" and whose work
                // building passes m_46805_.
                List<ICitizenData> guards = c.getCitizenManager().getCitizens().stream()
                        .filter(v -> v.getJob() != null && java.util.Set.of("knight", "ranger")
                                .contains(v.getJob().getJobRegistryEntry().getKey().m_135815_())
                                && v.getWorkBuilding() != null
                                && level.m_46805_(v.getWorkBuilding().getPosition()))
                        .toList();
                // With one guard the call is refused, so the town always keeps at least one; with
                // two or more the first listed is taken.
                if (guards.size() < 2) {
                    return "refused: keep at least one existing guard";
                }
                citizen = guards.get(0);
                oldModule = citizen.getWorkBuilding().getModule(IAssignsJob.class,
                        m -> m.hasAssignedCitizen(guards.get(0)));
                if (oldModule == null) {
                    return "refused: guard assignment module is unavailable";
                }
                oldJob = citizen.getJob();
                // The guard is released from its post and its job cleared before assigning, since
                // assignCitizen below expects the citizen free.
                if (!oldModule.removeCitizen(citizen)) {
                    return "refused: cannot release guard";
                }
                citizen.setJob(null);
            }
            if (citizen == null) {
                return "refused: " + town + " has no jobless adult to assign";
            }
            // On success the guard's former post is switched to manual hiring.
            if (module.assignCitizen(citizen)) {
                if (oldModule != null) {
                    // The guard's former post no longer hires on its own.
                    oldModule.setHiringMode(HiringMode.MANUAL);
                }
                return town + ": assigned courier at " + b.getPosition().m_123344_()
                        + (oldModule == null ? "" : "; reassigned one guard; former guard post now hires manually");
            }
            // On failure the guard gets its old job back and is put back at its post, and the next
            // courier hut is tried.
            if (oldModule != null) {
                // The guard goes back to its post when it could not be made a courier.
                citizen.setJob(oldJob);
                oldModule.assignCitizen(citizen);
            }
        }
        return "refused: " + town + " needs a loaded, built courier hut with room";
    }

    /** For tests: make a colony with a town hall at a spot, without the founding checks. */
    static String testColony(ServerLevel level, BlockPos at, String name, String style) {
        // A level-owned fake player owns the test colony, as in found, but the colony is not
        // marked self-governing.
        Player owner = FakePlayerFactory.getMinecraft(level);
        level.m_7731_(at, ModBlocks.blockHutTownHall.m_49966_(), 3);
        IColony c = IColonyManager.getInstance().createColony(level, at, owner, name, style);
        if (c == null) {
            return "no colony was made";
        }
        if (level.m_7702_(at) instanceof AbstractTileEntityColonyBuilding t) {
            // The hall's block entity is registered as a building, so the reply's count includes
            // it when that succeeds.
            c.getServerBuildingManager().addNewBuilding(t, level);
        }
        return "colony " + c.getID() + " '" + c.getName() + "' with "
                + c.getServerBuildingManager().getBuildings().size() + " building(s)";
    }

    /** For tests: a building's record. */
    static String testSee(ServerLevel level, BlockPos hut) {
        IBuilding b = IColonyManager.getInstance().getBuilding(level, hut);
        if (b == null) {
            return "no building";
        }
        // Counts only building orders at exactly this hut position.
        long orders = b.getColony().getWorkManager().getWorkOrdersOfType(WorkOrderBuilding.class).stream()
                .filter(o -> o.getLocation().equals(hut)).count();
        return "building " + b.getSchematicName() + " level " + b.getBuildingLevel() + " pack '" + b.getStructurePack()
                + "' path " + b.getBlueprintPath() + " rotation " + b.getRotation() + " orders " + orders
                + " inColony " + b.getColony().isCoordInColony(level, hut) + " corners "
                + b.getCorners().m_14418_().m_123344_() + " / "
                + b.getCorners().m_14419_().m_123344_() + " deconstructed " + b.isDeconstructed()
                + " parent " + (b.hasParent() ? b.getParent().m_123344_() : "none");
    }

    /** For tests: every building of a town, one line each. */
    static String testHuts(ServerLevel level, String town) {
        IColony colony = colony(level, town);
        if (colony == null) {
            return "no colony";
        }
        StringBuilder out = new StringBuilder();
        for (IBuilding b : colony.getServerBuildingManager().getBuildings().values()) {
            // Positions have their spaces stripped, so each entry splits cleanly on single spaces
            // between fields.
            out.append(b.getSchematicName()).append(' ').append(b.getBuildingLevel()).append(' ')
                    .append(b.isDeconstructed()).append(' ')
                    .append(b.hasParent() ? b.getParent().m_123344_().replace(" ", "") : "none").append(' ')
                    .append(b.getPosition().m_123344_().replace(" ", "")).append(" | ");
        }
        return out.toString();
    }

    /** For tests: mark a building as built at level 1. */
    static String testBuilt(ServerLevel level, BlockPos hut) {
        IBuilding b = IColonyManager.getInstance().getBuilding(level, hut);
        if (b == null) {
            return "no building";
        }
        // onUpgradeComplete receives null as its blueprint, so only the level record changes;
        // nothing is placed.
        b.setBuildingLevel(1);
        b.onUpgradeComplete(null, 1);
        return "level " + b.getBuildingLevel();
    }

    /** Fill the plot's low columns up to its level: dirt below, grass on top. */
    private static void fill(ServerLevel level, Plot p) {
        // The larger of the two fill limits applies, so whichever config allows deeper filling
        // wins.
        int most = Math.max(StewardConfig.MAX_FILL.get(), CityConfig.DEEP_FILL.get());
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = p.x(); x < p.x() + p.w(); x++) {
            for (int z = p.z(); z < p.z() + p.d(); z++) {
                // The column's firm ground, below plants, snow and water.
                int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
                // Walks down past soft blocks to the first firm one, stopping above m_141937_.
                while (top > level.m_141937_() && soft(level.m_8055_(at.m_122178_(x, top, z)))) {
                    top--;
                }
                // Only columns below the plot, and no deeper than most, are filled. Ground at 61
                // under a plot at 64 fills 62 and 63 with one block and 64 with the other.
                if (top < p.y() && p.y() - top <= most) {
                    // Filling stops at the first block that is not soft, so firm ground inside the
                    // gap is kept.
                    for (int y = top + 1; y <= p.y()
                            && (soft(level.m_8055_(at.m_122178_(x, y, z))) || level.m_8055_(at).m_60795_()); y++) {
                        level.m_7731_(at, (y == p.y() ? Blocks.f_50440_ : Blocks.f_50493_).m_49966_(), 2);
                    }
                }
            }
        }
    }

    /** Whether a block is no firm ground: air, replaceable, snow, a plant or water. */
    private static boolean soft(BlockState s) {
        // Also used by fill to decide which blocks may be overwritten while filling a column.
        return s.m_60795_() || s.m_247087_() || s.m_60713_(Blocks.f_50125_) || s.m_204336_(BlockTags.f_13041_)
                || s.m_60713_(Blocks.f_49990_);
    }

    /** Turn the ground along a plot's path into a dirt path of the configured width. */
    private static void path(ServerLevel level, List<int[]> cells) {
        // Width 3 gives offsets -1 to 1 and width 4 gives -1 to 2, since integer division
        // truncates; width 1 covers the cell alone.
        int width = StewardConfig.PATH_WIDTH.get();
        int lo = -(width - 1) / 2;
        int hi = width / 2;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int[] c : cells) {
            for (int dx = lo; dx <= hi; dx++) {
                for (int dz = lo; dz <= hi; dz++) {
                    int x = c[0] + dx;
                    int z = c[2] + dz;
                    // Cells in chunks failing m_7232_, or on railway ground by LineConfig.kept,
                    // are left as they are.
                    if (!level.m_7232_(x >> 4, z >> 4) || LineConfig.kept(x, z)) {
                        continue;
                    }
                    // The first grass-like block within one of the cell's height, from above.
                    int y = c[1] + 1;
                    // Scans three heights, from one above the cell's y to one below; any other
                    // block moves the search down.
                    while (y >= c[1] - 1) {
                        BlockState s = level.m_8055_(at.m_122178_(x, y, z));
                        if (!s.m_60713_(Blocks.f_50440_) && !s.m_60713_(Blocks.f_50493_)
                                && !s.m_60713_(Blocks.f_50546_) && !s.m_60713_(Blocks.f_50599_)) {
                            y--;
                            continue;
                        }
                        BlockState above = level.m_8055_(at.m_122178_(x, y + 1, z));
                        // A firm block above leaves the column untouched, so paths never run under
                        // cover.
                        if (!above.m_60795_() && !above.m_247087_()) {
                            break;
                        }
                        // A replaceable block above is removed first, so the path block is not
                        // left under a plant.
                        if (!above.m_60795_()) {
                            level.m_7471_(at, false);
                        }
                        level.m_7731_(at.m_122178_(x, y, z), Blocks.f_152481_.m_49966_(), 2);
                        break;
                    }
                }
            }
        }
    }

}

/*
 * Keeps colonies enrolled as self-governing from building past level 2. The enrolled set lives in
 * GovernanceData, keyed by dimension and colony id. GovernancePolicy holds the rule, and the
 * methods here look a colony up and apply it. tick acts only on tick counts divisible by 20: it
 * removes any building work order whose target breaks the cap. node builds the governance command
 * for listing enrolled colonies and enrolling one. A probe subcommand is added only when the
 * AUREN_STEWARD_TEST environment variable is set.
 */
package xyz.fennerix.villagers.steward;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.workorders.WorkOrderType;
import com.minecolonies.core.colony.workorders.WorkOrderBuilding;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import xyz.fennerix.villagers.colony.Holds;

/** Self-government: every building of a self-governing colony is capped at level 2. */
public final class Governance {

    private Governance() {}

    /** Whether a style is one of those a new town may start with. */
    public static boolean initialStyle(String style) {
        // Matching is exact and case-sensitive, so "nordic spruce" or an extra space is not an
        // initial style.
        return Set.of("Medieval Oak", "Medieval Birch", "Medieval Spruce", "Medieval Dark Oak",
                "Nordic Spruce", "Ancient Athens").contains(style);
    }

    /**
     * The key is the dimension's text, a '#', then the colony id, so colonies with equal ids in
     * different dimensions get different keys.
     */
    public static String key(IColony colony) {
        return colony.getDimension().m_135782_() + "#" + colony.getID();
    }

    public static boolean selfGoverning(IColony colony) {
        // Returns false rather than failing when the colony, its world or that world's server is
        // null, so such a colony counts as not self-governing.
        return colony != null && colony.getWorld() != null && colony.getWorld().m_7654_() != null
                && GovernanceData.get(colony.getWorld().m_7654_()).selfGoverning.contains(key(colony));
    }

    public static boolean allows(IColony colony, int target) {
        return GovernancePolicy.allows(selfGoverning(colony), target);
    }

    /**
     * For a self-governing colony the result is the lower of 2 and the native maximum, so 5
     * becomes 2 and 1 stays 1.
     */
    public static int maximum(IColony colony, int nativeMaximum) {
        return GovernancePolicy.maximum(selfGoverning(colony), nativeMaximum);
    }

    public static boolean allows(IColony colony, WorkOrderBuilding order) {
        // Removal orders always pass, so a self-governing colony can still take buildings down;
        // any other order is judged by its target level, so an upgrade to 3 is refused.
        return order.getWorkOrderType() == WorkOrderType.REMOVE || allows(colony, order.getTargetLevel());
    }

    public static void tick(MinecraftServer server) {
        // Returns at once unless the tick count is divisible by 20, so the scan over every colony
        // does not run on every tick.
        if (server.m_129921_() % 20 != 0) { return; }
        for (IColony colony : IColonyManager.getInstance().getAllColonies()) {
            if (!selfGoverning(colony)) { continue; }
            // Loops over a copy so that removing orders inside the loop cannot disturb the
            // collection being iterated.
            for (WorkOrderBuilding order : List.copyOf(colony.getWorkManager().getWorkOrdersOfType(WorkOrderBuilding.class))) {
                // This sweep removes over-cap orders however they were added, including ones that
                // were already queued before the colony was enrolled.
                if (!allows(colony, order)) { colony.getWorkManager().removeWorkOrder(order); }
            }
        }
    }

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        var node = Commands.m_82127_("governance")
                .executes(c -> {
                    GovernanceData data = GovernanceData.get(c.getSource().m_81377_());
                    // Prints the raw key set, so entries appear as dimension#id in enrolment
                    // order.
                    c.getSource().m_288197_(() -> Component.m_237113_("Self-governing colonies (every building capped at 2): "
                            + data.selfGoverning), false);
                    return 1;
                })
                .then(Commands.m_82127_("self").then(Commands.m_82129_("colony", IntegerArgumentType.integer(1))
                        .executes(c -> {
                            MinecraftServer server = c.getSource().m_81377_();
                            IColony colony = IColonyManager.getInstance().getColonyByDimension(
                                    IntegerArgumentType.getInteger(c, "colony"), Level.f_46428_);
                            if (colony == null) {
                                c.getSource().m_81352_(Component.m_237113_("No such overworld colony."));
                                return 0;
                            }
                            // Enrolment needs permissions that Holds.crown accepts and no holder
                            // from Holds.holder. Any other colony gets the refusal below and
                            // nothing is changed.
                            if (Holds.crown(colony.getPermissions()) && Holds.holder(server, colony) == null) {
                                // An existing building above level 2 blocks enrolment, because the
                                // cap only removes work orders and never lowers a building's
                                // level.
                                if (colony.getServerBuildingManager().getBuildings().values().stream()
                                        .anyMatch(b -> b.getBuildingLevel() > 2)) {
                                    c.getSource().m_81352_(Component.m_237113_("This colony already has buildings above level 2. Resolve them before enrolling it."));
                                    return 0;
                                }
                                GovernanceData data = GovernanceData.get(server);
                                // add returns false for a colony that is already enrolled, so
                                // m_77762_ is called only when the set actually changed.
                                if (data.selfGoverning.add(key(colony))) { data.m_77762_(); }
                                c.getSource().m_288197_(() -> Component.m_237113_(colony.getName()
                                        + " is self-governing: every building is capped at level 2."), true);
                                return 1;
                            }
                            c.getSource().m_81352_(Component.m_237113_("Only an unheld Crown colony can enter self-government; existing player ownership is preserved."));
                            return 0;
                        })));
        // Read once when the command tree is built, so the probe exists only if the variable was
        // set at that moment.
        if (System.getenv("AUREN_STEWARD_TEST") != null) {
            node.then(Commands.m_82127_("probe").then(Commands.m_82129_("colony", IntegerArgumentType.integer(1)).executes(c -> {
                IColony colony = IColonyManager.getInstance().getColonyByDimension(IntegerArgumentType.getInteger(c, "colony"),
                        Level.f_46428_);
                if (colony == null) return 0;
                // Uses the first building the manager returns and sets it up as a level 1 town
                // hall from a fixed pack, blueprint and corners. It then tries an upgrade order at
                // level 1 and at level 2 and reports each target and whether it was accepted,
                // whether the second is valid, how many building orders exist afterwards, and the
                // level read back after setting 3 directly.
                IBuilding b = colony.getServerBuildingManager().getBuildings().values().iterator().next();
                b.setStructurePack("Nordic Spruce"); b.setBlueprintPath("fundamentals/townhall1.blueprint");
                b.setCorners(b.getPosition().m_7918_(-14, -1, -13), b.getPosition().m_7918_(13, 26, 12));
                b.setBuildingLevel(1);
                WorkOrderBuilding low = WorkOrderBuilding.create(WorkOrderType.UPGRADE, b);
                colony.getWorkManager().addWorkOrder(low, false);
                boolean lowAdded = colony.getWorkManager().getWorkOrdersOfType(WorkOrderBuilding.class).contains(low);
                colony.getWorkManager().removeWorkOrder(low);
                b.setBuildingLevel(2);
                WorkOrderBuilding high = WorkOrderBuilding.create(WorkOrderType.UPGRADE, b);
                colony.getWorkManager().addWorkOrder(high, false);
                boolean highAdded = colony.getWorkManager().getWorkOrdersOfType(WorkOrderBuilding.class).contains(high);
                boolean valid = high.isValid(colony);
                // The upgrade request runs only for a self-governing colony, so uiOrders shows
                // whether that path added an order past the cap.
                if (selfGoverning(colony)) { b.requestUpgrade((net.minecraft.world.entity.player.Player) null, b.getPosition()); }
                int uiOrders = colony.getWorkManager().getWorkOrdersOfType(WorkOrderBuilding.class).size();
                b.setBuildingLevel(3); int actual = b.getBuildingLevel();
                String message = "target2=" + low.getTargetLevel() + " accepted=" + lowAdded + "; target3="
                        + high.getTargetLevel() + " accepted=" + highAdded + " valid=" + valid + "; directLevel="
                        + actual + "; uiOrders=" + uiOrders;
                // The level 2 order is removed before replying so the probe does not leave it
                // queued.
                colony.getWorkManager().removeWorkOrder(high);
                c.getSource().m_288197_(() -> Component.m_237113_(message), false);
                return 1;
            })));
        }
        return node;
    }
}

/*
 * Builds a read-only report of what colonies are waiting for, as nested maps and lists of plain
 * values. snapshot guards the whole read: if MineColonies is not loaded, or a runtime exception
 * escapes, it returns a status string and an empty town list instead. read walks the colonies of
 * the given level and keeps those enrolled in physical freight or named among the steward's towns.
 * For each one it lists its open deliverable requests and the menu stock in each of its
 * restaurants. Output is capped at 24 towns, 200 requests per town and 40 kitchens per town.
 */
package xyz.fennerix.villagers.steward;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.requestable.IDeliverable;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingCook;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

public final class FreightDemand {
    private FreightDemand() {}

    public static Map<String, Object> snapshot(ServerLevel level) {
        // Checked before read is called, so a server without the mod gets a status map and read's
        // MineColonies calls are never reached.
        if (!ModList.get().isLoaded("minecolonies")) return Map.of("status", "minecolonies unavailable", "towns", List.of());
        // Any RuntimeException drops the whole report, including towns already gathered, and only
        // a status is returned.
        try { return read(level); }
        catch (RuntimeException e) { return Map.of("status", "native demand unavailable", "towns", List.of()); }
    }

    private static Map<String, Object> read(ServerLevel level) {
        List<Object> towns = new ArrayList<>();
        for (IColony colony : IColonyManager.getInstance().getColonies(level)) {
            // A colony is kept if it is physically supplied or its name equals one of the steward
            // towns ignoring case. Skipped colonies are passed over before the cap check, so they
            // never count toward the 24.
            if (!FreightConfig.physical(colony.getID()) && Steward.towns(level.m_7654_()).stream().noneMatch(n -> n.equalsIgnoreCase(colony.getName()))) continue;
            if (towns.size() >= 24) break;
            Map<String, Object> town = new LinkedHashMap<>();
            town.put("id", colony.getID());
            town.put("name", colony.getName());
            town.put("physicalSupply", FreightConfig.physical(colony.getID()));
            town.put("stewardEnabled", StewardConfig.ENABLED.get());
            // Each creative flag requires the steward to be on. Request supply and restaurant
            // stock also require their own switch and a colony that is not physically supplied.
            // For example, with steward and care on and the colony enrolled,
            // creativeRestaurantStock is false.
            town.put("creativeRequestSupply", StewardConfig.ENABLED.get() && StewardConfig.PROVIDE.get() && !FreightConfig.physical(colony.getID()));
            town.put("creativeRestaurantStock", StewardConfig.ENABLED.get() && CareConfig.ENABLED.get() && !FreightConfig.physical(colony.getID()));
            // Unlike the two flags above, whether creative building is allowed for an enrolled
            // colony is left to SupplyPolicy.allowCreativeBuilding.
            town.put("creativeBuildings", StewardConfig.ENABLED.get() && SupplyPolicy.allowCreativeBuilding(StewardConfig.RAISED.get(), FreightConfig.physical(colony.getID())));
            town.put("center", point(colony.getCenter()));
            IRequestManager manager = colony.getRequestManager();
            // Requests held by the player resolver and by the retrying resolver are merged. The
            // LinkedHashSet drops a token held by both and keeps first-seen order.
            LinkedHashSet<IToken<?>> tokens = new LinkedHashSet<>(manager.getPlayerResolver().getAllAssignedRequests());
            tokens.addAll(manager.getRetryingRequestResolver().getAllAssignedRequests());
            List<Object> requests = new ArrayList<>();
            boolean truncated = false;
            for (IToken<?> token : tokens) {
                // truncated is set once 200 requests are listed and another token remains, even if
                // that remaining token would itself have been skipped.
                if (requests.size() >= 200) { truncated = true; break; }
                IRequest<?> r = manager.getRequestForToken(token);
                // Tokens with no request behind them, or whose request is not an IDeliverable, are
                // skipped and do not count toward the 200.
                if (r == null || !(r.getRequest() instanceof IDeliverable want)) continue;
                Map<String, Object> request = new LinkedHashMap<>();
                request.put("token", String.valueOf((Object) token.getIdentifier()));
                request.put("state", r.getState().name());
                request.put("requested", want.getCount());
                request.put("minimum", want.getMinimumCount());
                request.put("target", point(r.getRequester().getLocation().getInDimensionLocation()));
                List<String> examples = new ArrayList<>();
                // At most 16 non-empty display stacks are turned into registry ids. Duplicates are
                // removed only afterwards, so fewer than 16 distinct ids may be listed even when
                // more stacks exist.
                for (ItemStack stack : r.getDisplayStacks()) if (!stack.m_41619_() && examples.size() < 16) examples.add(String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_())));
                request.put("itemExamples", examples.stream().distinct().toList());
                // The examples are for display only; the text tells consumers that matching is
                // done by the request's own predicate, not by these ids.
                request.put("matching", "native IDeliverable predicate; examples are not a substitute for item/tag matching");
                requests.add(request);
            }
            town.put("requests", requests); town.put("requestsTruncated", truncated);
            List<Object> kitchens = new ArrayList<>();
            for (IBuilding b : colony.getServerBuildingManager().getBuildings().values()) {
                if (!(b instanceof BuildingCook)) continue;
                if (kitchens.size() >= 40) break;
                Map<String, Object> kitchen = new LinkedHashMap<>();
                kitchen.put("position", point(b.getPosition()));
                // Stock is read only when this check passes and the building has a tile entity;
                // otherwise the kitchen is listed with an empty stock list.
                boolean loaded = level.m_46805_(b.getPosition());
                kitchen.put("loaded", loaded);
                List<Object> stock = new ArrayList<>();
                if (loaded && b.getTileEntity() != null) b.getTileEntity().getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(h -> {
                    for (String id : CareConfig.MENU.get()) {
                        // Every slot whose item's registry id equals the menu entry exactly is
                        // added up, so stacks of the same item spread over several slots are
                        // summed.
                        int count = 0; for (int slot = 0; slot < h.getSlots(); slot++) { ItemStack s = h.getStackInSlot(slot); if (id.equals(String.valueOf(ForgeRegistries.ITEMS.getKey(s.m_41720_())))) count += s.m_41613_(); }
                        // Shortfall never goes negative: with a buffer of 48, 30 present gives 18
                        // and 60 present gives 0.
                        stock.add(Map.of("item", id, "present", count, "planningBuffer", CareConfig.STOCK.get(), "shortfall", Math.max(0, CareConfig.STOCK.get() - count)));
                    }
                });
                kitchen.put("stock", stock); kitchens.add(kitchen);
            }
            town.put("kitchens", kitchens); towns.add(town);
        }
        // t is the wall-clock time in milliseconds when the report was built. scope warns that the
        // report omits future material needs and infers no deliveries.
        return Map.of("status", "observed", "t", System.currentTimeMillis(), "towns", towns,
            "scope", "MineColonies external/unresolved requests and loaded restaurant stock; not every future material need; no delivery credit inferred");
    }
    /**
     * A position becomes a three-element list in the order of the three accessor calls.
     */
    private static List<Integer> point(BlockPos p) { return List.of(p.m_123341_(), p.m_123342_(), p.m_123343_()); }
}

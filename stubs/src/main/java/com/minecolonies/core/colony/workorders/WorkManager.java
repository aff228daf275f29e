/* Stand-in for MineColonies' WorkManager: a colony's build orders, by id. */
package com.minecolonies.core.colony.workorders;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.workorders.IServerWorkOrder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WorkManager {
    private final IColony colony;
    private int lastId;
    public final Map<Integer, IServerWorkOrder> orders = new LinkedHashMap<>();

    public WorkManager(IColony colony) { this.colony = colony; }

    public void addWorkOrder(IServerWorkOrder order, boolean readingFromNbt) {
        if (order.getID() == 0) order.setID(++lastId);
        orders.put(order.getID(), order);
    }

    public IColony getColony() { return colony; }

    public <T> List<T> getWorkOrdersOfType(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (IServerWorkOrder o : orders.values()) if (type.isInstance(o)) out.add(type.cast(o));
        return out;
    }

    public void removeWorkOrder(IServerWorkOrder order) { orders.remove(order.getID()); }
}

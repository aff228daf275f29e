/* Stand-in for MineColonies' RestaurantMenuModule: the dishes a cook's restaurant serves. */
package com.minecolonies.core.colony.buildings.modules;

import com.minecolonies.api.colony.buildings.modules.IBuildingModule;
import com.minecolonies.api.crafting.ItemStorage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class RestaurantMenuModule implements IBuildingModule {
    private final List<ItemStorage> menu = new ArrayList<>();

    public void addMenuItem(ItemStack stack) { menu.add(new ItemStorage(stack)); }

    public List<ItemStorage> getMenu() { return menu; }
}

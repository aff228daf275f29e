/* Stand-in for MineColonies' IRequest: what is asked for, by whom, how it shows and where it stands. */
package com.minecolonies.api.colony.requestsystem.request;

import com.minecolonies.api.colony.requestsystem.requester.IRequester;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public interface IRequest<R> {
    List<ItemStack> getDisplayStacks();

    R getRequest();

    IRequester getRequester();

    RequestState getState();
}

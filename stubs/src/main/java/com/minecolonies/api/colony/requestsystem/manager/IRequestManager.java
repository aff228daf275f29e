/* Stand-in for MineColonies' IRequestManager: a colony's open requests, who holds them, and their overruling. */
package com.minecolonies.api.colony.requestsystem.manager;

import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.resolver.IRequestResolver;
import com.minecolonies.api.colony.requestsystem.token.IToken;

import net.minecraft.world.item.ItemStack;

public interface IRequestManager {
    IRequestResolver getPlayerResolver();

    IRequest<?> getRequestForToken(IToken<?> token);

    IRequestResolver getRetryingRequestResolver();

    void overruleRequest(IToken<?> token, ItemStack stack);
}

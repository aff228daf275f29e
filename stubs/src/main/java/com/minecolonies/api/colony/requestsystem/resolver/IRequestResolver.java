/* Stand-in for MineColonies' request resolvers (the player's and the retrying one): the requests they hold. */
package com.minecolonies.api.colony.requestsystem.resolver;

import com.minecolonies.api.colony.requestsystem.token.IToken;

import java.util.Set;

public interface IRequestResolver {
    Set<IToken<?>> getAllAssignedRequests();
}

/* Stand-in for MineColonies' IRequester: who asked, and where. */
package com.minecolonies.api.colony.requestsystem.requester;

import com.minecolonies.api.colony.requestsystem.location.ILocation;

public interface IRequester {
    ILocation getLocation();
}

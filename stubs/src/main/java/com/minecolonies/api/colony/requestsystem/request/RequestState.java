/* Stand-in for MineColonies' RequestState: where a request stands. */
package com.minecolonies.api.colony.requestsystem.request;

public enum RequestState {
    CREATED, ASSIGNED, IN_PROGRESS, RESOLVED, COMPLETED, OVERRULED, CANCELLED
}

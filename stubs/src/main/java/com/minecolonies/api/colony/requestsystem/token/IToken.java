/* Stand-in for MineColonies' IToken: the handle of one request. */
package com.minecolonies.api.colony.requestsystem.token;

public interface IToken<T> {
    T getIdentifier();
}

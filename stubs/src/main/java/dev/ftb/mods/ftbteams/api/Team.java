/* Stand-in for FTB Teams' Team: a team known by its id. */
package dev.ftb.mods.ftbteams.api;

import java.util.UUID;

public interface Team {
    UUID getId();
}

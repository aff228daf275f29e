/* Stand-in for FTB Chunks' FTBChunksProperties: the team properties FTB Chunks adds. */
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftbteams.api.property.PrivacyMode;
import dev.ftb.mods.ftbteams.api.property.TeamProperty;

public final class FTBChunksProperties {
    public static final TeamProperty<PrivacyMode> CLAIM_VISIBILITY =
            new TeamProperty<>("ftbchunks:claim_visibility", PrivacyMode.ALLIES);

    private FTBChunksProperties() {
    }
}

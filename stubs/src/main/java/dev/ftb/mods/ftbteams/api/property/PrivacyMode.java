/* Stand-in for FTB Teams' PrivacyMode: who may see a team's things. */
package dev.ftb.mods.ftbteams.api.property;

public enum PrivacyMode {
    ALLIES,
    PRIVATE,
    PUBLIC
}

/* Stand-in for FTB Teams' TeamRank: a member's rank in a team. */
package dev.ftb.mods.ftbteams.api;

public enum TeamRank {
    ALLY,
    MEMBER,
    OFFICER,
    OWNER
}

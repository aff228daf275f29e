/* Stand-in for FTB Chunks' Protection: the kinds of interaction a claim can protect against. */
package dev.ftb.mods.ftbchunks.api;

public enum Protection {
    EDIT_AND_INTERACT_BLOCK,
    EDIT_BLOCK,
    EDIT_FLUID,
    INTERACT_BLOCK,
    INTERACT_ENTITY
}

/*
 * Maps FTB Chunks protection checks onto the town's land decisions. Block and fluid edits ask
 * about "build", block interaction asks about "use", and the combined check asks about both.
 * Entity interaction goes to `entityDecision`. Any other actor or kind returns null, which
 * declines and leaves the decision to FTB.
 */
package xyz.fennerix.auren.land;

/**
 * The FTB Chunks bridge: turns FTB Chunks protection checks into the town's
 * land decisions.
 */
public final class FtbLand {
    private FtbLand() {
    }

    /** The event to the published policy, or null to decline and let FTB rule. */
    public static Boolean decision(net.minecraft.world.entity.Entity actor,
                                   net.minecraft.world.InteractionHand hand,
                                   net.minecraft.core.BlockPos pos, Object protection,
                                   net.minecraft.world.entity.Entity target) {
        if (!(actor instanceof net.minecraft.server.level.ServerPlayer player)) {
            return null;
        }
        // breaking and placing blocks or fluids is one question to the town
        if (protection == dev.ftb.mods.ftbchunks.api.Protection.EDIT_BLOCK
                || protection == dev.ftb.mods.ftbchunks.api.Protection.EDIT_FLUID) {
            return xyz.fennerix.auren.land.LandAccess.decision(player, pos, "build");
        }
        if (protection == dev.ftb.mods.ftbchunks.api.Protection.INTERACT_BLOCK) {
            return xyz.fennerix.auren.land.LandAccess.decision(player, pos, "use");
        }
        // Both permissions are needed: "build" is asked first, and "use" is consulted only when
        // building is allowed, so build=true and use=false yields false.
        if (protection == dev.ftb.mods.ftbchunks.api.Protection.EDIT_AND_INTERACT_BLOCK) {
            Boolean build = xyz.fennerix.auren.land.LandAccess.decision(player, pos, "build");
            if (build == null || !build) {
                return build; // declined or denied: the build answer stands
            }
            return xyz.fennerix.auren.land.LandAccess.decision(player, pos, "use");
        }
        // entities go to the town; other kinds are declined
        if (protection == dev.ftb.mods.ftbchunks.api.Protection.INTERACT_ENTITY && target != null) {
            return xyz.fennerix.auren.land.LandAccess.entityDecision(player, target);
        }
        return null;
    }
}

/*
 * Asks Holds for a player's rank in a colony before MineColonies computes it. It passes the
 * permissions object's colony, the permissions object itself and the player. A non-null rank is
 * returned as it is and the original lookup is skipped, while null lets MineColonies decide.
 */
package xyz.fennerix.villagers.mixin;

import com.minecolonies.api.colony.permissions.IPermissions;
import com.minecolonies.api.colony.permissions.Rank;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.permissions.Permissions;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xyz.fennerix.villagers.colony.Holds;

/**
 * Lets Holds supply the rank a player has in a colony, where it
 * has one to give.
 */
@Mixin(value = Permissions.class, remap = false)
public abstract class PermissionsMixin {

    /**
     * Shadows the colony field of Permissions so the injected code can hand it to Holds.
     */
    @Shadow(remap = false)
    @Final
    private Colony colony;

    @Inject(method = "getRank(Lnet/minecraft/world/entity/player/Player;)Lcom/minecolonies/api/colony/permissions/Rank;",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void auren$rank(Player player, CallbackInfoReturnable<Rank> cir) {
        Rank rank = Holds.rank(colony, (IPermissions) this, player);
        if (rank != null) {
            cir.setReturnValue(rank);
        }
    }
}

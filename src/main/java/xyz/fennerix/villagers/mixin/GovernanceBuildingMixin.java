/*
 * Checks each building upgrade request against Governance before MineColonies handles it, using
 * the level the building would reach next, and cancels the request when that level is refused.
 */
package xyz.fennerix.villagers.mixin;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.fennerix.villagers.steward.Governance;

/** Refuses a building upgrade to a level Governance does not allow. */
@Mixin(value = AbstractBuilding.class, remap = false)
public abstract class GovernanceBuildingMixin {

    @Inject(method = "requestUpgrade", at = @At("HEAD"), cancellable = true, remap = false)
    private void auren$upgrade(Player player, BlockPos pos, CallbackInfo ci) {
        IBuilding building = (IBuilding) this;
        // The level checked is one above the current level; for example, a building at level 2
        // asks Governance about level 3.
        if (!Governance.allows(building.getColony(), building.getBuildingLevel() + 1)) {
            // The player may be null, so the refusal message is sent only when there is one; the
            // cancel happens either way.
            if (player != null) {
                player.m_213846_(Component.m_237113_("Self-governing towns stop at building level 2."));
            }
            ci.cancel();
        }
    }
}

/*
 * Cancels any direct set of a building's level that Governance refuses for the building's colony,
 * whatever path requested it, so the stored level stays as it was.
 */
package xyz.fennerix.villagers.mixin;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.core.colony.buildings.AbstractSchematicProvider;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.fennerix.villagers.steward.Governance;

/** Refuses to set a building level that Governance does not allow. */
@Mixin(value = AbstractSchematicProvider.class, remap = false)
public abstract class GovernanceLevelMixin {

    @Inject(method = "setBuildingLevel", at = @At("HEAD"), cancellable = true, remap = false)
    private void auren$level(int level, CallbackInfo ci) {
        if (!Governance.allows(((IBuilding) this).getColony(), level)) {
            // No message is sent here; the call simply returns without changing anything.
            ci.cancel();
        }
    }
}

/*
 * Filters work orders as they are added to a colony's work manager. Building orders that
 * Governance refuses for the manager's colony are dropped before they are stored, while every
 * other kind of order passes through unchanged.
 */
package xyz.fennerix.villagers.mixin;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.workorders.IServerWorkOrder;
import com.minecolonies.core.colony.workorders.WorkManager;
import com.minecolonies.core.colony.workorders.WorkOrderBuilding;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.fennerix.villagers.steward.Governance;

/** Turns away a building work order that Governance does not allow. */
@Mixin(value = WorkManager.class, remap = false)
public abstract class GovernanceWorkManagerMixin {

    /**
     * Shadowed so the injected code can call the manager's own getColony.
     */
    @Shadow
    public abstract IColony getColony();

    @Inject(method = "addWorkOrder", at = @At("HEAD"), cancellable = true, remap = false)
    private void auren$capOrder(IServerWorkOrder order, boolean reading, CallbackInfo ci) {
        if (order instanceof WorkOrderBuilding building && !Governance.allows(getColony(), building)) {
            ci.cancel();
        }
    }
}

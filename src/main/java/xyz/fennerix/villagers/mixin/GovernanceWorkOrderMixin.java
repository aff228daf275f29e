/*
 * Applies the same Governance check to a building work order from two sides: when its validity is
 * asked, and when MineColonies asks whether it can be built. A refused order reports false for
 * both. An allowed one falls through to the normal checks.
 */
package xyz.fennerix.villagers.mixin;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.core.colony.workorders.WorkOrderBuilding;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xyz.fennerix.villagers.steward.Governance;

/**
 * Marks a building work order that Governance does not allow as
 * invalid and unbuildable.
 */
@Mixin(value = WorkOrderBuilding.class, remap = false)
public abstract class GovernanceWorkOrderMixin {

    /**
     * This check uses the colony passed in by the caller, not one looked up from the order.
     */
    @Inject(method = "isValid", at = @At("HEAD"), cancellable = true, remap = false)
    private void auren$valid(IColony colony, CallbackInfoReturnable<Boolean> ret) {
        if (!Governance.allows(colony, (WorkOrderBuilding) (Object) this)) {
            ret.setReturnValue(false);
        }
    }

    /**
     * Here the colony comes from the building argument; the position and level arguments are not
     * consulted.
     */
    @Inject(method = "canBuildIgnoringDistance", at = @At("HEAD"), cancellable = true, remap = false)
    private void auren$build(IBuilding building, BlockPos anywhere, int buildingLevel,
                             CallbackInfoReturnable<Boolean> ret) {
        if (!Governance.allows(building.getColony(), (WorkOrderBuilding) (Object) this)) {
            ret.setReturnValue(false);
        }
    }
}

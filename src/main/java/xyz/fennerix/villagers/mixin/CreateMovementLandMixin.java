/*
 * Answers Create's movement check with false for any position LandBridge reports as registered,
 * before Create's own rules are consulted; for every other position the original check runs and
 * decides.
 */
package xyz.fennerix.villagers.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xyz.fennerix.villagers.colony.LandBridge;

/**
 * Keeps Create contraptions from moving blocks on registered
 * land. Targeted by string so the class is woven only when
 * Create is actually present.
 */
@Pseudo
@Mixin(targets = "com.simibubi.create.api.contraption.BlockMovementChecks", remap = false)
public abstract class CreateMovementLandMixin {

    @Inject(method = "isMovementAllowed", at = @At("HEAD"), cancellable = true, remap = false)
    private static void auren$land(BlockState state, Level level, BlockPos pos,
                                   CallbackInfoReturnable<Boolean> ret) {
        if (LandBridge.registered(level, pos)) {
            // False is forced whatever the block state, so even blocks Create would normally move
            // stay put on registered land.
            ret.setReturnValue(false);
        }
    }
}

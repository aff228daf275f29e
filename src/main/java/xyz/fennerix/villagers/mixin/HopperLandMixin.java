/*
 * Intercepts the hopper's static container lookup by coordinates and returns no container when
 * LandBridge reports that block position as sealed, so callers of this lookup find nothing there.
 */
package xyz.fennerix.villagers.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xyz.fennerix.villagers.colony.LandBridge;

/**
 * Hides a sealed position from the hopper's lookup of the
 * container at given coordinates.
 */
@Mixin(HopperBlockEntity.class)
public abstract class HopperLandMixin {

    @Inject(method = "m_59347_", at = @At("HEAD"), cancellable = true, remap = false)
    private static void auren$sealed(Level level, double x, double y, double z,
                                     CallbackInfoReturnable<Container> ret) {
        // The double coordinates are turned into a block position before LandBridge is asked.
        if (LandBridge.sealed(level, BlockPos.m_274561_(x, y, z))) {
            ret.setReturnValue(null);
        }
    }
}

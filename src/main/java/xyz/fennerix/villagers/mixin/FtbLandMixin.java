/*
 * Puts LandBridge in front of FTB Chunks' interaction check. The actor, hand, position, protection
 * object and target are passed on, and a non-null answer decides the check before the original
 * method runs; null leaves it to FTB Chunks.
 */
package xyz.fennerix.villagers.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xyz.fennerix.villagers.colony.LandBridge;

/**
 * Lets LandBridge decide FTB Chunks' interaction checks where it
 * has an answer. Targeted by string so the class is woven only
 * when FTB Chunks is actually present.
 */
@Pseudo
@Mixin(targets = "dev.ftb.mods.ftbchunks.data.ClaimedChunkManagerImpl", remap = false)
public abstract class FtbLandMixin {

    @Inject(method = "shouldPreventInteraction", at = @At("HEAD"), cancellable = true, remap = false)
    private void auren$land(Entity entity, InteractionHand hand, BlockPos pos, @Coerce Object protection,
                            Entity target, CallbackInfoReturnable<Boolean> ret) {
        Boolean allowed = LandBridge.ftb(entity, hand, pos, protection, target);
        if (allowed != null) {
            // LandBridge answers "allowed" while the target answers "should prevent", so the value
            // is inverted: true from LandBridge becomes false here.
            ret.setReturnValue(!allowed);
        }
    }
}

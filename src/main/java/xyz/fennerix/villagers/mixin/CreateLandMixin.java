/*
 * Cancels Create's block-destroy helper before it runs when the break has no player attached and
 * LandBridge reports the position as registered, so no block is removed and the drop consumer
 * never receives items.
 */
package xyz.fennerix.villagers.mixin;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.fennerix.villagers.colony.LandBridge;

/**
 * Keeps Create from breaking blocks on registered land when no
 * player is behind the break.
 *
 * Targeted by string so the class is woven only when Create is
 * actually present.
 */
@Pseudo
@Mixin(targets = "com.simibubi.create.foundation.utility.BlockHelper", remap = false)
public abstract class CreateLandMixin {

    @Inject(method = "destroyBlockAs", at = @At("HEAD"), cancellable = true, remap = false)
    private static void auren$land(Level level, BlockPos pos, Player player, ItemStack tool,
                                   float effectChance, Consumer<ItemStack> dropConsumer, CallbackInfo ci) {
        // only for breaks without a player
        if (player == null && LandBridge.registered(level, pos)) {
            // Cancelling at HEAD skips the whole helper; a break that carries a player always
            // passes through here untouched, whatever the land.
            ci.cancel();
        }
    }
}

/*
 * Hooks two MineColonies colony-manager calls so Holds can take part in colony ownership. Before
 * MineColonies looks up a player's colony, Holds.yours is asked first. When it returns an answer,
 * that answer's colony is returned and the original lookup never runs. After a colony is created,
 * the new colony and its founder are handed to Holds.founded.
 */
package xyz.fennerix.villagers.mixin;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.core.colony.ColonyManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xyz.fennerix.villagers.colony.Holds;

/** Lets Holds answer which colony a player owns, and notices a founding. */
@Mixin(value = ColonyManager.class, remap = false)
public abstract class ColonyManagerMixin {

    @Inject(method = "getIColonyByOwner(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/player/Player;)Lcom/minecolonies/api/colony/IColony;",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void auren$yours(Level level, Player player, CallbackInfoReturnable<IColony> cir) {
        // The manager passes itself to Holds as an IColonyManager. A null answer means Holds
        // abstains, and the original lookup carries on.
        Holds.Answer answer = Holds.yours((IColonyManager) this, level, player);
        // an answer from Holds replaces MineColonies' own lookup
        if (answer != null) {
            cir.setReturnValue(answer.colony());
        }
    }

    @Inject(method = "createColony(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/entity/player/Player;Ljava/lang/String;Ljava/lang/String;)Lcom/minecolonies/api/colony/IColony;",
            at = @At("RETURN"), remap = false)
    private void auren$founded(Level level, BlockPos pos, Player founder, String name, String pack,
                               CallbackInfoReturnable<IColony> cir) {
        // This runs at RETURN, after creation has finished, so Holds receives whatever
        // createColony produced; the name and pack arguments are not used.
        Holds.founded(cir.getReturnValue(), founder);
    }
}

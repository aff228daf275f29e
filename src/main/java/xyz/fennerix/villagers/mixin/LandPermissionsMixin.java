/*
 * Puts LandBridge ahead of two MineColonies permission handlers, one for block events and one for
 * general interaction events. Both handlers answer whether to deny, so LandBridge's "allowed" is
 * inverted. Where the actor is not a ServerPlayer, the action is not handled, or LandBridge
 * returns null, nothing is set and the original handler decides.
 */
package xyz.fennerix.villagers.mixin;

import com.minecolonies.api.colony.permissions.Action;
import com.minecolonies.core.colony.permissions.ColonyPermissionEventHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xyz.fennerix.villagers.colony.LandBridge;

/**
 * Lets LandBridge decide MineColonies' permission checks for
 * players where it has an answer: building and breaking are
 * judged as "build", opening and toggling as "use", and
 * right-clicking an entity by the entity.
 */
@Mixin(value = ColonyPermissionEventHandler.class, remap = false)
public abstract class LandPermissionsMixin {

    @Inject(method = "checkBlockEventDenied", at = @At("HEAD"), cancellable = true, remap = false)
    private void auren$landBlock(LevelAccessor level, BlockPos pos, Entity opponent, BlockState state,
                                 Action action, CallbackInfoReturnable<Boolean> ret) {
        // Only placing and breaking by a ServerPlayer are judged here; other entities and other
        // actions drop through to MineColonies.
        if (opponent instanceof ServerPlayer player && (action == Action.PLACE_BLOCKS || action == Action.BREAK_BLOCKS)) {
            Boolean allowed = LandBridge.block(player, pos, "build");
            if (allowed != null) {
                ret.setReturnValue(!allowed);
            }
            // When allowed is null nothing has been set, so the original check still runs.
            return;
        }
    }

    @Inject(method = "checkEventCancelation", at = @At("HEAD"), cancellable = true, remap = false)
    private void auren$landUse(Action action, Player player, Level level, Event event, BlockPos pos,
                               CallbackInfoReturnable<Boolean> ret) {
        if (player instanceof ServerPlayer sp) {
            // It starts as null so that actions matched by none of the branches abstain.
            Boolean allowed = null;
            if (action == Action.BREAK_BLOCKS || action == Action.PLACE_BLOCKS) {
                allowed = LandBridge.block(sp, pos, "build");
            } else if (action == Action.RIGHTCLICK_ENTITY) {
                // The target is read from the event, and only these two Forge entity-interaction
                // event types are recognised; any other event leaves allowed null.
                if (event instanceof PlayerInteractEvent.EntityInteract entityInteract) {
                    allowed = LandBridge.entity(sp, entityInteract.getTarget());
                } else if (event instanceof PlayerInteractEvent.EntityInteractSpecific entityInteractSpecific) {
                    allowed = LandBridge.entity(sp, entityInteractSpecific.getTarget());
                }
            } else if (action == Action.OPEN_CONTAINER || action == Action.RIGHTCLICK_BLOCK || action == Action.ACCESS_TOGGLEABLES) {
                allowed = LandBridge.block(sp, pos, "use");
            }
            if (allowed != null) {
                ret.setReturnValue(!allowed); // abstain only where we have no answer
            }
            return;
        }
    }
}

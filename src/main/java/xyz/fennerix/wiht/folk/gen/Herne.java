/*
 * Defines the herne Beast, whose m_6071_ override lets Powers.herneInteract claim a player's
 * interaction before Beast's default handling gets it.
 */
package xyz.fennerix.wiht.folk.gen;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import xyz.fennerix.wiht.folk.Beast;
import xyz.fennerix.wiht.folk.Powers;

public class Herne extends Beast {
    public Herne(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); }
    @Override public String id() { return "herne"; }
    // Main-hand server-side interactions are offered to Powers first.
    @Override protected InteractionResult m_6071_(Player p, InteractionHand h) {
        // The checks run in order and short-circuit, so Powers is reached only when f_46443_ is
        // false, the hand is the main hand and the player is a ServerPlayer. A true answer ends
        // the call with CONSUME. Off-hand calls, calls with f_46443_ set, non-ServerPlayer players
        // and a false answer from Powers all fall through to super.
        if (!m_9236_().f_46443_ && h == InteractionHand.MAIN_HAND
                && p instanceof ServerPlayer sp
                && Powers.herneInteract(this, sp)) return InteractionResult.CONSUME;
        return super.m_6071_(p, h);
    }
}

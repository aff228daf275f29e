/* Stand-in for MineColonies' ColonyPermissionEventHandler: whether a colony's permissions deny a deed on its ground. */
package com.minecolonies.core.colony.permissions;

import com.minecolonies.api.colony.permissions.Action;
import com.minecolonies.core.colony.Colony;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.Event;

public class ColonyPermissionEventHandler {
    private final Colony colony;

    public ColonyPermissionEventHandler(Colony colony) { this.colony = colony; }

    /** A player who is neither owner nor officer may not place or break blocks on the colony's ground. */
    public boolean checkBlockEventDenied(LevelAccessor level, BlockPos pos, Entity entity, BlockState state, Action action) {
        return entity instanceof Player p && colony.isCoordInColony(colony.getWorld(), pos) && lesser(p);
    }

    /** The same rule for any other deed. */
    public boolean checkEventCancelation(Action action, Player player, Level level, Event event, BlockPos pos) {
        return player != null && colony.isCoordInColony(level, pos) && lesser(player);
    }

    private boolean lesser(Player p) {
        int rank = colony.getPermissions().getRank(p).getId();
        return rank > Permissions.OFFICER.getId();
    }
}

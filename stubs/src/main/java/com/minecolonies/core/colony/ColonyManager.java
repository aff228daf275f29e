/* Stand-in for MineColonies' ColonyManager: the colonies of this run, found by level, position, id and owner. */
package com.minecolonies.core.colony;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ColonyManager implements IColonyManager {
    public static final ColonyManager INSTANCE = new ColonyManager();
    public final List<Colony> colonies = new ArrayList<>();

    /**
     * The style pack argument is ignored in this stub, whereas MineColonies keeps it as the new
     * colony's style.
     */
    public IColony createColony(Level level, BlockPos pos, Player founder, String name, String pack) {
        Colony c = new Colony(colonies.size() + 1, level, pos, name);
        if (founder != null) c.getPermissions().setOwner(founder);
        colonies.add(c);
        return c;
    }

    public List<IColony> getAllColonies() { return new ArrayList<>(colonies); }

    public IBuilding getBuilding(Level level, BlockPos pos) {
        for (Colony c : colonies)
            if (c.getWorld() == level && c.getServerBuildingManager().getBuilding(pos) != null)
                return c.getServerBuildingManager().getBuilding(pos);
        return null;
    }

    public List<IColony> getColonies(Level level) {
        List<IColony> out = new ArrayList<>();
        for (Colony c : colonies) if (c.getWorld() == level) out.add(c);
        return out;
    }

    public IColony getColonyByDimension(int id, ResourceKey<Level> dimension) {
        for (Colony c : colonies) if (c.getID() == id && c.getDimension() == dimension) return c;
        return null;
    }

    public IColony getColonyByPosFromWorld(Level level, BlockPos pos) {
        for (Colony c : colonies) if (c.isCoordInColony(level, pos)) return c;
        return null;
    }

    public IColony getIColony(Level level, BlockPos pos) { return getColonyByPosFromWorld(level, pos); }

    public IColony getIColonyByOwner(Level level, Player owner) {
        for (Colony c : colonies)
            if (c.getWorld() == level && owner.m_20148_().equals(c.getPermissions().getOwner())) return c;
        return null;
    }

    /** Town halls stand at least this many blocks apart. */
    public int getMinimumDistanceBetweenTownHalls() { return 200; }
}

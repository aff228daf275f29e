/* Stand-in for MineColonies' Colony: id, name, level and centre, claimed chunks, permissions, buildings, work orders, requests and citizens. */
package com.minecolonies.core.colony;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.managers.interfaces.ICitizenManager;
import com.minecolonies.api.colony.managers.interfaces.IColonyPackageManager;
import com.minecolonies.api.colony.managers.interfaces.IRegisteredStructureManager;
import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.request.RequestState;
import com.minecolonies.api.colony.requestsystem.requester.IRequester;
import com.minecolonies.api.colony.requestsystem.resolver.IRequestResolver;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.tileentities.AbstractTileEntityColonyBuilding;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.permissions.Permissions;
import com.minecolonies.core.colony.workorders.WorkManager;
import com.minecolonies.api.blocks.AbstractBlockHut;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Colony implements IColony {
    /** Chunks claimed on founding: this many on every side of the centre's chunk. */
    public static final int CLAIM = 4;
    private final BlockPos center;
    public final Set<Long> claimed = new HashSet<>();
    public final List<ICitizenData> citizens = new ArrayList<>();
    private final int id;
    private final Level level;
    private String name;
    private final Permissions permissions;
    public final Requests requests = new Requests();
    public final Buildings buildings = new Buildings();
    public final Subscribers subscribers = new Subscribers();
    private final WorkManager workManager = new WorkManager(this);

    public Colony(int id, Level level, BlockPos center, String name) {
        this.id = id;
        this.level = level;
        this.center = center;
        this.name = name;
        this.permissions = new Permissions(this);
        claim(center, CLAIM, true);
    }

    /** Claims (or gives up) the chunks within range chunks of pos. */
    public void claim(BlockPos pos, int range, boolean add) {
        for (int dx = -range; dx <= range; dx++)
            for (int dz = -range; dz <= range; dz++) {
                long k = chunk((pos.m_123341_() >> 4) + dx, (pos.m_123343_() >> 4) + dz);
                if (add) claimed.add(k); else claimed.remove(k);
            }
    }

    private static long chunk(int cx, int cz) { return ((long) cx << 32) | (cz & 0xFFFFFFFFL); }

    public BlockPos getCenter() { return center; }

    public ICitizenManager getCitizenManager() {
        return new ICitizenManager() {
            public List<ICitizenData> getCitizens() { return citizens; }

            public ICitizenData getJoblessCitizen() {
                for (ICitizenData c : citizens) if (c.getJob() == null) return c;
                return null;
            }
        };
    }

    public ResourceKey<Level> getDimension() { return level.m_46472_(); }

    public int getID() { return id; }

    public String getName() { return name; }

    public IColonyPackageManager getPackageManager() { return subscribers; }

    public Permissions getPermissions() { return permissions; }

    public IRequestManager getRequestManager() { return requests; }

    public IRegisteredStructureManager getServerBuildingManager() { return buildings; }

    public WorkManager getWorkManager() { return workManager; }

    public Level getWorld() { return level; }

    public boolean isCoordInColony(Level level, BlockPos pos) {
        return level == this.level && claimed.contains(chunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
    }

    public void setName(String name) { this.name = name; }

    /** The colony's buildings by hut position; a hut block makes the building that belongs to it. */
    public class Buildings implements IRegisteredStructureManager {
        public final Map<BlockPos, IBuilding> all = new LinkedHashMap<>();

        public IBuilding addNewBuilding(AbstractTileEntityColonyBuilding tile, Level level) {
            if (!(tile.m_58900_().m_60734_() instanceof AbstractBlockHut<?> hut)) return null;
            AbstractBuilding b = hut.makeBuilding(Colony.this, tile.m_58899_());
            if (tile.getStructurePack() != null) b.setStructurePack(tile.getStructurePack());
            all.put(tile.m_58899_(), b);
            return b;
        }

        public IBuilding getBuilding(BlockPos pos) { return all.get(pos); }

        public Map<BlockPos, IBuilding> getBuildings() { return all; }
    }

    /** Open requests: each made by a building, held by the player resolver until overruled (delivered). */
    public class Requests implements IRequestManager {
        public final Map<IToken<?>, Request> open = new LinkedHashMap<>();
        private final IRequestResolver players = () -> new LinkedHashSet<>(open.keySet());
        /**
         * This retrying resolver never holds a request and returns a new empty set each time,
         * whereas in MineColonies it holds the requests waiting to be tried again.
         */
        private final IRequestResolver retrying = LinkedHashSet::new;

        public <R> IToken<?> create(BlockPos by, R requested, List<ItemStack> shown) {
            int n = open.size() + 1;
            IToken<Integer> token = () -> n;
            open.put(token, new Request(requested, by, shown));
            return token;
        }

        public IRequestResolver getPlayerResolver() { return players; }

        public IRequest<?> getRequestForToken(IToken<?> token) { return open.get(token); }

        public IRequestResolver getRetryingRequestResolver() { return retrying; }

        /**
         * This stub ignores the stack and only drops the token from the open map. MineColonies
         * instead moves an overruled request into the OVERRULED state.
         */
        public void overruleRequest(IToken<?> token, ItemStack stack) {
            if (open.remove(token) == null) throw new IllegalArgumentException("no such request");
        }
    }

    /** One open request. */
    public record Request(Object wanted, BlockPos by, List<ItemStack> shown) implements IRequest<Object> {
        public List<ItemStack> getDisplayStacks() { return shown; }

        public Object getRequest() { return wanted; }

        public IRequester getRequester() { return () -> () -> by; }

        /**
         * Every request here reports IN_PROGRESS whatever has happened to it, while a MineColonies
         * request moves through these states as it is assigned, resolved and completed.
         */
        public RequestState getState() { return RequestState.IN_PROGRESS; }
    }

    /** The players the colony sends its state to. */
    public static class Subscribers implements IColonyPackageManager {
        public final Set<ServerPlayer> close = new LinkedHashSet<>();
        public final Set<ServerPlayer> important = new LinkedHashSet<>();
        /** How many times the colony was sent to a player. */
        public int sent;

        public void addCloseSubscriber(ServerPlayer player) { close.add(player); sent++; }

        public void addImportantColonyPlayer(ServerPlayer player) { important.add(player); sent++; }

        public Set<ServerPlayer> getCloseSubscribers() { return close; }

        public Set<ServerPlayer> getImportantColonyPlayers() { return important; }

        public void removeCloseSubscriber(ServerPlayer player) { close.remove(player); }
    }
}

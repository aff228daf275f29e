/* Stand-in for Minecraft's ServerLevel (1.20.1, SRG names): a server's level of one dimension, its players and its tick. */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level implements WorldGenLevel {
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private DimensionDataStorage dataStorage;
    private long dayTime;
    private final java.util.Set<Long> forced = new java.util.HashSet<>();
    private final int logicalHeight;
    /** Every particle burst sent, oldest first (the stand-in draws none). */
    public final List<String> particles = new ArrayList<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final net.minecraft.world.entity.ai.village.poi.PoiManager poiManager = new net.minecraft.world.entity.ai.village.poi.PoiManager(this);
    /** Which players see each entity (Minecraft's entity tracking): those within 80 blocks, five chunks. */
    private final java.util.Map<Entity, java.util.Set<ServerPlayer>> seenBy = new java.util.HashMap<>();
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, int minY, int height, int logicalHeight, ChunkGenerator generator) {
        super(dimension, false, minY, height, generator);
        this.server = server;
        this.logicalHeight = logicalHeight;
    }

    /** Puts a player into this level's player list (login, teleport). */
    public void addPlayer(ServerPlayer player) { if (!players.contains(player)) players.add(player); }

    /** getLogicalHeight */
    public int m_143344_() { return logicalHeight; }

    /** getStructureManager */
    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager m_215082_() {
        return new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager(server.m_177941_());
    }

    /** getSharedSpawnPos: the surface at 0, 0. */
    public BlockPos m_220360_() { return new BlockPos(0, m_6924_(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0); }

    /** holderLookup */
    public <T> net.minecraft.core.HolderGetter<T> m_246945_(ResourceKey<? extends net.minecraft.core.Registry<? extends T>> registry) {
        return new net.minecraft.core.HolderGetter<>(registry);
    }

    /** getGameTime: the server's ticks. */
    public long m_46467_() { return server.m_129921_(); }

    /** getDayTime */
    public long m_46468_() { return dayTime + server.m_129921_(); }

    /** getLevel */
    @Override
    public ServerLevel m_6018_() { return this; }

    /** getCurrentDifficultyAt */
    public net.minecraft.world.DifficultyInstance m_6436_(BlockPos pos) { return new net.minecraft.world.DifficultyInstance(); }

    /** getChunkSource */
    public ServerChunkCache m_7726_() { return chunkSource; }

    /** players */
    @Override
    public List<ServerPlayer> m_6907_() { return players; }

    /** getServer */
    public MinecraftServer m_7654_() { return server; }

    /** getAllEntities */
    public Iterable<Entity> m_8583_() {
        List<Entity> all = new ArrayList<>(entities);
        all.addAll(players);
        return all;
    }

    /** setChunkForced: every chunk is loaded here; the forced set is only kept. */
    public boolean m_8602_(int cx, int cz, boolean force) {
        long key = (long) cx << 32 | (cz & 0xFFFFFFFFL);
        return force ? forced.add(key) : forced.remove(key);
    }

    /** setWeatherParameters: rain (and thunder) from now, or clear skies. */
    public void m_8606_(int clearTime, int weatherTime, boolean raining, boolean thundering) { setRaining(raining); setThundering(raining && thundering); }

    /** setDayTime */
    public void m_8615_(long time) { dayTime = time - server.m_129921_(); }

    /** sendParticles(to one player): recorded; one when the player is in this level. */
    public <T extends net.minecraft.core.particles.ParticleOptions> boolean m_8624_(ServerPlayer player, T type, boolean force,
            double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        if (player.m_9236_() != this) return false;
        particles.add(type + " x" + count + " at " + x + "," + y + "," + z + " to " + player.m_36316_().getName());
        return true;
    }

    /** sendParticles(to all): recorded; the number of players it would reach. */
    public <T extends net.minecraft.core.particles.ParticleOptions> int m_8767_(T type, double x, double y, double z,
            int count, double dx, double dy, double dz, double speed) {
        particles.add(type + " x" + count + " at " + x + "," + y + "," + z);
        return players.size();
    }

    /** getEntity(UUID) */
    public Entity m_8791_(java.util.UUID id) {
        for (Entity e : m_8583_()) if (e.m_20148_().equals(id)) return e;
        return null;
    }

    /** getDataStorage: world/data for the overworld, world/dimensions/<namespace>/<path>/data for the others. */
    public DimensionDataStorage m_8895_() {
        if (dataStorage == null) {
            java.nio.file.Path world = server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_);
            java.nio.file.Path folder = m_46472_() == Level.f_46428_ ? world : world.resolve("dimensions")
                    .resolve(m_46472_().m_135782_().m_135827_()).resolve(m_46472_().m_135782_().m_135815_());
            dataStorage = new DimensionDataStorage(folder.resolve("data").toFile());
        }
        return dataStorage;
    }

    /** Takes a player out of this level's player list. */
    public void removePlayer(ServerPlayer player) { players.remove(player); }

    /** getPoiManager */
    public net.minecraft.world.entity.ai.village.poi.PoiManager m_8904_() { return poiManager; }

    /** One game tick of the level's entities, then its players between the host's START and END; removed entities leave. */
    public void tickEntities(java.util.function.Consumer<ServerPlayer> start, java.util.function.Consumer<ServerPlayer> end) {
        for (Entity e : new ArrayList<>(entities)) if (!e.m_213877_()) e.m_8119_();
        // Block ticks that have come due run after the entities.
        for (Object[] t : new ArrayList<>(scheduled)) {
            if ((long) t[2] > m_46467_()) continue;
            scheduled.remove(t);
            BlockPos pos = (BlockPos) t[0];
            net.minecraft.world.level.block.state.BlockState state = m_8055_(pos);
            if (state.m_60713_((net.minecraft.world.level.block.Block) t[1])) state.m_60734_().m_213897_(state, this, pos, f_46441_);
        }
        for (ServerPlayer p : new ArrayList<>(players)) {
            start.accept(p);
            p.m_8119_();
            end.accept(p);
        }
        entities.removeIf(Entity::m_213877_);
        track();
    }

    /** Entity tracking after each tick: a player coming within 80 blocks starts seeing an entity (startSeenByPlayer), one leaving, logging out or outliving it stops (stopSeenByPlayer). */
    private void track() {
        for (Entity e : new ArrayList<>(seenBy.keySet())) if (!entities.contains(e)) seenBy.remove(e).forEach(e::m_6452_);
        for (Entity e : new ArrayList<>(entities)) {
            java.util.Set<ServerPlayer> seen = seenBy.computeIfAbsent(e, k -> new java.util.HashSet<>());
            for (ServerPlayer p : new ArrayList<>(seen)) if (!players.contains(p) && seen.remove(p)) e.m_6452_(p);
            for (ServerPlayer p : new ArrayList<>(players)) {
                boolean near = p.m_20280_(e) < 80 * 80;
                if (near && seen.add(p)) e.m_6457_(p);
                if (!near && seen.remove(p)) e.m_6452_(p);
            }
        }
    }

    /** getSeed */
    public long m_7328_() { return 0L; }
}

/* Stand-in for Minecraft's Level (1.20.1, SRG names): blocks kept in a map over the generator's flat layers, and the entities in it. */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelAccessor {
    private final Map<Long, net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> biomes = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final net.minecraft.world.level.border.WorldBorder border = new net.minecraft.world.level.border.WorldBorder();
    private final net.minecraft.world.damagesource.DamageSources damageSources = new net.minecraft.world.damagesource.DamageSources();
    private long dayTime;
    /** The difficulty (getDifficulty). */
    public net.minecraft.world.Difficulty difficulty = net.minecraft.world.Difficulty.NORMAL;
    private final ResourceKey<Level> dimension;
    protected final List<Entity> entities = new ArrayList<>();
    /** OVERWORLD */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    /** random */
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    /** isClientSide */
    public final boolean f_46443_;
    private long gameTime;
    private final ChunkGenerator generator;
    private final int height;
    private final int minY;

    private boolean raining;
    private boolean thundering;
    /** Block ticks asked for: position, block, due game time. */
    protected final List<Object[]> scheduled = new ArrayList<>();
    private final net.minecraft.world.level.GameRules rules = new net.minecraft.world.level.GameRules();
    protected Level(ResourceKey<Level> dimension, boolean isClientSide, int minY, int height, ChunkGenerator generator) {
        this.dimension = dimension;
        this.f_46443_ = isClientSide;
        this.minY = minY;
        this.height = height;
        this.generator = generator;
    }

    /** One tick of the clocks (the host). */
    public void advanceTime() {
        gameTime++;
        if (rules.m_46207_(net.minecraft.world.level.GameRules.f_46140_)) dayTime++;
    }

    /** The block entities in one chunk column (for LevelChunk). */
    public java.util.List<BlockEntity> blockEntitiesIn(int cx, int cz) {
        java.util.List<BlockEntity> out = new ArrayList<>();
        for (BlockEntity be : blockEntities.values()) {
            if (be.m_58899_().m_123341_() >> 4 == cx && be.m_58899_().m_123343_() >> 4 == cz) out.add(be);
        }
        return out;
    }

    /** The level's generator. */
    public ChunkGenerator generator() { return generator; }

    /** getHeight */
    @Override
    public int m_141928_() { return height; }

    /** getMinBuildHeight */
    @Override
    public int m_141937_() { return minY; }

    /** getEntities(type, area, filter) */
    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> m_142425_(net.minecraft.world.entity.EntityType<T> type, AABB area, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : m_6443_(Entity.class, area, e -> e.m_6095_() == type)) if (filter.test((T) e)) out.add((T) e);
        return out;
    }

    /** scheduleTick: the block's tick runs once the delay has passed. */
    public void m_186460_(BlockPos pos, net.minecraft.world.level.block.Block block, int delay) {
        scheduled.add(new Object[]{pos.m_7949_(), block, m_46467_() + delay});
    }

    /** getBiome: plains, unless a column was painted with another. */
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_204166_(BlockPos pos) {
        var b = biomes.get(((long) pos.m_123341_() << 32) ^ (pos.m_123343_() & 0xFFFFFFFFL));
        return b != null ? b : net.minecraft.world.level.biome.Biomes.holder(net.minecraft.world.level.biome.Biomes.f_48202_);
    }

    /** getRandom */
    @Override
    public RandomSource m_213780_() { return f_46441_; }

    /** damageSources */
    public net.minecraft.world.damagesource.DamageSources m_269111_() { return damageSources; }

    /** getBrightness: no light engine; sky light is full under open sky, block light is none. */
    /** getBrightness: sky light is full under open sky; there is no block light in the stand-in. */
    public int m_45517_(LightLayer layer, BlockPos pos) { return layer == LightLayer.SKY && m_45527_(pos) ? 15 : 0; }

    /** canSeeSky: nothing but air above. */
    public boolean m_45527_(BlockPos pos) {
        for (int y = pos.m_123342_() + 1; y < m_151558_(); y++) if (!m_8055_(new BlockPos(pos.m_123341_(), y, pos.m_123343_())).m_60795_()) return false;
        return true;
    }

    /** noCollision: no solid block inside the box. */
    public boolean m_45756_(Entity entity, net.minecraft.world.phys.AABB box) {
        for (BlockPos pos : BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
                BlockPos.m_274561_(box.f_82291_ - 1.0E-7, box.f_82292_ - 1.0E-7, box.f_82293_ - 1.0E-7))) {
            if (m_8055_(pos).m_280296_()) return false;
        }
        return true;
    }

    /** levelEvent: a sound or particle event at the position; the stand-in shows none. */
    public void m_46796_(int type, BlockPos pos, int data) {}

    /** getNearestPlayer(x, y, z, distance, predicate): the closest within the distance that the test passes. */
    public Player m_5788_(double x, double y, double z, double distance, java.util.function.Predicate<net.minecraft.world.entity.Entity> test) {
        Player best = null;
        double bestSq = distance < 0 ? Double.MAX_VALUE : distance * distance;
        for (Player p : m_6907_()) {
            double d = p.m_20275_(x, y, z);
            if (d < bestSq && test.test(p)) {
                best = p;
                bestSq = d;
            }
        }
        return best;
    }

    /** clip: the first block with a collision shape along the ray, or a miss at its end. */
    public net.minecraft.world.phys.BlockHitResult m_45547_(ClipContext context) {
        net.minecraft.world.phys.Vec3 from = context.m_45702_(), to = context.m_45693_();
        net.minecraft.world.phys.Vec3 step = to.m_82546_(from);
        double length = step.m_82553_();
        for (double d = 0; d <= length; d += 0.1) {
            net.minecraft.world.phys.Vec3 at = from.m_82549_(step.m_82490_(length == 0 ? 0 : d / length));
            BlockPos pos = BlockPos.m_274446_(at);
            if (!m_8055_(pos).m_60812_(this, pos).m_83281_()) {
                return new net.minecraft.world.phys.BlockHitResult(at, net.minecraft.core.Direction.UP, pos, false);
            }
        }
        return net.minecraft.world.phys.BlockHitResult.m_82426_(to, net.minecraft.core.Direction.UP, BlockPos.m_274446_(to));
    }

    /** getNearestPlayer(x, y, z, distance, creativeToo): the closest within the distance (any when negative). */
    public Player m_45924_(double x, double y, double z, double distance, boolean creativeToo) {
        Player best = null;
        double bestSq = distance < 0 ? Double.MAX_VALUE : distance * distance;
        for (Player p : m_6907_()) {
            double d = p.m_20275_(x, y, z);
            if (d < bestSq && (creativeToo || !p.m_7500_())) {
                best = p;
                bestSq = d;
            }
        }
        return best;
    }

    /** getNearestPlayer(entity, distance) */
    public Player m_45930_(Entity entity, double distance) { return m_45924_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), distance, true); }

    /** getEntitiesOfClass */
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB area) { return m_6443_(type, area, e -> true); }

    /** getGameTime */
    public long m_46467_() { return gameTime; }

    /** getDayTime */
    public long m_46468_() { return dayTime; }

    /** getGameRules */
    public net.minecraft.world.level.GameRules m_46469_() { return rules; }

    /** isThundering: the thunder the weather was last set to */
    public boolean m_46470_() { return thundering; }

    /** isRaining */
    public boolean m_46471_() { return false; }

    /** dimension */
    public ResourceKey<Level> m_46472_() { return dimension; }

    /** setBlockAndUpdate */
    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); }

    /** getChunkAt(pos) */
    public net.minecraft.world.level.chunk.LevelChunk m_46745_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    /** isLoaded: every position is. */
    public boolean m_46749_(BlockPos pos) { return true; }

    /** getMaxLocalRawBrightness: no light engine; full light by day, dim by night. */
    public int m_46803_(net.minecraft.core.BlockPos pos) {
        long t = m_46468_() % 24000;
        return t >= 13000 && t < 23000 ? 4 : 15;
    }

    /** isLoaded: every column within the world border is. */
    @Override
    public boolean m_46805_(BlockPos pos) { return Math.abs(pos.m_123341_()) < 30_000_000 && Math.abs(pos.m_123343_()) < 30_000_000; }

    /** getChunk(pos) */
    public net.minecraft.world.level.chunk.LevelChunk m_46865_(BlockPos pos) { return m_46745_(pos); }

    /** destroyBlock: air in its place. */
    public boolean m_46961_(BlockPos pos, boolean drop) { return m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3); }

    /** getDifficulty */
    public net.minecraft.world.Difficulty m_46791_() { return difficulty; }

    /** getHeightmapPos */
    public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }

    /** playSound(except, pos, sound, source, volume, pitch): recorded. */
    public void m_5594_(Player except, BlockPos pos, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source,
                        float volume, float pitch) {
        sounds.add(sound);
    }

    /** getSeaLevel */
    public int m_5736_() { return 63; }

    /** isClientSide */
    public boolean m_5776_() { return f_46443_; }

    /** getChunk(x, z): every chunk is there. */
    public net.minecraft.world.level.chunk.LevelChunk m_6325_(int cx, int cz) {
        return new net.minecraft.world.level.chunk.LevelChunk(this, new net.minecraft.world.level.ChunkPos(cx, cz));
    }

    /** getFluidState */
    public net.minecraft.world.level.material.FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    /** getCurrentDifficultyAt: normal everywhere. */
    public net.minecraft.world.DifficultyInstance m_6436_(BlockPos pos) { return new net.minecraft.world.DifficultyInstance(); }

    /** getEntitiesOfClass: entities and players whose box meets the area and that pass the filter. */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        List<Entity> all = new ArrayList<>(entities);
        all.addAll(m_6907_());
        for (Entity e : all)
            if (type.isInstance(e) && !e.m_213877_() && e.m_20191_().m_82381_(area) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }

    /** getEntity(id) */
    public Entity m_6815_(int id) {
        for (Entity e : entities) if (e.m_19879_() == id) return e;
        for (Player p : m_6907_()) if (p.m_19879_() == id) return p;
        return null;
    }

    /** getWorldBorder */
    public net.minecraft.world.level.border.WorldBorder m_6857_() { return border; }

    /** players */
    public abstract List<? extends Player> m_6907_();

    /** getHeight(type, x, z) */
    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        for (int y = m_151558_() - 1; y >= minY; y--) if (type.counts(m_8055_(new BlockPos(x, y, z)))) return y + 1;
        return minY;
    }

    /** hasChunk: every chunk is loaded. */
    public boolean m_7232_(int x, int z) { return true; }

    /** sendBlockUpdated: nothing to send. */
    public void m_7260_(BlockPos pos, BlockState before, BlockState after, int flags) {}

    /** setBlock: false outside the build height; the old block is told it was replaced, and a block entity is made for an entity block. */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (pos.m_123342_() < minY || pos.m_123342_() >= m_151558_()) return false;
        BlockState old = m_8055_(pos);
        blocks.put(pos.m_7949_(), state);
        if (old != state) old.m_60734_().m_6810_(old, this, pos.m_7949_(), state, false);
        if (old != state) state.m_60734_().m_6807_(state, this, pos.m_7949_(), old, false);
        if (state.m_60734_() instanceof EntityBlock eb && !(blockEntities.get(pos) != null && old.m_60734_() == state.m_60734_())) {
            BlockEntity be = eb.m_142194_(pos.m_7949_(), state);
            if (be != null) m_151523_(be);
        }
        return true;
    }

    /** setBlockEntity */
    public void m_151523_(BlockEntity entity) {
        entity.m_142339_(this);
        blockEntities.put(entity.m_58899_(), entity);
    }

    /** removeBlockEntity */
    public void m_46747_(BlockPos pos) {
        BlockEntity gone = blockEntities.remove(pos);
        if (gone != null) gone.m_7651_();
    }


    /** getBlockEntity: null when there is none. */
    public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos); }

    /** mayInteract: anyone may, anywhere. */
    public boolean m_7966_(Player player, BlockPos pos) { return true; }

    /** addFreshEntity */
    public boolean m_7967_(Entity entity) {
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityJoinLevelEvent(entity, this, false))) return false;
        entities.add(entity);
        return true;
    }

    /** getBlockState: air outside the build height. */
    @Override
    public BlockState m_8055_(BlockPos pos) {
        if (pos.m_123342_() < minY || pos.m_123342_() >= m_151558_()) return Blocks.f_50016_.m_49966_();
        BlockState set = blocks.get(pos);
        return set != null ? set : generator.baseState(pos.m_123342_());
    }

    /** setDayTime */
    public void m_8615_(long time) { dayTime = time; }

    /** registryAccess */
    public net.minecraft.core.RegistryAccess m_9598_() { return net.minecraft.core.RegistryAccess.f_243945_; }

    /** Paints a column's biome (tests and worlds). */
    public void setBiome(int x, int z, net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome) {
        biomes.put(((long) x << 32) ^ (z & 0xFFFFFFFFL), biome);
    }

    /** setRaining: the level's own rain (weather commands, tests). */
    public void setRaining(boolean raining) { this.raining = raining; }

    /** setThundering: the level's own thunder (weather commands). */
    public void setThundering(boolean thundering) { this.thundering = thundering; }

    /** The sounds played in the level, oldest first. */
    public final List<net.minecraft.sounds.SoundEvent> sounds = new ArrayList<>();

    /** isDay: the sun is up between day time 0 and 12999 */
    public boolean m_46461_() { return m_46468_() % 24000 < 13000; }

    /** isNight */
    public boolean m_46462_() { return !m_46461_(); }

    /** isRainingAt */
    public boolean m_46758_(net.minecraft.core.BlockPos pos) { return m_46471_(); }

    /** getEntities(except, area, filter) */
    public List<Entity> m_6249_(Entity except, net.minecraft.world.phys.AABB area, Predicate<? super Entity> filter) {
        List<Entity> out = m_6443_(Entity.class, area, filter);
        out.remove(except);
        return out;
    }

    /** playSound(player, x, y, z, sound, source, volume, pitch): heard by all but the player named */
    public void m_6263_(Player player, double x, double y, double z, net.minecraft.sounds.SoundEvent sound,
                        net.minecraft.sounds.SoundSource source, float volume, float pitch) { sounds.add(sound); }

    /** The blocks set in this level over the generator's layers, by position (the stand-in's own view, read by its POI search). */
    public Map<BlockPos, BlockState> setBlocks() { return java.util.Collections.unmodifiableMap(blocks); }

    /** isOutsideBuildHeight */
    public boolean m_151570_(BlockPos pos) { return pos.m_123342_() < minY || pos.m_123342_() >= m_151558_(); }

    /** getPlayerByUUID */
    public Player m_46003_(java.util.UUID id) {
        for (Player p : m_6907_()) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    /** getMoonPhase */
    public int m_46941_() { return (int) (m_46468_() / 24000L % 8L + 8L) % 8; }

    /** getTimeOfDay */
    public float m_46942_(float partialTick) {
        double d = (m_46468_() % 24000L) / 24000.0 - 0.25;
        d = d - Math.floor(d);
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) (d * 2.0 + e) / 3.0f;
    }

    /** addParticle: the stand-in draws none. */
    public void m_7106_(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    /** removeBlock */
    public boolean m_7471_(BlockPos pos, boolean moving) { blockEntities.remove(pos); return m_46597_(pos, Blocks.f_50016_.m_49966_()); }

    /** getServer: only a server's level has one. */
    public net.minecraft.server.MinecraftServer m_7654_() { return null; }
}

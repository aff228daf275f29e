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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelAccessor {
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final ResourceKey<Level> dimension;
    protected final List<Entity> entities = new ArrayList<>();
    /** OVERWORLD */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    /** random */
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    /** isClientSide */
    public final boolean f_46443_;
    private final ChunkGenerator generator;
    private final int height;
    private final int minY;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide, int minY, int height, ChunkGenerator generator) {
        this.dimension = dimension;
        this.f_46443_ = isClientSide;
        this.minY = minY;
        this.height = height;
        this.generator = generator;
    }

    /** The level's generator. */
    public ChunkGenerator generator() { return generator; }

    /** getHeight */
    @Override
    public int m_141928_() { return height; }

    /** getMinBuildHeight */
    @Override
    public int m_141937_() { return minY; }

    /** getRandom */
    @Override
    public RandomSource m_213780_() { return f_46441_; }

    /** dimension */
    public ResourceKey<Level> m_46472_() { return dimension; }

    /** setBlockAndUpdate */
    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); }

    /** isLoaded: every column within the world border is. */
    @Override
    public boolean m_46805_(BlockPos pos) { return Math.abs(pos.m_123341_()) < 30_000_000 && Math.abs(pos.m_123343_()) < 30_000_000; }

    /** getEntitiesOfClass: entities and players whose box meets the area and that pass the filter. */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        List<Entity> all = new ArrayList<>(entities);
        all.addAll(m_6907_());
        for (Entity e : all)
            if (type.isInstance(e) && !e.m_213877_() && e.m_20191_().m_82381_(area) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }

    /** players */
    public abstract List<? extends Player> m_6907_();

    /** getHeight(type, x, z) */
    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        for (int y = m_151558_() - 1; y >= minY; y--) if (type.counts(m_8055_(new BlockPos(x, y, z)))) return y + 1;
        return minY;
    }

    /** setBlock: false outside the build height. */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (pos.m_123342_() < minY || pos.m_123342_() >= m_151558_()) return false;
        blocks.put(pos.m_7949_(), state);
        return true;
    }

    /** addFreshEntity */
    public boolean m_7967_(Entity entity) {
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
}

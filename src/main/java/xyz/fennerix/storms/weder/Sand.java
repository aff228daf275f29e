/*
 * Removes Weather2 drift sand a layer at a time, spreading the work over ticks. tick advances a
 * shared cursor that cycles through players and through each player's square grid of chunks,
 * handing a few chunks per tick to pass. pass skips chunks near an active non-snow particle storm.
 * Otherwise it removes one layer from each surface column that Thaw.due picks for the given share
 * and round. ready resolves the block and its layers property once, and every entry point waits on
 * it. sweep runs pass over the whole grid at once, and lifted keeps a running total for describe.
 */
package xyz.fennerix.storms.weder;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

import weather2.ServerTickHandler;
import weather2.weathersystem.WeatherManagerServer;
import weather2.weathersystem.storm.WeatherObject;
import weather2.weathersystem.storm.WeatherObjectParticleStorm;

/**
 * Blows drift sand off Weather2's sand layers around players, one layer at a time, away from active sandstorms.
 *
 * Optional and tolerant: Weather2's sand_layer block (and its layers property) are resolved by registry key at
 * runtime, so an install without the block simply idles.
 */
public final class Sand {
    private Sand() {}

    /** Block flags: send to clients, skip neighbour shape updates. */
    private static final int FLAGS = 18;
    /**
     * The cursor advances on every loop step, including skipped players, and is never reset. Its
     * value selects the player, the chunk and the round.
     */
    private static long cursor;
    /**
     * Total layers removed by pass since the class loaded, whether through tick or sweep.
     */
    private static long lifted;
    @Nullable
    private static Block drift;
    @Nullable
    private static IntegerProperty layers;
    /**
     * The lookup is attempted once, so a block that is absent then stays unresolved for the rest
     * of the run.
     */
    private static boolean looked;

    private static boolean ready() {
        if (!looked) {
            looked = true;
            Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("weather2", "sand_layer"));
            // A registry answer of Blocks.f_50016_ is treated like a missing block.
            if (block != null && block != Blocks.f_50016_) {
                drift = block;
                for (Property<?> prop : block.m_49965_().m_61092_()) {
                    // If no integer property is named layers, layers stays null and every hit
                    // removes the whole block.
                    if (prop instanceof IntegerProperty intProp && prop.m_61708_().equals("layers")) layers = intProp;
                }
            }
        }
        return drift != null;
    }

    static void tick(ServerLevel level) {
        // With no players there is nothing to centre on, so the tick returns before any work.
        if (!SandConfig.ENABLED.get() || level.m_6907_().isEmpty() || !ready()) return;
        long t = Budget.start();
        int players = level.m_6907_().size();
        int radius = SandConfig.RADIUS.get();
        int side = radius * 2 + 1;
        for (int i = 0, n = SandConfig.CHUNKS_PER_TICK.get(); i < n; i++, cursor++) {
            // Example with 2 players and radius 1 (side 3, 9 cells): cursor 7 picks player 1 and
            // cell (7/2)%9 = 3. That gives offsets 0,0, the player's own chunk, in round 7/18 = 0.
            ServerPlayer player = level.m_6907_().get((int) (cursor % players));
            if (player.m_5833_()) continue;
            int at = (int) ((cursor / players) % ((long) side * side));
            LevelChunk chunk = level.m_7726_().m_7131_(
                (player.m_146903_() >> 4) + (at % side - radius), (player.m_146907_() >> 4) + (at / side - radius));
            // Chunks for which m_7131_ returns null are skipped. The round rises after every full
            // cycle of players and cells, shifting the coordinates offered to Thaw.due.
            if (chunk != null) pass(level, chunk, SandConfig.SHARE.get(), cursor / ((long) players * side * side));
        }
        Budget.stop("sand", t);
    }

    private static boolean underSandstorm(ServerLevel level, ChunkPos cp) {
        WeatherManagerServer wm = ServerTickHandler.getWeatherManagerFor(level.m_46472_());
        if (wm == null) return false;
        for (WeatherObject wo : wm.getStormObjects()) {
            if (wo.isDead || !(wo instanceof WeatherObjectParticleStorm ps)) continue;
            if (ps.getType() == WeatherObjectParticleStorm.StormType.SNOWSTORM) continue; // snowstorms do not count
            // A storm counts when its x/z position lies within its size plus 16 of the chunk point
            // given by m_151390_ and m_151393_.
            if (Math.hypot(wo.pos.f_82479_ - cp.m_151390_(), wo.pos.f_82481_ - cp.m_151393_()) <= wo.size + 16) return true;
        }
        return false;
    }

    private static int pass(ServerLevel level, LevelChunk chunk, double share, long round) {
        ChunkPos cp = chunk.m_7697_();
        if (underSandstorm(level, cp)) return 0; // leave sand under an active sandstorm alone
        int changed = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int wx = cp.m_45604_() + x;
                int wz = cp.m_45605_() + z;
                // Only the block at each column's WORLD_SURFACE height is examined, so buried sand
                // is never touched.
                int y = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x, z);
                BlockState top = chunk.m_8055_(pos.m_122178_(wx, y, wz));
                if (top.m_60713_(drift) && Thaw.due(wx + (int) (round * 7919), wz - (int) (round * 104729), share)) {
                    // Without the layers property, have is 1, so a hit removes the whole block.
                    int have = layers != null ? top.m_61143_(layers) : 1;
                    level.m_7731_(pos, have > 1 && layers != null ? top.m_61124_(layers, have - 1) : Blocks.f_50016_.m_49966_(), FLAGS);
                    changed++;
                    lifted++;
                }
            }
        }
        return changed;
    }

    /** Clears drift sand in every loaded chunk around the player at once. */
    static int sweep(ServerPlayer player) {
        // sweep ignores the ENABLED switch and takes every column, using share 1.0 and round 0. It
        // still leaves chunks under a sandstorm alone.
        if (!ready()) return 0;
        ServerLevel level = player.m_284548_();
        int radius = SandConfig.RADIUS.get();
        int changed = 0;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                LevelChunk chunk = level.m_7726_().m_7131_(
                    (player.m_146903_() >> 4) + dx, (player.m_146907_() >> 4) + dz);
                if (chunk != null) changed += pass(level, chunk, 1.0, 0);
            }
        }
        return changed;
    }

    static String describe() {
        // Calling ready here may perform the one-time lookup if no tick has done it yet.
        return "Sand " + (SandConfig.ENABLED.get() ? "on" : "OFF")
            + (ready() ? "" : " (Weather2's sand is not here)") + ": " + lifted + " layer(s) blown off since start.";
    }
}

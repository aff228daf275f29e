/*
 * Runs the staff survey command. A survey request becomes a queued Job that names the town, the
 * square of columns to read and the chunks covering that square. Each server tick, tick() reads a
 * bounded number of chunks from the first job only, recording surface heights of open ground and
 * counting what stands in the way. Unloaded chunks that were never fully made are dropped unread.
 * When a job's chunk queue is empty it is removed, Plots.survey chooses plots from the height grid
 * and the stored keep-clear places, the result replaces that town's stored survey in GrowData, and
 * a report goes to the asker and the log. The static jobs list is the only state the command and
 * the tick share, and it never holds more than two jobs.
 */
package xyz.fennerix.villagers.grow;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.villagers.AurenVillagers;
import xyz.fennerix.villagers.burh.Burhs;

/** Staff-only: surveys the ground a town could take, and shows it to staff. Builds nothing. */
public final class Grow {
    private Grow() {}

    /**
     * One queued survey: the asker, the town, a square working area of side columns with its low
     * corner at x0, z0, and the chunks still to read.
     */
    private static final class Job {
        final UUID asker;
        final Town town;
        /**
         * radius is the survey's limit, while side is 2 * reach + 1 columns centred on the town,
         * so the area reaches past the radius.
         */
        final int radius, x0, z0, side;
        /**
         * Indexed j * side + i, with i = x - x0 and j = z - z0, the same layout Plots.Ground reads
         * with width and depth both equal to side.
         */
        final int[] height;                 // per column of the working area; Plots.BLOCKED = unread or not open ground
        /**
         * Packed chunk positions; tick() polls them from the front, and the job is done when this
         * is empty.
         */
        final ArrayDeque<Long> chunks = new ArrayDeque<>();
        /**
         * total is fixed when the job is built, but read counts only chunks actually read, so read
         * < total means some were dropped.
         */
        final int total;
        int read;
        /**
         * Block name to the number of surface columns whose top was not open ground.
         */
        final Map<String, Integer> inTheWay = new HashMap<>();

        Job(ServerPlayer who, Town town, int radius, int reach) {
            // Only the UUID is kept, so finish() looks the player up again and skips the chat
            // message if they are gone.
            this.asker = who.m_20148_();
            this.town = town;
            this.radius = radius;
            this.x0 = town.x() - reach;
            this.z0 = town.z() - reach;
            this.side = reach * 2 + 1;
            this.height = new int[side * side];
            Arrays.fill(height, Plots.BLOCKED);
            // Every chunk the area touches, found by shifting the first and last column right by
            // 4. With the town at x 100 and reach 99, x0 is 1 and the last column is 199, so chunk
            // x runs 0 to 12; the same on z gives 169 chunks.
            for (int cz = z0 >> 4; cz <= (z0 + side - 1) >> 4; cz++)
                for (int cx = x0 >> 4; cx <= (x0 + side - 1) >> 4; cx++)
                    chunks.add(ChunkPos.m_45589_(cx, cz));
            this.total = chunks.size();
        }
    }

    /**
     * Queued surveys in the order they were asked; tick() works only on the first, so a second
     * waits until the first finishes.
     */
    private static final List<Job> jobs = new ArrayList<>();

    /**
     * Called every server tick; returns at once when no survey waits.
     */
    public static void tick(MinecraftServer server) {
        if (jobs.isEmpty()) return;
        ServerLevel level = server.m_129783_();
        Job job = jobs.get(0);
        // Read every tick, so a changed chunksPerTick applies from the next tick. A chunk dropped
        // unread still uses up one of the n.
        int n = GrowConfig.CHUNKS_PER_TICK.get();
        while (n-- > 0 && !job.chunks.isEmpty()) {
            long pos = job.chunks.poll();
            int cx = ChunkPos.m_45592_(pos), cz = ChunkPos.m_45602_(pos);
            // Read, never generate: a chunk already loaded, or one saved as full.
            LevelChunk c = level.m_7726_().m_7131_(cx, cz);
            // A chunk neither loaded nor saved as full is not read at all; its columns keep
            // Plots.BLOCKED and so count as blocked in the plot scan.
            if (c == null && exists(level, pos)) c = level.m_6325_(cx, cz);
            if (c != null) {
                read(c, job.x0, job.z0, job.side, job.height, job.inTheWay);
                job.read++;
            }
        }
        if (!job.chunks.isEmpty()) return;
        // The job leaves the list before finish() runs, so the next queued survey starts on the
        // following tick.
        jobs.remove(0);
        finish(level, job);
    }

    // Has this chunk ever been made? The saved chunk answers without generating.
    private static boolean exists(ServerLevel level, long pos) {
        try {
            CompoundTag tag = level.m_7726_().f_8325_
                    .m_223454_(new ChunkPos(pos)).join().orElse(null);
            // A missing record or any status not ending in full counts as never made.
            return tag != null && tag.m_128461_("Status").endsWith("full");
        } catch (RuntimeException e) {
            return false;       // treat as never made
        }
    }

    /**
     * Writes heights and in-the-way counts for the columns of one chunk that fall inside the
     * working area; chunks on the edge stretch past it, and those columns are skipped.
     */
    private static void read(LevelChunk chunk, int x0, int z0, int side,
                             int[] height, Map<String, Integer> inTheWay) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // bx, bz are the chunk's first world column: the heightmap is asked with the offsets x, z,
        // while block lookups and the grid index use the world columns wx, wz.
        int bx = chunk.m_7697_().m_45604_(), bz = chunk.m_7697_().m_45605_();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int wx = bx + x, wz = bz + z;
                int i = wx - x0, j = wz - z0;
                if (i < 0 || j < 0 || i >= side || j >= side) continue;

                // The surface, leaves left out.
                int y = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                BlockState top = chunk.m_8055_(p.m_122178_(wx, y, wz));
                // Look under a thin top covering to the ground beneath it.
                if (top.m_60713_(Blocks.f_50125_)) top = chunk.m_8055_(p.m_122178_(wx, --y, wz));

                // Open ground gets its height; anything else is counted as in the way.
                if (open(top)) height[j * side + i] = y;
                else inTheWay.merge(ForgeRegistries.BLOCKS.getKey(top.m_60734_()).m_135815_(), 1, Integer::sum);
            }
        }
    }

    /**
     * A top that fails the first test, such as water or lava, is never open; otherwise it must be
     * in one of three block tags or be one of four named blocks.
     */
    static boolean open(BlockState top) {
        if (!top.m_60819_().m_76178_()) return false;    // lake, river, lava
        return top.m_204336_(BlockTags.f_144274_) || top.m_204336_(BlockTags.f_13061_)
                || top.m_204336_(BlockTags.f_13029_) || top.m_60713_(Blocks.f_49994_)
                || top.m_60713_(Blocks.f_50127_) || top.m_60713_(Blocks.f_50129_)
                || top.m_60713_(Blocks.f_50546_);
    }

    /**
     * Runs once per job after all its chunks are polled: turns the height grid into chosen plots,
     * stores them and reports.
     */
    private static void finish(ServerLevel level, Job job) {
        Town town = job.town;
        int radius = job.radius;
        GrowData data = GrowData.get(level);
        Plots.Tally tally = new Plots.Tally();
        // The rules come from the config as it stands now, while the working area was sized with
        // the margin read when the survey was asked.
        Plots.Rules rules = rules(radius);
        // data.clear is the live keep-clear list, so a place added while the chunks were being
        // read still counts.
        List<Plots.Plot> plots = Plots.survey(
                new Plots.Ground(job.x0, job.z0, job.side, job.side, job.height),
                town.x(), town.z(), data.clear, rules, tally);
        // One stored survey per town name: an earlier one is replaced, not kept beside the new
        // one.
        data.surveys.removeIf(s -> s.town().equals(town.name()));
        data.surveys.add(new GrowData.Survey(town.name(), town.x(), town.z(), radius,
                Burhs.today(), List.copyOf(plots)));
        data.m_77762_();

        StringBuilder out = new StringBuilder("Survey of ").append(town.name())
                .append(" (middle ").append(town.x()).append(", ").append(town.z())
                .append("; ").append(radius).append(" blocks out; plots of ")
                .append(rules.size()).append("): ").append(plots.size())
                .append(" chosen of ").append(tally.fit).append(" fit.")
                .append(" Turned down: ").append(tally.rough).append(" too rough, ")
                .append(tally.blocked).append(" on water or something built, ")
                .append(tally.keptClear).append(" kept clear, ")
                .append(tally.tooNear).append(" too near the middle.")
                .append(" Read ").append(job.read).append(" of ").append(job.total).append(" chunk(s)")
                .append(job.read < job.total ? "; the rest have never been made, and none is made for a survey." : ".");
        out.append(" In the way:");
        // The five most common blocks in the way, most frequent first.
        job.inTheWay.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue())
                .limit(5).forEach(e ->
                        out.append(' ').append(e.getKey()).append(' ').append(e.getValue()).append(';'));
        int n = 1;
        for (Plots.Plot p : plots) {
            // At most 24 plots are listed in chat; the rest are only counted, but every chosen
            // plot stays in the stored survey.
            if (n > 24) {
                out.append("\n ... and ").append(plots.size() - 24).append(" more (all are kept for the map).");
                break;
            }
            out.append("\n ").append(n++).append(". ").append(p.centreX()).append(' ')
                    .append(p.y() + 1).append(' ').append(p.centreZ())
                    .append("  (").append(p.distance()).append(" out, rises ")
                    .append(p.rise()).append(')');
        }
        if (plots.isEmpty()) out.append("\n No ground here is fit. Look farther out, or allow a greater rise (auren-grow.toml).");

        ServerPlayer asker =
                level.m_7654_().m_6846_().m_11259_(job.asker);
        // The asker may have left the server; the report still goes to the log either way.
        if (asker != null) asker.m_213846_(Component.m_237113_(out.toString()));
        // Newlines are flattened so the log entry stays on one line.
        AurenVillagers.LOG.info("Auren grow: {}", out.toString().replace('\n', ' '));
    }

    /** A town's name and its middle. */
    record Town(String name, int x, int z) {}

    /** The MineColonies colony here, else the nearest burh within 160 blocks, else this spot. */
    static Town townAt(ServerLevel level, BlockPos at) {
        Town colony = colonyAt(level, at);
        if (colony != null) return colony;
        Burhs.Burh b = Burhs.get(level).nearest(at.m_123341_(), at.m_123343_(), 160.0);
        // When neither is found, the town is named "here" and centred on the given spot; its
        // survey is stored under that name, so any later fallback survey anywhere replaces it.
        return b != null ? new Town(b.name, b.x, b.z) : new Town("here", at.m_123341_(), at.m_123343_());
    }

    // By reflection, so MineColonies stays optional.
    private static Town colonyAt(ServerLevel level, BlockPos at) {
        // Without the mod loaded, no reflection is tried.
        if (!ModList.get().isLoaded("minecolonies")) return null;
        try {
            Class<?> colonies = Class.forName("com.minecolonies.api.colony.IColonyManager");
            Object colonyManager = colonies.getMethod("getInstance").invoke(null);
            Object colony = colonies.getMethod("getColonyByPosFromWorld",
                    Level.class, BlockPos.class).invoke(colonyManager, level, at);
            if (colony == null) return null;
            Class<?> iColony = Class.forName("com.minecolonies.api.colony.IColony");
            String name = String.valueOf(iColony.getMethod("getName").invoke(colony));
            BlockPos centre = (BlockPos) iColony.getMethod("getCenter").invoke(colony);
            return new Town(name, centre.m_123341_(), centre.m_123343_());
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * step is fixed at 2, so candidate corners are tried every second column; the radius comes
     * from the caller and everything else from the config at call time.
     */
    static Plots.Rules rules(int radius) {
        return new Plots.Rules(
                GrowConfig.SIZE.get(), GrowConfig.MARGIN.get(), GrowConfig.MAX_RISE.get(),
                GrowConfig.GAP.get(), GrowConfig.MIN_FROM_CENTRE.get(),
                radius, 2, GrowConfig.WANT.get());
    }

    /**
     * Queues a survey for the caller's town and returns 1, or refuses with 0 when two are already
     * waiting.
     */
    static int survey(ServerPlayer player, int radius) {
        // The town is looked up in the overworld, whose chunks tick() reads and where GrowData is kept.
        ServerLevel level = player.f_8924_.m_129783_();
        if (jobs.size() >= 2) {
            player.m_213846_(Component.m_237113_("Two surveys are already waiting. Try again in a moment."));
            return 0;
        }
        Town town = townAt(level, player.m_20183_());
        // Reach is the radius plus the margin plus one, enough for the plot scan's margin around a
        // plot on the rim to stay inside the columns read.
        Job job = new Job(player, town, radius, radius + GrowConfig.MARGIN.get() + 1);
        jobs.add(job);
        player.m_213846_(Component.m_237113_("Surveying " + town.name() + ", " + radius
                + " blocks out: " + job.total + " chunks, about "
                + Math.max(1, job.total / GrowConfig.CHUNKS_PER_TICK.get() / 20) + " second(s)."));
        return 1;
    }

    /**
     * Builds the grow subtree: survey with the configured or the given radius, and keepclear add,
     * list and remove on the stored keep-clear list.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("grow")
                .then(Commands.m_82127_("survey")
                        .executes(c -> survey(c.getSource().m_81375_(), GrowConfig.RADIUS.get()))
                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(16, 512))
                                .executes(c -> survey(c.getSource().m_81375_(),
                                        IntegerArgumentType.getInteger(c, "radius")))))
                // Places where no town may build. Kept in the world's data and read by every survey.
                .then(Commands.m_82127_("keepclear")
                        .then(Commands.m_82127_("add")
                                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 256))
                                        .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                                .executes(c -> {
                                                    var p = c.getSource().m_81375_();
                                                    GrowData d = GrowData.get(p.m_284548_());
                                                    // Centred on the coordinates taken from the running
                                                    // player, with the radius and name given.
                                                    Plots.Clear clear = new Plots.Clear(p.m_146903_(), p.m_146907_(),
                                                            IntegerArgumentType.getInteger(c, "radius"),
                                                            StringArgumentType.getString(c, "name"));
                                                    // Appended at the end, so the numbers list shows
                                                    // stay the same until a remove.
                                                    d.clear.add(clear);
                                                    d.m_77762_();
                                                    c.getSource().m_288197_(() -> Component.m_237113_(
                                                            "No town will build within " + clear.radius()
                                                                    + " of " + clear.x() + ", " + clear.z()
                                                                    + " (" + clear.name() + ")."), true);
                                                    return 1;
                                                }))))
                        .then(Commands.m_82127_("list").executes(c -> {
                            GrowData d = GrowData.get(c.getSource().m_81372_());
                            StringBuilder out = new StringBuilder(d.clear.size() + " place(s) kept clear:");
                            for (int i = 0; i < d.clear.size(); i++) {
                                var k = d.clear.get(i);
                                out.append("\n ").append(i + 1).append(". ").append(k.name())
                                        .append(": ").append(k.radius()).append(" round ")
                                        .append(k.x()).append(", ").append(k.z());
                            }
                            c.getSource().m_288197_(() -> Component.m_237113_(out.toString()), false);
                            // The number of places is also the command's result.
                            return d.clear.size();
                        }))
                        .then(Commands.m_82127_("remove")
                                .then(Commands.m_82129_("number", IntegerArgumentType.integer(1))
                                        .executes(c -> {
                                            GrowData d = GrowData.get(c.getSource().m_81372_());
                                            int n = IntegerArgumentType.getInteger(c, "number");
                                            // Numbers are 1-based, as list shows them; the
                                            // argument's floor of 1 rules out zero.
                                            if (n > d.clear.size()) {
                                                c.getSource().m_81352_(Component.m_237113_("There are only " + d.clear.size() + "."));
                                                return 0;
                                            }
                                            // Removing shifts every later entry down by one, so
                                            // the numbers from an earlier list no longer match.
                                            Plots.Clear gone = d.clear.remove(n - 1);
                                            d.m_77762_();
                                            c.getSource().m_288197_(() -> Component.m_237113_(
                                                    "Towns may build round " + gone.name() + " again."), true);
                                            return 1;
                                        }))));
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Everything sits under /burh staff grow, and the staff branch requires m_6761_(2) of the
        // source.
        dispatcher.register(Commands.m_82127_("burh")
                .then(Commands.m_82127_("staff").requires(s -> s.m_6761_(2))
                        .then(node())));
    }
}

/*
 * Builds landmark structures in the world around a player and keeps a record of them, and reads a
 * list of circular areas from a second file. load() fills the shared static lists PLACED and
 * OLD_WOODS from JSON in the config folder, and the query methods later read them. build() first
 * checks that the ground holds few player-made blocks, then runs one kind's routine through a
 * Builder, which turns offsets relative to the player's facing into world positions. Only after
 * that does it append a record and rewrite places.json through save().
 */
package xyz.fennerix.wiht;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Places: landmarks built at a player's feet and recorded in places.json,
 * plus the old-wood circles read from old_woods.json.
 */
public final class Places {

    private Places() {}

    /** The kinds build() accepts. */
    public static final List<String> KINDS = List.of(
            "hillfort", "pictish_stone", "ianorian_wall", "crannog", "broch",
            "holy_well", "standing_stones", "long_barrow",
            "hall", "longhouse",
            "fairy_ring", "lindworm_lair");

    /**
     * One area from old_woods.json: a centre at x, z and a radius r, with a name that load() sets
     * to "" when the file gives none.
     */
    record Circle(String name, int x, int z, int r) {}

    /**
     * Shared by load(), save(), build() and fairyRingNear(). Each entry is a JsonObject kept
     * exactly as it was read or built, so save() writes back any extra fields the file had.
     */
    static final List<JsonObject> PLACED = new ArrayList<>();
    static final List<Circle> OLD_WOODS = new ArrayList<>();

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    static Path dir() {
        return FMLPaths.CONFIGDIR.get().resolve("auren-wiht");
    }

    /** Loads the roads, then places.json and old_woods.json (writing empty
     *  ones if missing). Returns the collected error text. */
    public static String load() {
        // The road loader runs first, and its error text starts the string this method returns;
        // any error from the places files is appended after it.
        String err = Roads.load();
        try {
            Files.createDirectories(dir());
            Path p = dir().resolve("places.json");
            Path w = dir().resolve("old_woods.json");
            // On first run this writes files that hold an empty array, so the reads below find the
            // "places" and "woods" keys.
            if (!Files.exists(p)) {
                Files.writeString(p, "{\n  \"places\": []\n}\n");
            }
            if (!Files.exists(w)) {
                Files.writeString(w, "{\n"
                        + "  \"_\": \"Old woods: inside one, any log felled raises the Green Man. "
                        + "Circles of x, z, r.\",\n"
                        + "  \"woods\": []\n"
                        + "}\n");
            }
            // The list is cleared and then refilled. An exception partway through the loop leaves
            // the entries read so far, and if places.json fails, OLD_WOODS is not reloaded at all.
            PLACED.clear();
            for (JsonElement e : GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), JsonObject.class)
                    .getAsJsonArray("places")) {
                PLACED.add(e.getAsJsonObject());
            }
            OLD_WOODS.clear();
            for (JsonElement e : GSON.fromJson(Files.readString(w, StandardCharsets.UTF_8), JsonObject.class)
                    .getAsJsonArray("woods")) {
                JsonObject o = e.getAsJsonObject();
                // The name is optional, but x, z and r must each be present as numbers.
                OLD_WOODS.add(new Circle(o.has("name") ? o.get("name").getAsString() : "",
                        o.get("x").getAsInt(), o.get("z").getAsInt(), o.get("r").getAsInt()));
            }
            return err;
        } catch (Exception ex) {
            AurenWiht.LOG.error("auren-wiht: a places file is refused: {}", ex.toString());
            // The exception's text is joined straight onto the roads' text, with no separator.
            return err + ex;
        }
    }

    /**
     * Rewrites the whole of places.json from PLACED. It writes a temporary file first and then
     * moves it over the old one, so a failed write leaves the previous file in place. A failure is
     * only logged, and the records stay in memory.
     */
    static void save() {
        try {
            JsonObject o = new JsonObject();
            JsonArray a = new JsonArray();
            PLACED.forEach(a::add);
            o.add("places", a);
            Path f = dir().resolve("places.json");
            Path tmp = dir().resolve("places.json.tmp");
            Files.writeString(tmp, GSON.toJson(o));
            Files.move(tmp, f, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ex) {
            AurenWiht.LOG.error("auren-wiht: places.json not written: {}", ex.toString());
        }
    }

    /** True when p lies inside any old-wood circle. */
    public static boolean inOldWood(BlockPos p) {
        // Tests only the horizontal distance and ignores height. For example, a circle at 0,0 with
        // r 10 holds a position at x 6, z 8, because 36 + 64 = 100 and the test is ≤ 100, so the
        // edge counts.
        for (Circle c : OLD_WOODS) {
            double dx = p.m_123341_() - c.x, dz = p.m_123343_() - c.z;
            // Casting r to double before multiplying keeps a large radius from overflowing int.
            if (dx * dx + dz * dz <= (double) c.r * c.r) {
                return true;
            }
        }
        return false;
    }

    /** The first recorded fairy ring whose centre lies within r, or null. */
    public static BlockPos fairyRingNear(BlockPos at, int r) {
        // Entries are checked in list order, so when rings overlap the one recorded first is
        // returned. A ring's record holds its centre, not the builder's feet (see build()).
        for (JsonObject o : PLACED) {
            if (!"fairy_ring".equals(o.get("kind").getAsString())) {
                continue;
            }
            BlockPos c = new BlockPos(o.get("x").getAsInt(), o.get("y").getAsInt(), o.get("z").getAsInt());
            // Compares squared distances, so the radius r is squared to match.
            if (c.m_123331_(at) <= (double) r * r) {
                return c;
            }
        }
        return null;
    }

    /**
     * Calls Travel.exempt on the player through reflection; if the travel mod
     * isn't loaded, nothing happens.
     */
    public static void travelExempt(ServerPlayer p) {
        try {
            // The class and method are looked up again on every call. A static method is invoked
            // with a null receiver.
            Class.forName("xyz.fennerix.year.Travel").getMethod("exempt", ServerPlayer.class)
                    .invoke(null, p);
        } catch (ReflectiveOperationException | LinkageError e) {
            // travel mod absent: nothing to do
        }
    }

    // ── the builder ───────────────────────────────────────────────────

    /** The directional toolkit: y is world-up, right and forward follow the
     *  facing the place was built with. */
    static final class Builder {
        /**
         * Wraps one build: the origin o is the player's block, and forward and right are fixed
         * from the facing. placed counts every set() call, clears included, so a block written
         * twice counts twice.
         */
        final ServerLevel sl;
        final BlockPos o;
        final Direction forward, right;
        final RandomSource rnd;
        int placed;

        Builder(ServerLevel sl, BlockPos o, Direction facing) {
            this.sl = sl;
            this.o = o;
            this.forward = facing;
            this.right = facing.m_122427_();
            // Uses the level's own random source, so the builders' layouts vary from one build to
            // the next.
            this.rnd = sl.f_46441_;
        }

        BlockPos at(int right, int up, int fwd) {
            // Offsets add in this order: right along the direction derived from the facing, then
            // forward, then up in world y. Negative values go left or back.
            return o.m_5484_(this.right, right).m_5484_(forward, fwd).m_6630_(up);
        }

        void set(int right, int up, int fwd, BlockState st) {
            sl.m_7731_(at(right, up, fwd), st, 2);
            placed++;
        }

        void set(int right, int up, int fwd, Block b) {
            set(right, up, fwd, b.m_49966_());
        }

        Block pick(Block... blocks) {
            // Each element has an equal chance. Repeating a block in the arguments weights it;
            // wall() passes its first block twice, so that block comes up half the time.
            return blocks[rnd.m_188503_(blocks.length)];
        }

        /** Height of the ground surface at the spot, relative to the origin's y. */
        int ground(int right, int fwd) {
            BlockPos p = at(right, 0, fwd);
            // Returns an offset, not an absolute y. If the heightmap reports 70 at the spot and
            // the origin is at 64, the result is 6, so builders add it to the up argument.
            return sl.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    p.m_123341_(), p.m_123343_()) - o.m_123342_();
        }

        void column(int right, int fwd, int from, int to, Block b) {
            for (int y = from; y <= to; y++) {
                set(right, y, fwd, b);
            }
        }

        /**
         * Clearing goes through set(), so it is also counted in placed.
         */
        void clear(int right, int up, int fwd) {
            set(right, up, fwd, net.minecraft.world.level.block.Blocks.f_50016_);
        }
    }

    /** Blocks that count as the land itself rather than as someone's work. */
    static boolean natural(net.minecraft.world.level.block.state.BlockState st) {
        // True when the state is empty, when it carries any of the listed tags, when it is one of
        // the listed blocks, or when its fluid is the listed fluid. Anything else counts against a
        // build in madeBlocks().
        return st.m_60795_()
                || st.m_204336_(net.minecraft.tags.BlockTags.f_144274_)
                || st.m_204336_(net.minecraft.tags.BlockTags.f_13061_)
                || st.m_204336_(net.minecraft.tags.BlockTags.f_13029_)
                || st.m_204336_(net.minecraft.tags.BlockTags.f_13035_)
                || st.m_204336_(net.minecraft.tags.BlockTags.f_13106_)
                || st.m_204336_(net.minecraft.tags.BlockTags.f_13041_)
                || st.m_204336_(net.minecraft.tags.BlockTags.f_278394_)
                || st.m_204336_(net.minecraft.tags.BlockTags.f_144279_)
                || st.m_60713_(net.minecraft.world.level.block.Blocks.f_49994_)
                || st.m_60713_(net.minecraft.world.level.block.Blocks.f_50129_)
                || st.m_60713_(net.minecraft.world.level.block.Blocks.f_49990_)
                || st.m_60819_().m_192917_(net.minecraft.world.level.material.Fluids.f_76193_)
                || st.m_204336_(net.minecraft.tags.BlockTags.f_13104_)
                || st.m_60713_(net.minecraft.world.level.block.Blocks.f_152544_)
                || st.m_60713_(net.minecraft.world.level.block.Blocks.f_220864_)
                || st.m_60713_(net.minecraft.world.level.block.Blocks.f_50126_);
    }

    /** Counts the blocks in the box around o that are not natural or that
     *  hold a block entity. */
    static int madeBlocks(ServerLevel sl, BlockPos o, int half, int height) {
        int n = 0;
        // The box spans two blocks below o up to height, and ±half on x and z. It is centred on o
        // and follows the world axes, not the facing. For hillfort, half is 16 and height is 9,
        // giving 33×12×33 = 13,068 cells to check.
        for (BlockPos p : BlockPos.m_121940_(o.m_7918_(-half, -2, -half), o.m_7918_(half, height, half))) {
            // A cell counts as made if it holds a block entity, even when its block is natural.
            if (natural(sl.m_8055_(p)) && sl.m_7702_(p) == null) {
                continue;
            }
            n++;
        }
        return n;
    }

    static int footprint(String kind) {
        // These are half-widths for the madeBlocks() box; any kind not listed gets 4.
        return switch (kind) {
            case "hillfort" -> 16;
            case "ianorian_wall", "hall", "longhouse", "long_barrow" -> 16;
            case "crannog", "broch", "standing_stones", "lindworm_lair" -> 10;
            default -> 4;
        };
    }

    /** Build a kind at the player's feet, record it. "" or a refusal reason. */
    public static String build(ServerPlayer p, String kind, String name) {
        // The order matters: the config switch, then the kind, then the ground check. Nothing is
        // placed or recorded unless all three pass.
        if (!WihtConfig.places()) {
            return "places are switched off";
        }
        if (!KINDS.contains(kind)) {
            return "no such place: " + kind;
        }
        ServerLevel sl = p.m_284548_();
        BlockPos o = p.m_20183_();
        // The box stands half its width ahead along the facing, where each kind builds, save the
        // hillfort, which rings the feet; it reaches from the lair's dug floor to the broch's top.
        int made = madeBlocks(sl, kind.equals("hillfort") ? o : o.m_5484_(p.m_6350_(), footprint(kind)), footprint(kind), 9);
        // Up to 8 made blocks are tolerated; the ninth refuses the build.
        if (made > 8) {
            return made + " made blocks stand here; a place is never built over anyone's work";
        }
        // The facing is read once here, so every offset in the chosen routine follows the
        // direction the player faced when the build was asked for.
        Builder b = new Builder(sl, o, p.m_6350_());
        switch (kind) {
            case "hillfort" -> hillfort(b);
            case "pictish_stone" -> pictishStone(b);
            case "ianorian_wall" -> wall(b);
            case "crannog" -> crannog(b);
            case "broch" -> broch(b);
            case "holy_well" -> holyWell(b);
            case "standing_stones" -> standingStones(b);
            case "long_barrow" -> longBarrow(b);
            case "hall" -> hall(b, net.minecraft.world.level.block.Blocks.f_49999_,
                    net.minecraft.world.level.block.Blocks.f_50705_,
                    net.minecraft.world.level.block.Blocks.f_50745_, 9, 21);
            case "longhouse" -> longhouse(b);
            case "fairy_ring" -> fairyRing(b);
            case "lindworm_lair" -> lair(b);
            // Reached only for a kind listed in KINDS that has no case here; by then nothing has
            // been placed or recorded.
            default -> {
                return "no builder for " + kind;
            }
        }
        // A fairy ring is recorded at its centre, five blocks forward, at the height read after
        // building. Every other kind is recorded at the player's feet.
        BlockPos at = kind.equals("fairy_ring") ? b.at(0, b.ground(0, 5), 5) : o;
        JsonObject rec = new JsonObject();
        rec.addProperty("kind", kind);
        // A blank or missing name falls back to the kind with underscores made spaces, e.g.
        // "holy_well" becomes "holy well".
        rec.addProperty("name", name != null && !name.isBlank() ? name : kind.replace('_', ' '));
        rec.addProperty("x", at.m_123341_());
        rec.addProperty("y", at.m_123342_());
        rec.addProperty("z", at.m_123343_());
        rec.addProperty("by", p.m_36316_().getName());
        // The time is stored as whole seconds since the Unix epoch.
        rec.addProperty("at", System.currentTimeMillis() / 1000);
        PLACED.add(rec);
        // The record is added before saving, so it stays in memory even if the file write fails.
        save();
        AurenWiht.LOG.info("auren-wiht: {} built at {} by {} ({} blocks)",
                kind, o.m_123344_(), p.m_36316_().getName(), b.placed);
        return "";
    }

    // ── the kinds ──

    /** A ring ditch with a bank and palisade inside it, open at the gate. */
    static void hillfort(Builder b) {
        int R = 14;
        // Samples every 2 degrees, 180 in all. Nearby samples often round to the same cell; each
        // ditch and bank cell is built once, by the first sample that reaches it.
        java.util.Set<Long> done = new java.util.HashSet<>();
        for (int i = 0; i < 360; i += 2) {
            double a = Math.toRadians(i);
            // The test passes only within about 7 degrees of straight ahead: sin 6° is about 0.105
            // and sin 8° about 0.139. That covers the samples 0, 2, 4, 6, 354, 356 and 358, which
            // leave gaps in the ditch, the bank and the palisade.
            boolean gate = Math.abs(Math.sin(a)) < 0.12 && Math.cos(a) > 0; // +z approach
            int dx = (int) Math.round(Math.sin(a) * R), dz = (int) Math.round(Math.cos(a) * R);
            // The bank ring sits two blocks inside the ditch ring, at radius 12 against 14.
            int bx = (int) Math.round(Math.sin(a) * (R - 2)), bz = (int) Math.round(Math.cos(a) * (R - 2));
            int g = b.ground(dx, dz);
            if (!gate && done.add(BlockPos.m_121882_(dx, 0, dz))) {
                // The ditch empties the cell just below the surface and sets a block one further
                // down, so each sample is dug to its own local height.
                b.clear(dx, g - 1, dz);
                b.set(dx, g - 2, dz, net.minecraft.world.level.block.Blocks.f_50546_);
            }
            if (gate || !done.add(BlockPos.m_121882_(bx, 1, bz))) continue;
            int bg = b.ground(bx, bz);
            b.set(bx, bg, bz, net.minecraft.world.level.block.Blocks.f_50493_);
            b.set(bx, bg + 1, bz, net.minecraft.world.level.block.Blocks.f_50440_);
            if (!gate) {
                b.column(bx, bz, bg + 2, bg + 4, net.minecraft.world.level.block.Blocks.f_50005_);
            }
        }
    }

    /** A carved standing slab with a capstone. */
    static void pictishStone(Builder b) {
        int g = b.ground(0, 2);
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 2; x++) {
                // Marks a diagonal on the two-wide face: x 1 on row 1, and x 0 on row 2.
                boolean carved = (y == 1 || y == 2) && x == y % 2;
                b.set(x, g + y, 2, carved ? net.minecraft.world.level.block.Blocks.f_50225_
                        : net.minecraft.world.level.block.Blocks.f_50387_);
            }
        }
        b.set(0, g + 4, 2, net.minecraft.world.level.block.Blocks.f_50600_);
    }

    /** A stretch of wall, higher in the middle, with a walled yard behind it
     *  and a gate through. */
    static void wall(Builder b) {
        // The gate's sill, read before the wall stands on it.
        int sill = b.ground(0, 2);
        for (int x = -15; x <= 15; x++) {
            boolean castle = Math.abs(x) <= 3; // the central castle
            int g = b.ground(x, 2);
            // The central seven columns (x −3..3) stand 6 high. Other columns get 3, 4 or 5 at
            // random.
            int top = castle ? 6 : (3 + b.rnd.m_188503_(3));
            // The wall is three blocks thick, at forward 2, 3 and 4.
            for (int t = 1; t <= 3; t++) {
                for (int y = 0; y <= top; y++) {
                    // Each top block outside the castle has a one-in-three chance of being left
                    // off.
                    if (y == top && !castle && b.rnd.m_188503_(3) == 0) continue; // ragged crown
                    b.set(x, g + y, 1 + t, b.pick(
                            net.minecraft.world.level.block.Blocks.f_50222_, net.minecraft.world.level.block.Blocks.f_50222_,
                            net.minecraft.world.level.block.Blocks.f_50223_, net.minecraft.world.level.block.Blocks.f_50224_));
                }
            }
        }
        // the castle yard behind the wall
        for (int x = -3; x <= 3; x++) {
            for (int z = 5; z <= 11; z++) {
                // Only the sides and the far end get columns. The near end at forward 5 stays open
                // toward the wall.
                boolean edge = Math.abs(x) == 3 || z == 11;
                if (edge) {
                    int g = b.ground(x, z);
                    b.column(x, z, g, g + 3, net.minecraft.world.level.block.Blocks.f_50222_);
                }
            }
        }
        // a one-wide gate through the wall
        for (int y = 0; y < 3; y++) {
            // Cuts a doorway three blocks high through all three courses at x 0.
            b.clear(0, sill + y, 2);
            b.clear(0, sill + y, 3);
            b.clear(0, sill + y, 4);
        }
    }

    /** A round dwelling on a platform set on piles, reached by a causeway. */
    static void crannog(Builder b) {
        int cz = 8;
        // Every height in this routine is measured from this single ground reading at the
        // platform's centre.
        int water = b.ground(0, cz);
        // the platform, with piles driven down until they meet solid ground
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) {
                // A disc of radius 5 around forward 8.
                if (x * x + z * z <= 25) {
                    b.set(x, water, cz + z, net.minecraft.world.level.block.Blocks.f_50741_);
                    // Piles go only where x + z is a multiple of 3, which spreads them across the
                    // disc.
                    if ((x + z) % 3 == 0) {
                        // Each pile reaches down at most five blocks, from one below the platform
                        // to five below. It stops early at the first cell whose state passes the
                        // check.
                        for (int y = water - 1; y > water - 6 && !b.sl.m_8055_(b.at(x, y, cz + z)).m_280296_(); y--) {
                            b.set(x, y, cz + z, net.minecraft.world.level.block.Blocks.f_49999_); // the piles down
                        }
                    }
                }
            }
        }
        for (int i = 0; i < 360; i += 8) { // the round wall
            double a = Math.toRadians(i);
            int x = (int) Math.round(Math.sin(a) * 4), z = (int) Math.round(Math.cos(a) * 4);
            // Skips the wall samples at x 0 on the side nearest the player, leaving the doorway.
            if (z <= -3 && x == 0) continue; // the doorway toward the causeway
            b.column(x, cz + z, water + 1, water + 3, net.minecraft.world.level.block.Blocks.f_50010_);
        }
        for (int y = 0; y < 4; y++) { // a conical roof
            for (int x = -4 + y; x <= 4 - y; x++) {
                for (int z = -4 + y; z <= 4 - y; z++) {
                    // Each roof layer is a disc whose radius shrinks by one per level, from 4 down
                    // to 1.
                    if (x * x + z * z <= (4 - y) * (4 - y)) {
                        b.set(x, water + 4 + y, cz + z, net.minecraft.world.level.block.Blocks.f_50335_);
                    }
                }
            }
        }
        // The causeway runs from the feet to forward 3, which is the platform's nearest cell (8 −
        // 5).
        for (int z = 0; z <= cz - 5; z++) { // the causeway in
            b.set(0, water, z, net.minecraft.world.level.block.Blocks.f_50399_);
        }
    }

    /** A thick-walled round tower with a doorway. */
    static void broch(Builder b) {
        int cz = 7;
        int g = b.ground(0, cz);
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) {
                int d2 = x * x + z * z;
                // Keeps only cells with squared distance from 13 to 25, so the wall is about one
                // to two blocks thick.
                if (d2 <= 25 && d2 >= 13) {
                    for (int y = 0; y < 10; y++) {
                        // The doorway is three high at x 0, through both forward −5 and −4.
                        // Forward −3 lies inside the ring, so these two cells open the full wall.
                        if (z == -5 && x == 0 && y < 3) continue; // the door
                        if (z == -4 && x == 0 && y < 3) continue;
                        b.set(x, g + y, cz + z, b.pick(net.minecraft.world.level.block.Blocks.f_50652_,
                                net.minecraft.world.level.block.Blocks.f_50069_, net.minecraft.world.level.block.Blocks.f_50079_,
                                net.minecraft.world.level.block.Blocks.f_50334_));
                    }
                }
            }
        }
    }

    /** A stone basin with water at its heart, beside a post under a small roof. */
    static void holyWell(Builder b) {
        int g = b.ground(0, 3);
        for (int x = -1; x <= 1; x++) { // the basin, water in the middle
            for (int z = 2; z <= 4; z++) {
                if (x == 0 && z == 3) {
                    // The middle of the 3×3 basin is set one block lower than its rim, with
                    // another block beneath it.
                    b.set(x, g - 1, z, net.minecraft.world.level.block.Blocks.f_49990_);
                    b.set(x, g - 2, z, net.minecraft.world.level.block.Blocks.f_50223_);
                } else {
                    b.set(x, g, z, net.minecraft.world.level.block.Blocks.f_50223_);
                }
            }
        }
        b.column(3, 3, g, g + 3, net.minecraft.world.level.block.Blocks.f_49999_); // post
        for (int x = 2; x <= 4; x++) {
            for (int z = 2; z <= 4; z++) {
                // A 3×3 roof at g + 4 sits over the post, which reaches g + 3.
                b.set(x, g + 4, z, net.minecraft.world.level.block.Blocks.f_50050_);
            }
        }
        // Three blocks at the post's top height surround it on its left, right and far sides.
        b.set(2, g + 3, 3, net.minecraft.world.level.block.Blocks.f_50108_);
        b.set(4, g + 3, 3, net.minecraft.world.level.block.Blocks.f_50041_);
        b.set(3, g + 3, 4, net.minecraft.world.level.block.Blocks.f_50105_);
    }

    /** A ring of nine standing stones of random height. */
    static void standingStones(Builder b) {
        for (int i = 0; i < 9; i++) {
            // The nine stones are 40 degrees apart on a circle of radius 8 around forward 9.
            double a = i * Math.PI * 2.0 / 9.0;
            int x = (int) Math.round(Math.sin(a) * 8), z = 9 + (int) Math.round(Math.cos(a) * 8);
            int g = b.ground(x, z);
            // Each stone is 2, 3 or 4 blocks tall, from g up to g + 1 plus a random 0 to 2.
            b.column(x, z, g, g + 1 + b.rnd.m_188503_(3),
                    b.pick(net.minecraft.world.level.block.Blocks.f_50069_, net.minecraft.world.level.block.Blocks.f_50334_,
                            net.minecraft.world.level.block.Blocks.f_50079_));
        }
    }

    /** A long grass mound with a stone passage into its front end. */
    static void longBarrow(Builder b) {
        // the mound, long along the forward axis
        for (int z = 2; z <= 22; z++) {
            for (int x = -3; x <= 3; x++) {
                // The height follows an ellipse 10 long and 3.5 wide. At forward 12 and x 0 the
                // height is 4. At x 3 it is round(4·√(1 − 0.735)) = 2. At forward 2 it falls to 0
                // and the column is skipped.
                double along = (z - 12) / 10.0, across = x / 3.5;
                int h = (int) Math.round(4 * Math.sqrt(Math.max(0, 1 - along * along - across * across)));
                if (h <= 0) continue;
                int g = b.ground(x, z);
                for (int y = 0; y < h; y++) {
                    // The top block of each column differs from the ones below it.
                    b.set(x, g + y, z, y == h - 1 ? net.minecraft.world.level.block.Blocks.f_50440_
                            : net.minecraft.world.level.block.Blocks.f_50493_);
                }
            }
        }
        // the stone passage at the front
        int g = b.ground(0, 1);
        // The ground for the passage was read at forward 1, just in front of the mound. Because
        // the mound starts at forward 2, the passage floor ignores the mound's height.
        for (int z = 2; z <= 10; z++) {
            b.set(-1, g, z, net.minecraft.world.level.block.Blocks.f_50222_);
            b.set(1, g, z, net.minecraft.world.level.block.Blocks.f_50222_);
            b.set(-1, g + 1, z, net.minecraft.world.level.block.Blocks.f_50222_);
            b.set(1, g + 1, z, net.minecraft.world.level.block.Blocks.f_50222_);
            b.clear(0, g, z); // the way in
            b.clear(0, g + 1, z);
            b.set(0, g + 2, z, net.minecraft.world.level.block.Blocks.f_50404_); // the roof
        }
        b.column(-2, 2, g, g + 3, net.minecraft.world.level.block.Blocks.f_50069_); // the uprights at the mouth
        b.column(2, 2, g, g + 3, net.minecraft.world.level.block.Blocks.f_50069_);
    }

    /** A rectangular hall: a floor course, walls with posts, a door in the
     *  front and a gable roof; the caller picks the blocks and size. */
    static void hall(Builder b, Block post, Block wall, Block roof, int w, int len) {
        // The ground is read once at the front, so the whole floor and every wall share one base
        // height. Integer half means w 9 gives x −4..4 and w 7 gives x −3..3.
        int half = w / 2;
        int g = b.ground(0, 2);
        for (int x = -half; x <= half; x++) {
            for (int z = 2; z < 2 + len; z++) {
                b.set(x, g - 1, z, net.minecraft.world.level.block.Blocks.f_50741_); // the floor course
                // Edge cells form the four-high walls. Interior cells are emptied four high, which
                // carves room out of a slope.
                boolean edge = Math.abs(x) == half || z == 2 || z == 1 + len;
                for (int y = 0; y < 4; y++) {
                    if (!edge) {
                        b.clear(x, g + y, z); // headroom
                        continue;
                    }
                    boolean corner = (Math.abs(x) == half && (z == 2 || z == 1 + len))
                            || (Math.abs(x) == half && (z - 2) % 4 == 0); // posts every 4
                    // The door is three high at x 0 in the front wall, and the wall block above it
                    // stays.
                    boolean door = x == 0 && z == 2 && y < 3;
                    if (door) { b.clear(x, g + y, z); continue; }
                    b.set(x, g + y, z, corner ? post : wall);
                }
            }
        }
        for (int y = 0; y <= half; y++) { // the gable roof
            for (int z = 1; z <= 2 + len; z++) {
                // Each roof row steps one in and one up from just outside the wall. For half 4 the
                // rows run from x ±5 at g + 4 to x ±1 at g + 8. The roof reaches one past each end
                // wall.
                b.set(-half - 1 + y, g + 4 + y, z, roof);
                b.set(half + 1 - y, g + 4 + y, z, roof);
            }
        }
        // With len 21 this lands at forward 12; with len 19 it lands at forward 11.
        b.set(0, g - 1, 2 + len / 2, net.minecraft.world.level.block.Blocks.f_50683_); // set in the floor's centre
    }

    /**
     * Calls hall() with width 7 and length 19, so walls run x −3..3 and forward 2..20.
     */
    static void longhouse(Builder b) {
        hall(b, net.minecraft.world.level.block.Blocks.f_50000_, net.minecraft.world.level.block.Blocks.f_50741_,
                net.minecraft.world.level.block.Blocks.f_152544_, 7, 19); // narrower and shorter than the hall
    }

    /** A ring of sixteen mushrooms around an open centre. */
    static void fairyRing(Builder b) {
        // This centre height is read before the ring is placed.
        int g = b.ground(0, 5);
        for (int i = 0; i < 16; i++) {
            double a = i * Math.PI / 8.0;
            // Sixteen points 22.5 degrees apart on a circle of radius 3 around forward 5. Rounding
            // can put two of them in the same cell.
            int x = (int) Math.round(Math.cos(a) * 3), z = 5 + (int) Math.round(Math.sin(a) * 3);
            int gy = b.ground(x, z);
            b.set(x, gy - 1, z, net.minecraft.world.level.block.Blocks.f_50440_);
            // Even and odd points alternate between two blocks, each set on a block placed beneath
            // it at its own local ground.
            b.set(x, gy, z, i % 2 == 0 ? net.minecraft.world.level.block.Blocks.f_50072_
                    : net.minecraft.world.level.block.Blocks.f_50073_);
        }
        b.clear(0, g, 5); // the centre left open
    }

    /** A dug-out bowl with a rough floor and the lindworm egg at its centre. */
    static void lair(Builder b) {
        int cz = 8;
        int g = b.ground(0, cz);
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) {
                if (x * x + z * z <= 36) {
                    // Cells with a squared distance under 16 are dug two deep; the rest of the
                    // radius-6 disc is dug one deep.
                    int depth = x * x + z * z < 16 ? 2 : 1; // a bowl, not a field
                    // Empties four blocks above the new floor, which removes whatever stood in the
                    // bowl.
                    for (int y = 0; y < 4; y++) b.clear(x, g + y - depth + 1, cz + z);
                    // The third choice is listed twice, so it makes up about half the floor.
                    b.set(x, g - depth, cz + z,
                            b.pick(net.minecraft.world.level.block.Blocks.f_50137_, net.minecraft.world.level.block.Blocks.f_50730_,
                                    net.minecraft.world.level.block.Blocks.f_50546_, net.minecraft.world.level.block.Blocks.f_50546_));
                    // About one floor cell in fourteen gets an extra block on top.
                    if (b.rnd.m_188503_(14) == 0) {
                        b.set(x, g - depth + 1, cz + z, net.minecraft.world.level.block.Blocks.f_50453_);
                    }
                }
            }
        }
        // At the centre the floor is at g − 2, so the egg at g − 1 rests on it inside the cleared
        // space.
        b.set(0, g - 1, cz, AurenWiht.LINDWORM_EGG.get());
    }
}

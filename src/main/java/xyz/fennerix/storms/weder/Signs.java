/*
 * Turns the coming weather into signs a player can notice: a per-region cache of the outlook, a
 * per-player omen strength, animals that stir and birds that fly downwind when the omen is strong,
 * and an almanac line that is never the truth. coming() feeds omenFor(), truth() and describe().
 * reads() decides whether a player gets the longer, clearer reader view, either through a tag or
 * through a method of another mod that connect() looks up once by reflection. tick() runs per
 * level, and forget() drops the region cache.
 */
package xyz.fennerix.storms.weder;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.fml.ModList;

import xyz.fennerix.storms.AurenStorms;
import xyz.fennerix.storms.Outlook;
import xyz.fennerix.storms.Sky;

public final class Signs {

    private Signs() { }

    /**
     * The key packs a region's coordinates. The value is {Outlook.Coming, game time stored as a
     * Long, the level's dimension}.
     */
    private static final Map<Long, Object[]> cells = new HashMap<>();
    /**
     * Weak keys let entries for players no longer referenced elsewhere be collected. The value is
     * {1 or 0 for reader, game time of the check}.
     */
    private static final Map<ServerPlayer, long[]> readers = new WeakHashMap<>();

    private static Method knownTo;
    /**
     * Set true on the first connect() whatever the outcome, so the lookup and its log line happen
     * at most once.
     */
    private static boolean lookedForTraditions;

    /**
     * Counts from the most recent tick() in any level, read back by describe().
     */
    static int lastStirred, lastBirds;

    public static final String READER_TAG = "weder_reader";

    public static void forget() { cells.clear(); }

    static Outlook.Coming coming(ServerLevel level, double x, double z) {
        // Regions are 256 by 256 blocks, and floor keeps negative coordinates right: x = -1 gives
        // cx = -1, and x = 300 gives cx = 1.
        int cx = (int) Math.floor(x / 256.0), cz = (int) Math.floor(z / 256.0);
        // cx takes the high 32 bits. cz is masked to the low 32 bits so that a negative cz does
        // not sign-extend over cx.
        long key = ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
        long now = level.m_46467_();
        Object[] cell = cells.get(key);
        // The outlook is recomputed when Outlook is held, when nothing is cached, when the entry
        // is over 600 ticks (30 s) old, when it belongs to another dimension, or when the stored
        // time is later than now.
        if (Outlook.isHeld() || cell == null || !level.m_46472_().equals(cell[2])
                || (now - (long) cell[1]) > 30 * 20L || now < (long) cell[1]) {
            // One cached outlook serves everyone in the region, so it looks as far as a reader
            // would. The reader factor is floored at 1, so it never looks shorter than the plain
            // horizon.
            long farthest = (long) (WederConfig.SIGNS_HORIZON.get()
                    * Math.max(1.0, WederConfig.SIGNS_READER_HORIZON.get()));
            // The outlook is sampled at the region's centre; cx = 1 gives x = 384.
            cell = new Object[] { Outlook.coming(level, cx * 256 + 128, cz * 256 + 128, farthest), now,
                    level.m_46472_() };
            // Past 4096 regions, the whole cache is dropped instead of evicting one entry.
            if (cells.size() > 4096) { cells.clear(); }
            cells.put(key, cell);
        }
        return (Outlook.Coming) cell[0];
    }

    public static double omenFor(ServerPlayer player) {
        if (!WederConfig.SIGNS.get()) { return 0.0; }
        Outlook.Coming c = coming(player.m_284548_(), player.m_20185_(), player.m_20189_());
        boolean reader = reads(player);
        // Readers judge urgency over the horizon times the reader factor, and everyone else over
        // the plain horizon.
        long horizon = (long) (WederConfig.SIGNS_HORIZON.get()
                * (reader ? WederConfig.SIGNS_READER_HORIZON.get() : 1.0));
        double u = Outlook.urgency(c, horizon);
        if (reader) { u = Math.min(1.0, u * WederConfig.SIGNS_READER_CLARITY.get()); }
        // An urgency under 0.1 counts as no omen at all.
        return u < 0.1 ? 0.0 : u;
    }

    public static boolean reads(ServerPlayer player) {
        long now = player.m_9236_().m_46467_();
        long[] known = readers.get(player);
        // A cached answer is reused for up to 600 ticks. A stored time later than now forces a
        // fresh check.
        if (known != null && (now - known[1]) < 30 * 20L && now >= known[1]) { return known[0] == 1; }
        // The tag is checked first, and the reflective lookup runs only when the tag is absent.
        boolean reads = player.m_19880_().contains(READER_TAG);
        if (!reads) {
            connect();
            if (knownTo != null) {
                try {
                    Object ids = knownTo.invoke(null, player);
                    // The linked method has to return a Set that holds the configured tradition
                    // id. Any other return value, or any exception, counts as not a reader.
                    reads = (ids instanceof Set<?> set)
                            && set.contains(WederConfig.SIGNS_READER_TRADITION.get());
                } catch (ReflectiveOperationException | RuntimeException e) {
                    reads = false;
                }
            }
        }
        // Both outcomes are cached, so a failing lookup is repeated at most once every 30 seconds
        // per player.
        readers.put(player, new long[] { reads ? 1 : 0, now });
        return reads;
    }

    static void connect() {
        if (lookedForTraditions) { return; }
        lookedForTraditions = true;
        // If the "auren" mod is not loaded, knownTo stays null and only the tag makes a reader.
        if (!ModList.get().isLoaded("auren")) { return; }
        try {
            knownTo = Class.forName("xyz.fennerix.auren.aedre.Traditions")
                    .getMethod("knownTo", ServerPlayer.class);
            AurenStorms.LOG.info("Weder: the signs are joined to the traditions (auren-link)");
        } catch (ReflectiveOperationException | RuntimeException e) {
            AurenStorms.LOG.warn("Weder: auren-link is loaded but its traditions were not found;"
                    + " only players tagged {} read the signs early", READER_TAG);
        }
    }

    static void tick(ServerLevel level) {
        if (!WederConfig.SIGNS.get()) { return; }
        long started = Budget.start();
        connect();
        int stirred = 0, birds = 0;
        // The wind is taken at the first player whose omen passes the threshold and is reused for
        // every player this tick. It is scaled to unit length, and the 1e-6 floor avoids dividing
        // by zero in still air.
        double[] w = null;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_()) { continue; }
            double omen = omenFor(player);
            if (omen < WederConfig.SIGNS_ANIMALS_AT.get()) { continue; }
            if (w == null) {
                w = Sky.wind(level, player.m_20185_(), player.m_20189_());
                double len = Math.max(1e-6, Math.hypot(w[0], w[1]));
                w = new double[] { w[0] / len, w[1] / len };
            }
            // The search box grows by 14 blocks on each horizontal side and by 6 vertically.
            List<Animal> near = level.m_45976_(Animal.class,
                    player.m_20191_().m_82377_(14, 6, 14));
            int touched = 0;
            for (Animal animal : near) {
                // At most 8 animals are moved per player per tick.
                if (touched >= 8) { break; }
                // Animals with no AI, ones being ridden and leashed ones are left alone.
                if (!animal.m_21525_() && !animal.m_20160_() && !animal.m_21523_()) {
                    if (animal instanceof FlyingAnimal) {
                        // birds fly off downwind
                        double tx = animal.m_20185_() + w[0] * 12.0 + level.f_46441_.m_188503_(7) - 3.0;
                        double tz = animal.m_20189_() + w[1] * 12.0 + level.f_46441_.m_188503_(7) - 3.0;
                        BlockPos column = BlockPos.m_274561_(tx, 0, tz);
                        // A target in an unloaded chunk is skipped and does not count toward the
                        // 8.
                        if (!level.m_46749_(column)) { continue; }
                        // The target sits 1.5 above the top motion-blocking block, so birds head
                        // over the ground and not into it.
                        double ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                                column.m_123341_(), column.m_123343_());
                        animal.m_21573_().m_26519_(tx, ground + 1.5, tz, 1.2);
                        birds++; touched++;
                        continue;
                    }
                    // Each ground animal stirs with a chance equal to the omen; an omen of 0.6
                    // moves about six in ten.
                    if (level.f_46441_.m_188500_() < omen) {
                        // nextInt(13) - 6 picks a spot -6 to 6 blocks away on each axis.
                        animal.m_21573_().m_26519_(
                                animal.m_20185_() + level.f_46441_.m_188503_(13) - 6.0, animal.m_20186_(),
                                animal.m_20189_() + level.f_46441_.m_188503_(13) - 6.0, 1.25);
                        animal.m_8032_();
                        stirred++; touched++;
                    }
                }
            }
        }
        lastStirred = stirred;
        lastBirds = birds;
        Budget.stop("signs", started);
    }

    private static final String[] ENTRIES = {
            "serenum", "pluvia", "tempestas", "nix", "nebula" };

    /**
     * Returns an index into ENTRIES, judged over the plain horizon with no reader bonus, and with
     * cold meaning below 0 °C at the player. For example, urgency 0.5 when warm gives 2, and
     * urgency 0.2 when cold gives 3. Fog counts only when neither urgency nor rain has decided.
     */
    static int truth(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        Outlook.Coming c = coming(level, player.m_20185_(), player.m_20189_());
        double u = Outlook.urgency(c, WederConfig.SIGNS_HORIZON.get());
        boolean cold = Sky.tempC(level, player.m_20183_()) < 0.0;
        if (u >= 0.4) { return cold ? 3 : 2; }
        if (u >= 0.15 || Sky.rainingAt(level, player.m_20185_(), player.m_20189_(),
                player.m_20183_().m_7494_())) { return cold ? 3 : 1; }
        if (Fog.at(level, player.m_20185_(), player.m_20189_()) >= 0.3) { return 4; }
        return 0;
    }

    // The almanac's entry for the day, drawn from day and seed; it never prints the truth.
    static int entry(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        long day = level.m_46468_() / 24000L;
        // Mixing the day with the world seed gives every player in a world the same draw on a
        // given day, before the truth check.
        long h = day * 0x9E3779B97F4A7C15L ^ level.m_7328_();
        h ^= h >>> 31; h *= 0xBF58476D1CE4E5B9L; h ^= h >>> 29;
        // floorMod keeps the index between 0 and 4 even when h is negative.
        int printed = (int) Math.floorMod(h, (long) ENTRIES.length);
        int truth = truth(player);
        if (printed == truth) {
            // The step forward is 1 to 4 places modulo 5, so it never lands back on the truth. For
            // example, printed 2 and truth 2 with (h >>> 8) mod 4 = 3 gives (2 + 1 + 3) % 5 = 1.
            printed = (printed + 1 + (int) Math.floorMod(h >>> 8, (long) ENTRIES.length - 1))
                    % ENTRIES.length;
        }
        return printed;
    }

    static Component read(ServerPlayer player) {
        if (!WederConfig.ALMANAC.get()) {
            // When the almanac is off, every reading is the blank line.
            return Component.m_237115_("item.auren_storms.almanac.blank");
        }
        // Days are shown counting from 1, so day times 0 to 23999 read as day 1.
        long day = player.m_284548_().m_46468_() / 24000L + 1;
        return Component.m_237110_("item.auren_storms.almanac.line", day,
                Component.m_237115_("item.auren_storms.almanac." + ENTRIES[entry(player)]));
    }

    public static String describe(ServerPlayer player) {
        // This calls omenFor, reads, entry and truth, so it can refresh both caches just as a tick
        // would.
        Outlook.Coming c = coming(player.m_284548_(), player.m_20185_(), player.m_20189_());
        return String.format("%s: coming %s%s; omen %.2f; reads the signs: %s;"
                        + " last stirred %d beast(s), %d bird(s); the almanac prints '%s', the truth is '%s'",
                player.m_36316_().getName(),
                c.severity() <= 0.0 ? "nothing"
                        : c.what() + " in " + c.inTicks() + " ticks,"
                                + " severity " + String.format("%.2f", c.severity()),
                Outlook.isHeld() ? " (held)" : "", omenFor(player), reads(player) ? "yes" : "no",
                lastStirred, lastBirds,
                ENTRIES[entry(player)], ENTRIES[truth(player)]);
    }
}

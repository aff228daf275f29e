/*
 * Advances every burh one day at a time. Stores grow, a need is picked, standing drifts, oaths
 * lapse or pay tithe, the nearest rival may skirmish, and raids are rolled or, if unanswered,
 * turned into a sack. tick is the entry point and may run repeatedly, because each burh's turnDay
 * records the last day turned. Chance comes from roll and chance, which hash ids, days and a salt,
 * so rerunning a day gives the same outcome. Raids reads raidDueDay and sackedUntilDay as set here
 * and reports live raids back through underWay.
 */
package xyz.fennerix.villagers.burh;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The daily turning of the burhs: stores, needs, standing, oaths, rivalries
 * and threats. All chance here is deterministic, seeded from ids and days.
 *
 * Each burh is turned once per day that has passed, catching up at most a
 * week; older days are skipped.
 */
final class Turns {

    private Turns() {}

    /** What a burh may ask to be brought to it: item id and count. */
    private static final String[][] NEEDS = {
        {"minecraft:wheat", "32"},
        {"minecraft:iron_ingot", "8"},
        {"minecraft:white_wool", "16"},
        {"minecraft:coal", "24"},
        {"minecraft:oak_log", "32"},
        {"minecraft:bread", "16"},
        {"minecraft:leather", "8"},
        {"minecraft:arrow", "32"},
        {"minecraft:cooked_cod", "12"},
        {"minecraft:hay_block", "8"},
        {"minecraft:torch", "32"},
        {"minecraft:cobblestone", "64"},
    };

    // ── Deterministic noise ─────────────────────────────────────

    /** A deterministic mix of the parts, stable across runs. */
    static long roll(long... parts) {
        // Each part in turn is xored in and mixed by shifts and a multiply, so the same parts
        // always give the same value.
        long h = 0x9E3779B97F4A7C15L;
        for (long p : parts) {
            h ^= p;
            h ^= h >>> 29;
            h *= 0xBF58476D1CE4E5B9L;
            h ^= h >>> 32;
        }
        return h;
    }

    /** A uniform 0..1 from the roll. */
    static double chance(long... parts) {
        // Keeps the top 53 bits and divides by 2^53, giving a double in [0, 1).
        return (roll(parts) >>> 11) / (double) (1L << 53);
    }

    static void chooseNeed(Burhs.Burh b, long day, ServerLevel level) {
        // floorMod keeps the index non-negative even when the hash is negative. The same burh, day
        // and level value always pick the same need.
        String[] n = NEEDS[Math.floorMod(roll(b.id, day, level.m_7328_()), NEEDS.length)];
        b.need = n[0];
        b.needCount = Integer.parseInt(n[1]);
        // Progress resets with each new need, so anything given toward the previous need no longer
        // counts.
        b.needGiven = 0;
    }

    /** The item a burh is holding out for, or a fallback when its need names no item. */
    static Item needItem(Burhs.Burh b) {
        Item it = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(b.need));
        // A need that doesn't resolve, or that resolves to Items.f_41852_, falls back to
        // Items.f_42405_.
        return it == null || it == Items.f_41852_ ? Items.f_42405_ : it;
    }

    // ── The turning ─────────────────────────────────────────────

    /**
     * Advance every burh through the new days. May be called often; days it has
     * already turned through are not turned again.
     */
    static void tick(ServerLevel level) {
        Burhs roll = Burhs.get(level);
        long today = Burhs.today();

        for (Burhs.Burh b : roll.all()) {
            // safety caps the catch-up at 7 days per call. A burh 10 days behind turns 7 of them
            // and jumps over the other 3.
            int safety = 0;
            while (b.turnDay < today && safety++ < 7) {   // at most a week caught up
                b.turnDay++;
                turn(level, roll, b, b.turnDay);
                roll.m_77762_();
            }
            // Days beyond that week are skipped.
            if (b.turnDay < today) b.turnDay = today;
        }
    }

    /** One day for one burh. */
    static void turn(ServerLevel level, Burhs roll, Burhs.Burh b, long day) {
        // Unless sacked, stores grow by 3 plus a third of the population, capped at 100; a
        // population of 9 adds 6.
        boolean sacked = day <= b.sackedUntilDay;

        // ── The day passes ─────────────────────────────────────
        if (!sacked) b.stores = Math.min(100, b.stores + 3 + b.population / 3);

        // Choose what the burh wants today.
        chooseNeed(b, day, level);

        // Good and ill will drift back toward nothing, slowly.
        for (String house : b.standing.keySet().toArray(new String[0])) {
            int s = b.standingOf(house);
            // Positive standing loses 1 a day, and any other standing gains 1.
            b.shift(house, s > 0 ? -1 : +1);
        }

        // An oath lapses once the sworn house's standing falls below 30; while it
        // holds, the burh's tithe grows with its stores.
        if (!b.sworn.isEmpty()) {
            if (b.standingOf(b.sworn) < 30) {
                b.note(day, "oath", b.name + " holds itself free again: its oath has lapsed.");
                b.sworn = "";
            } else if (!sacked) {
                // The tithe grows by stores/12, at least 1, and is capped at 64; stores of 60 add
                // 5.
                b.tithe = Math.min(64, b.tithe + Math.max(1, b.stores / 12));
            }
        }

        // ── Rivalries ──────────────────────────────────────────
        // The nearest burh within reach is the rival; the two will sometimes come
        // to blows, and both record it.
        Burhs.Burh rival = null; double best = (2500.0 * 2500.0);
        for (Burhs.Burh o : roll.all()) {
            // Squared distance avoids a square root. Only burhs closer than 2500 blocks can be the
            // rival.
            double d = (double) (o.x - b.x) * (o.x - b.x) + (double) (o.z - b.z) * (o.z - b.z);
            if (o != b && d < best) { best = d; rival = o; }
        }
        // A value of -1 marks no rival.
        b.rival = (rival == null) ? -1 : rival.id;
        // Only the lower id of a pair rolls, so a pair is not rolled twice.
        if (rival != null && b.id < rival.id
            && chance(b.id, rival.id, day, 7) < BurhConfig.SKIRMISH_CHANCE.get()) {
            // Stores, an oath and some luck decide who has the better of it.
            double ma = b.stores + (b.sworn.isEmpty() ? 0 : 20) + chance(b.id, day, 11) * 40;
            // Each side's might is its stores, plus 20 if sworn, plus up to 40 of luck; a tie goes
            // to b.
            double mb = rival.stores + (rival.sworn.isEmpty() ? 0 : 20) + chance(rival.id, day, 13) * 40;
            Burhs.Burh win = (ma >= mb) ? b : rival, lose = (win == b) ? rival : b;
            // The loser gives up at most 12 stores and the winner gains half of that, rounded
            // down, so 12 taken yields 6.
            int taken = Math.min(lose.stores, 12);
            lose.stores -= taken; win.stores = Math.min(100, win.stores + taken / 2);
            String msg = "Men of " + win.name + " and of " + lose.name
                + " came to blows over the land between them. " + win.name + " had the better of it.";
            win.note(day, "skirmish", msg);
            lose.note(day, "skirmish", msg);
        }

        // ── Threats ────────────────────────────────────────────
        // Rich burhs draw brigands; sworn burhs are less often raided.
        if (BurhConfig.RAIDS.get() && b.raidDueDay < 0 && !sacked) {
            // With RAID_CHANCE at 0.2, stores of 35 and an oath, p = 0.2 × 0.5 × 0.4 = 0.04.
            // Stores of 70 or more give the full store factor.
            double p = BurhConfig.RAID_CHANCE.get()
                * Math.min(1.0, b.stores / 70.0)
                * (b.sworn.isEmpty() ? 1.0 : 0.4);
            // The salt 3 keeps this roll apart from the skirmish rolls that use the same id and
            // day.
            if (chance(b.id, day, 3L) < p) {
                b.raidDueDay = day;
                b.note(day, "threat", "Brigands have been seen on the roads about " + b.name + ".");
            }
        }

        // A raid that came while nobody was watching sacks the place by morning.
        if (b.raidDueDay >= 0 && day > b.raidDueDay && !Raids.underWay(b.id)) {
            b.stores = Math.max(0, b.stores - 30);
            b.sackedUntilDay = day + 1;
            b.raidDueDay = -1;
            // Matches the sack in Raids: minus 30 stores, sacked through the next day, the raid
            // cleared and the tithe lost.
            b.tithe = 0;   // they took that too
            b.note(day, "sacked",
                "Brigands fell on " + b.name + " and nobody came. Its stores were carried off.");
        }
    }
}

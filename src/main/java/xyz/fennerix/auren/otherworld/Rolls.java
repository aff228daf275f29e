/*
 * Produces rolls fixed by the world's stored secret, a per-world roll counter and the roll's what
 * string. roll advances the counter in OwData and marks it dirty before drawing, then derives a
 * seed, draws a bounded value from SplittableRandom and logs it. chance and weighted are built on
 * roll, so each consumes one counter step or none. log keeps the last 256 rolls in memory and
 * appends each to a tab-separated file, both under the class lock that recent also takes.
 */
package xyz.fennerix.auren.otherworld;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

import net.minecraft.server.MinecraftServer;

import xyz.fennerix.auren.AurenMod;

/**
 * Randomness that NOBODY CAN RE-ROLL.
 *
 * <ul>
 *   <li>One secret per world, minted on first use, kept in {@linkplain OwData the world's save}.</li>
 *   <li>Each roll is a pure function of ({@code secret}, {@code roll number}, {@code key}).</li>
 *   <li>The roll is burned into the world BEFORE the result can be used. There is no "roll
 *       internally, then decide whether to publish".</li>
 *   <li>Every roll is appended to {@code logs/auren-rolls.log}, so a GM who re-rolls leaves their
 *       own trail.</li>
 * </ul>
 *
 * <p>The secret is server-side, so the player cannot verify any of it.
 */
public final class Rolls {
    private Rolls() {}

    public record Roll(long n, String what, String who, int bound, int value) {}

    /**
     * Guarded by the class monitor: only the synchronized log and recent touch it.
     */
    private static final List<Roll> RECENT = new ArrayList<>();

    /** The next roll in [0, bound). Committed to the world's state before it is returned. */
    public static int roll(MinecraftServer server, String what, String who, int bound) {
        // Checked before the counter moves, so a bad bound costs no roll number.
        if (bound <= 0) throw new IllegalArgumentException("bound must be positive");
        OwData data = OwData.get(server);
        // An absent counter reads as zero, so the first roll is number 1.
        long n = data.root.m_128454_("rolls") + 1;
        data.root.m_128356_("rolls", n);   // committed first - publishing cannot be re-rolled
        data.m_77762_();
        // The counter is multiplied by a fixed odd constant so consecutive numbers give widely
        // spread seeds, and the hash of what is folded in so two keys at the same number differ;
        // who is logged but does not enter the seed.
        long seed = data.secret() ^ (n * 0x9E3779B97F4A7C15L) ^ (what.hashCode() * 31L);
        int v = new SplittableRandom(seed).nextInt(bound);
        log(server, new Roll(n, what, who == null ? "" : who, bound, v));
        return v;
    }

    /** A roll of a chance: does this happen, at {@code percent} in 100. */
    public static boolean chance(MinecraftServer server, String what, String who, int percent) {
        // Percents at or outside the ends settle without rolling, so they neither advance the
        // counter nor leave a log entry.
        if (percent <= 0) return false;
        if (percent >= 100) return true;
        // At 30 percent, roll values 0 to 29 pass: 30 of the 100.
        return roll(server, what, who, 100) < percent;
    }

    /** A weighted roll: returns an index. The weights are summed, the line is walked once. */
    public static int weighted(MinecraftServer server, String what, String who, int[] weights) {
        int total = 0;
        // Negative weights count as zero both here and in the walk below, so their index can never
        // be picked.
        for (int w : weights) total += Math.max(0, w);
        if (total <= 0) throw new IllegalArgumentException("no weight to pick from");
        int r = roll(server, what, who, total);
        // With weights {2, 0, 3} the total is 5; a roll of 3 leaves 1 after index 0, still 1 after
        // the zero weight, then -2 at index 2, which is returned.
        for (int i = 0; i < weights.length; i++) {
            r -= Math.max(0, weights[i]);
            if (r < 0) return i;
        }
        return weights.length - 1;
    }

    // ── the trail ──────────────────────────────────────────────────────────────────────

    static synchronized void log(MinecraftServer server, Roll r) {
        RECENT.add(r);
        // Holds at most 256 entries, dropping the oldest.
        if (RECENT.size() > 256) RECENT.remove(0);
        try {
            // The file sits in logs under the server's directory; each call opens it, appends one
            // line and closes it.
            Path p = server.m_6237_().toPath().resolve("logs").resolve("auren-rolls.log");
            Files.createDirectories(p.getParent());
            Files.writeString(p, System.currentTimeMillis() + "\t" + r.n + "\t" + r.what + "\t"
                            + r.who + "\t" + r.bound + "\t" + r.value + "\n",
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // A write failure is only warned about: the roll is already committed and is still
            // returned.
            AurenMod.LOG.warn("Auren: could not write the roll log: {}", e.toString());
        }
    }

    /** The most recent rolls. */
    public static synchronized List<Roll> recent() {
        return List.copyOf(RECENT);
    }
}

/* Stand-in for Minecraft's RandomSource (1.20.1, SRG names): a random number source over java.util.Random. */
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /** nextBoolean */
    boolean m_188499_();

    /** nextDouble */
    double m_188500_();

    /** nextFloat */
    float m_188501_();

    /** nextInt */
    int m_188502_();

    /** nextGaussian */
    default double m_188583_() {
        // Uses the Box-Muller transform on two fresh doubles per call, while Minecraft uses the
        // polar method, so a seeded source gives different gaussians.
        double u = Math.max(1e-12, m_188500_()), v = m_188500_();
        return Math.sqrt(-2 * Math.log(u)) * Math.cos(2 * Math.PI * v);
    }

    /** nextInt(bound) */
    int m_188503_(int bound);

    /** nextLong */
    long m_188505_();

    /** create */
    static RandomSource m_216327_() { return m_216335_(new Random().nextLong()); }

    /** create(seed) */
    static RandomSource m_216335_(long seed) {
        Random r = new Random(seed);
        return new RandomSource() {
            public boolean m_188499_() { return r.nextBoolean(); }
            public double m_188500_() { return r.nextDouble(); }
            public float m_188501_() { return r.nextFloat(); }
            public int m_188502_() { return r.nextInt(); }
            public int m_188503_(int bound) { return r.nextInt(bound); }
            public long m_188505_() { return r.nextLong(); }
        };
    }
}

/*
 * Parses the quay box and an optional spawn from config text on each call. It normalises the two
 * corners into min and max and requires the spawn to lie inside the box; an unusable value yields
 * null and a single warning.
 */
package xyz.fennerix.auren.arrival;

import org.jetbrains.annotations.Nullable;

import xyz.fennerix.auren.AurenConfig;
import xyz.fennerix.auren.AurenMod;

/** The configured box characterless players are held in, and where they are placed. */
record Quay(double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ,
            double x, double y, double z, float yaw) {

    /**
     * Remembers the last failing box|spawn pair, so the same bad setting is logged once rather
     * than on every call.
     */
    private static String lastBad = "";

    boolean contains(double px, double py, double pz) {
        // Bounds are block corners: the max side adds a block, and height allows one below the
        // floor and two above the top; a box 0..9 admits x from 0 to 10, and with y 64..70, y from
        // 63 to 72.
        return px >= minX && px <= maxX + 1
            && py >= minY - 1 && py <= maxY + 2
            && pz >= minZ && pz <= maxZ + 1;
    }

    /** The configured quay, or null when none is configured or it is unusable. */
    static @Nullable Quay current() {
        String box = AurenConfig.quay();
        String spawn = AurenConfig.quaySpawn();
        if (box.isEmpty()) return null;
        try {
            double[] b = numbers(box, 6, 6);
            // Corners may come in any order; "9 70 9 0 64 0" normalises the same as "0 64 0 9 70
            // 9".
            double minX = Math.min(b[0], b[3]), minY = Math.min(b[1], b[4]), minZ = Math.min(b[2], b[5]);
            double maxX = Math.max(b[0], b[3]), maxY = Math.max(b[1], b[4]), maxZ = Math.max(b[2], b[5]);
            // Default spawn: the centre of the box, on its floor. Any spawn must
            // stand inside the box.
            double x = (minX + maxX + 1) / 2, y = minY, z = (minZ + maxZ + 1) / 2;
            float yaw = 0;
            if (!spawn.isEmpty()) {
                // A spawn of "2 64 3 90" gives x 2.5, y 64, z 3.5 and yaw 90; with no spawn, box
                // 0..9 gives default x and z of 5.
                double[] s = numbers(spawn, 3, 4);
                x = s[0] + 0.5; y = s[1]; z = s[2] + 0.5;  // block coordinates stand on the block's centre
                if (s.length == 4) yaw = (float) s[3];
            }
            Quay quay = new Quay(minX, minY, minZ, maxX, maxY, maxZ, x, y, z, yaw);
            if (!quay.contains(x, y, z))
                throw new IllegalArgumentException("quaySpawn is outside the quay");
            return quay;
        } catch (IllegalArgumentException e) {
            // Warn once per bad value, not once a second.
            String key = box + "|" + spawn;
            if (!key.equals(lastBad)) {
                lastBad = key;
                AurenMod.LOG.warn("Auren: [arrival] quay = \"{}\", quaySpawn = \"{}\" cannot be used ({}); holding at the world spawn instead",
                    box, spawn, e.getMessage());
            }
            return null;
        }
    }

    private static double[] numbers(String text, int min, int max) {
        // Numbers may be separated by spaces, commas or both; a wrong count or an unparseable
        // number throws IllegalArgumentException, which current catches.
        String[] parts = text.trim().split("[\\s,]+");
        if (parts.length < min || parts.length > max)
            throw new IllegalArgumentException("expected " + min + (max > min ? " or " + max : "")
                + " numbers, got " + parts.length);
        double[] out = new double[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = Double.parseDouble(parts[i]);
        return out;
    }
}

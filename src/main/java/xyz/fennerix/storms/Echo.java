/*
 * Turns a cell's kind, stage and normalized radius into an echo size, a reflectivity in dBZ, and a
 * rain rate. Cyclones use a fixed ring profile. Other kinds fall from a core peak by a power
 * curve.
 */
package xyz.fennerix.storms;

/**
 * What a cell returns to the radar.
 *
 * Intensity stays a normalized radius; dBZ is derived from it, and the rain rate is derived
 * again with the Z-R law R = (10^(dBZ/10) / 200)^(5/8) mm/h, so nothing stores a value that
 * could drift apart.
 */
final class Echo {
    private Echo() {}

    /** Echo radius of a cell; cyclones spread wider, never below 650. */
    static double size(int size, boolean cyclone) {
        // Example: a cyclone of size 200 would be 520 and is raised to 650, while size 300 gives
        // 780.
        return cyclone ? Math.max(size * 2.6, 650) : size;
    }

    /** Reflectivity at a normalized radius u in [0, 1): highest at the core, thinning toward
     *  the edge; stratiform precipitation fades more gently. */
    static double dbz(String kind, int stage, boolean particle, boolean cyclone,
                      boolean hurricane, double u) {
        if (u >= 1 || u < 0) {
            return 0;
        }
        if (cyclone) {
            if (hurricane && u < 0.07) {
                return 0; // the calm eye
            }
            if (u < 0.18) {
                return hurricane ? 50 : 42; // the eyewall ring
            }
            // Example: u = 0.5 gives 30 * 0.706 = 21.18 dBZ. At u = 0.95 the rim cut removes 12.5,
            // leaving about 2.3.
            double here = (40 - 20 * u) * 0.706;
            // the outer rim falls off quickly
            if (u > 0.85) {
                here -= (u - 0.85) / 0.2 * 25;
            }
            return here;
        }
        // Each kind has its own core peak, falling to 12 dBZ at the edge.
        double peak;
        boolean stratiform = false;
        switch (kind) {
            case "rain": peak = 32; stratiform = true; break;
            case "snowstorm": peak = particle ? 30 : (stage >= 1 ? 34 : 26);
                stratiform = stage < 1; break;
            case "thunder": peak = 50; break;
            case "wind": peak = 54; break;
            case "hail": peak = 60; break;
            case "tornado": peak = 58; break;
            case "sandstorm": peak = 18; stratiform = true; break;
            default: return 0;
        }
        // Example: thunder at u = 0.5 gives 50 - 38 * 0.5^1.6, about 37.5. Rain at u = 0.5 gives
        // 32 - 20 * 0.5^2.5, about 28.5.
        return peak - (peak - 12) * Math.pow(u, stratiform ? 2.5 : 1.6);
    }

    /** The Z-R law in mm/h: nothing below 15 dBZ, and reflectivity capped at 53 dBZ. */
    static double rainRate(double dbz) {
        if (dbz < 15) {
            return 0;
        }
        // Example: 40 dBZ gives z = 10000, and (10000/200)^0.625 is about 11.5 mm/h. The 53 dBZ
        // cap limits the rate to about 75 mm/h.
        double z = Math.pow(10, Math.min(dbz, 53) / 10);
        return Math.pow(z / 200, 0.625);
    }
}

/*
 * Tests whether a track, extrapolated in a straight line for up to 12000 ticks, comes within range
 * of a radar at its closest approach.
 */
package xyz.fennerix.storms;

record RadarTrack(double x, double z, double vx, double vz) {
    private static final int FORECAST_TICKS = 12000;

    boolean within(double radarX, double radarZ, int range) {
        double dx = radarX - x, dz = radarZ - z;
        double speedSquared = vx * vx + vz * vz;
        double closest = speedSquared == 0 ? 0 : (dx * vx + dz * vz) / speedSquared;
        double ticks = Math.max(0, Math.min(closest, FORECAST_TICKS));
        return Math.hypot(dx - ticks * vx, dz - ticks * vz) <= range;
    }
}

/*
 * Queries optional sibling mods through reflection, so none of them is a hard dependency. look()
 * resolves three methods once, lazily, on the first query and caches them. Each accessor returns a
 * fixed fallback when the mod is absent, its method is missing, or the call fails. aim differs
 * from the others: it resolves its method again on every call and caches nothing.
 */
package xyz.fennerix.galdor;

/**
 * Optional links to sibling mods, looked up by reflection so that they need not be
 * present; every answer has a fallback for when they are not.
 */
public final class Bridge {

    private Bridge() {}

    private static java.lang.reflect.Method worstStage;
    private static java.lang.reflect.Method bond;
    private static java.lang.reflect.Method level;
    private static java.lang.reflect.Method mana;
    /**
     * Set before any lookup, so a failed lookup is never retried. A field left null marks that
     * source as unavailable for the rest of the run.
     */
    private static boolean looked;

    private static void look() {
        if (looked) return;
        looked = true;
        try {
            // The loaded check comes before Class.forName, so an absent mod raises no exception
            // and logs no warning. Only a loaded mod whose API does not match is logged.
            if (net.minecraftforge.fml.ModList.get().isLoaded("auren_storms")) {
                worstStage = Class.forName("xyz.fennerix.storms.StormsApi")
                        .getMethod("worstStageNear", net.minecraft.server.level.ServerLevel.class,
                                double.class, double.class, double.class);
            }
        } catch (ReflectiveOperationException e) {
            AurenGaldor.LOG.warn("Auren Galdor: auren-storms has no worstStageNear; storms will not stir the blood");
        }
        try {
            if (net.minecraftforge.fml.ModList.get().isLoaded("auren_eard")) {
                bond = Class.forName("xyz.fennerix.eard.EardApi")
                        .getMethod("bond", net.minecraft.server.level.ServerPlayer.class);
            }
        } catch (ReflectiveOperationException e) {
            AurenGaldor.LOG.warn("Auren Galdor: auren-eard has no EardApi.bond; deepenings will not ask for land bond");
        }
        try {
            if (net.minecraftforge.fml.ModList.get().isLoaded("auren_laf")) {
                level = Class.forName("xyz.fennerix.laf.LafApi")
                        .getMethod("level", net.minecraft.server.level.ServerPlayer.class, String.class);
            }
        } catch (ReflectiveOperationException e) {
            AurenGaldor.LOG.warn("Auren Galdor: auren-laf has no LafApi.level; deepenings will not ask for Drawing");
        }
    }

    /** The worst storm stage near the player; without auren-storms, 2 if it thunders under open sky, else 0. */
    public static int stormStage(net.minecraft.server.level.ServerPlayer p, double radius) {
        look();
        if (worstStage == null) {
            // Without storms the fallback gives 2 during thunder under open sky and 0 otherwise,
            // so a player in a cave during a thunderstorm gets 0.
            return p.m_284548_().m_46470_() && p.m_284548_().m_45527_(p.m_20183_()) ? 2 : 0;
        }
        try {
            // The three double parameters receive two of the player's coordinates followed by the
            // radius, and the boxed result is unboxed to an int.
            return (int) worstStage.invoke(null, p.m_284548_(), p.m_20185_(), p.m_20189_(), radius);
        } catch (ReflectiveOperationException e) {
            return 0;
        }
    }

    /** Aim a kind at a place: false without auren-storms. */
    public static boolean aim(net.minecraft.server.level.ServerPlayer p, double x, double z, String kind) {
        try {
            if (!net.minecraftforge.fml.ModList.get().isLoaded("auren_storms")) return false;
            java.lang.reflect.Method aim = Class.forName("xyz.fennerix.storms.StormsApi")
                    .getMethod("aim", net.minecraft.server.level.ServerLevel.class,
                            double.class, double.class, String.class);
            // A non-negative returned long counts as success, and a negative one counts as
            // refusal.
            return (long) aim.invoke(null, p.m_284548_(), x, z, kind) >= 0;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /** auren-eard's bond, or -1 when it cannot be read. */
    public static int bond(net.minecraft.server.level.ServerPlayer p) {
        look();
        // The value -1 lets callers tell "cannot be read" apart from a real bond of zero.
        if (bond == null) return -1;
        try {
            return (int) bond.invoke(null, p);
        } catch (ReflectiveOperationException e) {
            return -1;
        }
    }

    /** auren-laf's Drawing, or -1 when it cannot be read. */
    public static int drawing(net.minecraft.server.level.ServerPlayer p) {
        look();
        if (level == null) return -1;
        try {
            // Asks the generic level method for the skill named "drawing".
            return (int) level.invoke(null, p, "drawing");
        } catch (ReflectiveOperationException e) {
            return -1;
        }
    }
}

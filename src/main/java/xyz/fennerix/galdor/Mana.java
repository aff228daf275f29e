/*
 * Charges a cast's cost to whichever mana gauge the server has, after scaling it by
 * Aedre.costFactor, and tells the caller whether the cast may go ahead.
 */
package xyz.fennerix.galdor;

import io.redspace.ironsspellbooks.api.magic.MagicData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;

import xyz.fennerix.auren.aedre.Aedre;
import xyz.fennerix.auren.api.AurenApi;

/**
 * One spending door, two gauges behind it: the shared Auren mana where Iron's Spells
 * is absent, and Iron's own pool where it is present. Aedre's cost factor prices the
 * spend either way.
 */
public final class Mana {

    private Mana() {}

    public static boolean pooled() {
        return ModList.get().isLoaded("irons_spellbooks");
    }

    /** Draw a cast's cost. True when it was paid; a shared-mana draw always counts as
     *  paid. Creative players and free casts pay nothing. */
    public static boolean spend(ServerPlayer p, double cost) {
        if (cost <= 0 || p.m_7500_()) {
            return true;
        }
        // The cost is scaled before either path is taken. A cost of 20 at factor 1.5 gives 30,
        // drawn as 0.3 and 0.3 from shared mana, or as 30 from Iron's pool.
        double c = cost * Aedre.costFactor(p);

        if (!pooled()) {
            AurenApi.draw(p, c / 100.0, c / 100.0);
            return true;
        }

        return Pool.take(p, (float) c);
    }

    /** The one place the Iron's classes are used, so a server without Iron's never
     *  has to load them. */
    private static final class Pool {

        static boolean take(ServerPlayer p, float c) {
            MagicData d = MagicData.getPlayerMagicData(p);
            // When mana is short, the whole cost is refused and none of it is taken.
            if (d.getMana() < c) {
                return false;
            }
            d.addMana(-c);
            return true;
        }
    }
}

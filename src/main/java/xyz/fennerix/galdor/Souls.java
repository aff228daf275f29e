/*
 * Reads and reports the player's soul record, which the Auren bridge holds. Every accessor fetches
 * the record through of and falls back to an empty value when it is null. Callers may change the
 * record's fields directly, but the bridge only hears of those changes once changed is called.
 */
package xyz.fennerix.galdor;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

import xyz.fennerix.auren.api.AurenApi;

/**
 * Access to the player's soul record, which this mod does not keep itself.
 *
 * <p>The record comes from the Auren bridge ({@code AurenApi.soul(player)})
 * and carries {@code lineage}, {@code stage}, {@code patron} and
 * {@code patronStep}. When there is no record, the accessors here answer
 * with empty values.</p>
 */
public final class Souls {

    public static final int DORMANT = 0;
    public static final int STIRRED = 1;
    public static final int AWAKENED = 2;
    public static final int DEEPEST = 6;

    private Souls() {}

    /** The player's soul, as the Auren bridge provides it. */
    @Nullable
    public static xyz.fennerix.auren.soul.Souls.Soul of(ServerPlayer p) {
        return AurenApi.soul(p);
    }

    // ---- read accessors -------------------------------------------

    public static String lineage(ServerPlayer p) {
        xyz.fennerix.auren.soul.Souls.Soul s = of(p);
        // A missing soul reads as the empty lineage, which the blood checks here treat as no blood
        // at all.
        return s == null ? "" : s.lineage;
    }

    public static int stage(ServerPlayer p) {
        xyz.fennerix.auren.soul.Souls.Soul s = of(p);
        return s == null ? DORMANT : s.stage;
    }

    @Nullable
    public static Data.Lineage line(ServerPlayer p) {
        // The lookup goes by lineage name, so a player with no soul is looked up under the empty
        // name, and the result may be null.
        return Data.lineages.get(lineage(p));
    }

    /** Tells the Auren bridge that this player's soul changed. */
    public static void changed(ServerPlayer p) {
        AurenApi.soulChanged(p.f_8924_);
    }

    /**
     * Shows the player's soul: sends the lineage, and the patron once the
     * patron step has reached 4, over the bridge's tell.
     */
    public static void show(ServerPlayer p) {
        xyz.fennerix.auren.soul.Souls.Soul s = of(p);
        if (s == null) return;
        Map<String,Object> body = new HashMap<>();
        if (!s.lineage.isEmpty()) body.put("lineage", s.lineage);
        // The patron stays hidden until step 4, so a soul at patronStep 3 sends only its lineage.
        // Even an empty body is still sent when both keys are left out.
        if (s.patronStep >= Patrons.MARKING && !s.patron.isEmpty()) body.put("patron", s.patron);
        AurenApi.tell(p, "/api/mc/soul", body);
    }

    /** Whether this soul has woken: by blood, or chosen by a god. */
    public static boolean awake(ServerPlayer p) {
        xyz.fennerix.auren.soul.Souls.Soul s = of(p);
        if (s == null) return false;
        // The rinc lineage never counts as awakened blood.
        boolean blood = s.stage >= AWAKENED && !s.lineage.isEmpty()
                && !"rinc".equals(s.lineage);
        // Being chosen needs step 5, one past the step at which show reveals the patron. For
        // example, a rinc soul at stage 6 counts as awake only once patronStep reaches 5 with a
        // patron set.
        boolean chosen = s.patronStep >= Patrons.AWAKENING && !s.patron.isEmpty();
        return blood || chosen;
    }

}

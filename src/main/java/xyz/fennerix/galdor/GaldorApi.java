/*
 * Serves as a static front over the Galdor state in each player's soul record. Reads of lineage,
 * stage, patron, leans and Godsblood or Risen status go to Souls, Data, Ladder, Risen and
 * Stirring. The writes edit the Soul in place and then call Souls.changed. Every write first
 * checks for a null Soul, and awaken and deepen also refuse while Data.sound() is false. Lean and
 * witness reads go through the lineage's otherworld block and fall back to neutral values (1.0 or
 * false) when leans are off or that block is absent.
 */
package xyz.fennerix.galdor;

import net.minecraft.server.level.ServerPlayer;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.galdor.gods.Ladder;
import xyz.fennerix.galdor.gods.Risen;

/**
 * The API other Auren mods call into: lineage, stage, patron and lean reads,
 * plus the few writes (awakening, deepening, acts, rites) they may trigger.
 */
public final class GaldorApi {
    /**
     * No instances; every member is static.
     */
    private GaldorApi() {}

    /** The player's chosen lineage. */
    public static String lineage(ServerPlayer player) {
        return Souls.lineage(player);
    }

    /** The player's Awakening stage (0 .. 6). */
    public static int stage(ServerPlayer player) {
        return Souls.stage(player);
    }

    /** Whether the player is awake. */
    public static boolean awake(ServerPlayer player) {
        return Souls.awake(player);
    }

    /**
     * Awaken the player: advances stage 1 to 2 when {@code lineage} is the
     * player's own and is not RINC. Returns true if the awakening landed.
     */
    public static boolean awaken(ServerPlayer player, String lineage) {
        xyz.fennerix.auren.soul.Souls.Soul s = Souls.of(player);
        // Each guard refuses without touching state: a missing soul, unsound data, a lineage other
        // than the one the player holds, or any stage but 1. The lineage argument is dereferenced
        // here, so it must be non-null.
        if (s == null || !Data.sound() || !lineage.equals(s.lineage) || s.stage != 1) return false;
        // RINC is refused even when it is the player's own lineage at stage 1, so a RINC soul
        // never leaves stage 1 through this method.
        if ("rinc".equals(lineage)) return false;
        s.stage = 2;
        // Marks the edited soul as changed; every write in this class ends with the same call.
        Souls.changed(player);
        AurenGaldor.LOG.info("Auren Galdor: {} awakened ({})", player.m_36316_().getName(), lineage);
        return true;
    }

    /**
     * Advance one Awakening stage (from 2 up to 6), enforcing the gates the
     * next stage's table row declares: Drawing, Bond, and world Rung. A
     * negative Drawing or Bond reading counts as met. RINC may not advance
     * this way. Returns true if the stage advanced.
     */
    public static boolean deepen(ServerPlayer player) {
        xyz.fennerix.auren.soul.Souls.Soul s = Souls.of(player);
        // Stage 6 is the ceiling. A soul below 2, at 6 or above, or of lineage rinc is refused.
        if (s == null || !Data.sound() || s.stage < 2 || s.stage >= 6 || "rinc".equals(s.lineage)) return false;
        // The gates come from the row for the target stage, so a player at 3 is checked against
        // row 4. If no such row exists, the stage advances with no gate checks.
        Data.Stage need = Data.stages.get(s.stage + 1);
        if (need != null) {
            int drawing = Bridge.drawing(player);
            int bond = Bridge.bond(player);
            // A negative reading counts as met. For example, drawing -1 against a need of 5
            // passes, while drawing 3 against 5 refuses.
            if (drawing >= 0 && drawing < need.drawing) return false;
            if (bond >= 0 && bond < need.bond) return false;
            if (!AurenApi.rungAtLeast(player, need.rung)) return false;
        }
        s.stage++;
        Souls.changed(player);
        AurenGaldor.LOG.info("Auren Galdor: {} deepened to stage {}", player.m_36316_().getName(), s.stage);
        return true;
    }

    /**
     * Whether an ancestor of the player lies on house land, as read from the
     * Stirring's graves.
     */
    public static boolean favoured(ServerPlayer player) {
        return Stirring.Graves.ancestorOnHouseLand(player);
    }

    /**
     * Resonance: acts the matching god's resonance {@code by} times
     * ({@code god} empty = every god). Does nothing while patrons are off or
     * the data is not sound.
     */
    public static void resonate(ServerPlayer player, String god, int by) {
        if (!GaldorConfig.PATRONS.get() || !Data.sound()) return;
        for (Data.God g : Data.gods.values()) {
            // An empty god id matches every god. With by 3 and two gods, that is six calls to
            // Patrons.act, each with that god's resonance act. A by of zero or less does nothing.
            if (god.isEmpty() || g.id.equals(god)) for (int i = 0; i < by; i++) Patrons.act(player, g.resonance);
        }
    }

    /** Credits a named act to the player's patrons. */
    public static void act(ServerPlayer player, String act) {
        Patrons.act(player, act);
    }

    /** A breach passing, as the player-side mirror handed to the patrons. */
    public static void breach(ServerPlayer player, int magnitude) {
        Patrons.breach(player, magnitude);
    }

    /** Mark a named Rite complete for the player. */
    public static void riteDone(ServerPlayer player, String rite) {
        xyz.fennerix.auren.soul.Souls.Soul s = Souls.of(player);
        if (s == null) return;
        // Sets the boolean key "rite:" plus the rite name to true in the soul's extra data.
        // Repeating a rite writes the same key again.
        s.more.m_128379_("rite:" + rite, true);
        Souls.changed(player);
    }

    /** The player's patron god id once the patron step reaches 4, else empty. */
    public static String patron(ServerPlayer player) {
        xyz.fennerix.auren.soul.Souls.Soul s = Souls.of(player);
        // An assigned patron stays hidden until step 4. For example, step 3 with a patron set
        // still returns empty.
        return s != null && s.patronStep >= Patrons.MARKING ? s.patron : "";
    }

    /** The player's lineage rite lean toward a rite family, or 1.0 if none
        or leans are off. */
    public static double riteLean(ServerPlayer player, String riteFamily) {
        if (!GaldorConfig.on("leans")) return 1.0;
        Data.Lineage l = Souls.line(player);
        // A single riteLeanFactor applies to every family in the riteLean set; there is no
        // per-family factor.
        return l != null && l.otherworld != null && l.otherworld.riteLean.contains(riteFamily) ? l.otherworld.riteLeanFactor : 1.0;
    }

    /** The player's lineage lean toward a kind, or 1.0 if none or leans
        are off. */
    public static double kindLean(ServerPlayer player, String kind) {
        if (!GaldorConfig.on("leans")) return 1.0;
        Data.Lineage l = Souls.line(player);
        // Mirrors riteLean, using kindLean and kindLeanFactor.
        return l != null && l.otherworld != null && l.otherworld.kindLean.contains(kind) ? l.otherworld.kindLeanFactor : 1.0;
    }

    /** Whether {@code god} is the favoured witness of the player's lineage
        (only while leans are on). */
    public static boolean favoured(ServerPlayer player, String god) {
        Data.Lineage l = Souls.line(player);
        // Unlike the lean reads, the lineage is looked up before the leans check. The result is
        // false when leans are off, there is no lineage or otherworld block, or the witness
        // differs.
        return GaldorConfig.on("leans") && l != null && l.otherworld != null && god.equals(l.otherworld.favouredWitness);
    }

    /** Whether the player is Godsblood. */
    public static boolean godsblood(ServerPlayer player) {
        return Ladder.godsblood(player);
    }

    /** Whether the player has Risen. */
    public static boolean risen(ServerPlayer player) {
        return Risen.risen(player);
    }

    /** The named founding figure of a lineage ("" when it has none). */
    public static String founder(String lineage) {
        Data.Lineage l = Data.lineages.get(lineage);
        // An unknown lineage id and a lineage without an otherworld block both give "".
        return l == null || l.otherworld == null ? "" : l.otherworld.founder;
    }
}

/*
 * Keeps each seal's health and the houses that found it in EardData, with Land.seals as the set of
 * known ids. move clamps changes to 0..100 and never lowers the "unfinished_hour" seal. A rise to
 * exactly 100 from below adds 5 to the mending score. found builds the comma-separated finder list
 * that the map export writes out.
 */
package xyz.fennerix.eard;

import net.minecraft.server.MinecraftServer;

/** The sealed places: named seals with an integer health from 0 to 100, stored server-side. */
public final class Seals {
    private Seals() {}

    /** Move a seal's health by delta (negative = decay), clamped to 0..100; the "unfinished_hour"
     *  seal never loses health. Persisted and logged but not announced to players. Returns the new
     *  health, or -1 when seals are off or the id is unknown. */
    public static int move(MinecraftServer server, String id, int delta, String why) {
        // Unlike health, move answers -1 whenever the seals option is off.
        if (!EardConfig.SEALS.get() || !Land.seals.containsKey(id)) return -1;
        if (id.equals("unfinished_hour") && delta < 0) {
            return EardData.get(server).sealHealth(id); // this seal cannot be worn down
        }
        var data = EardData.get(server);
        int before = data.sealHealth(id);
        // Before 95 with delta +10 gives 100; before 3 with delta -10 gives 0.
        int after = Math.max(0, Math.min(100, before + delta));
        if (after == before) return after; // nothing to record; don't touch the disk
        data.seals.put(id, after);
        data.m_77762_();
        AurenEard.LOG.info("Auren Eard: seal {} {} -> {} ({})", id, before, after, why);
        // A seal restored to full health raises the mending score.
        if (delta > 0 && after == 100 && before < 100) {
            data.mendingScore += 5;
            AurenEard.LOG.info("Auren Eard: seal {} is whole again; the mending score is {}", id, data.mendingScore);
        }
        return after;
    }

    /** Current health of a seal (-1 when the id is unknown). */
    public static int health(MinecraftServer server, String id) {
        // This answers even when the seals option is off.
        return Land.seals.containsKey(id) ? EardData.get(server).sealHealth(id) : -1;
    }

    /** Record that a seal was found by a house. Only known seal ids with a real house id are
     *  accepted; re-reports are idempotent. */
    public static void found(MinecraftServer server, String id, String houseId) {
        if (!Land.seals.containsKey(id) || houseId == null || houseId.isEmpty()) return;
        var data = EardData.get(server);
        String had = data.sealFound.getOrDefault(id, "");
        // Splitting an empty list yields one empty entry, which never equals a non-empty house id,
        // so the first finder is always added.
        for (String h : had.split(",")) if (h.equals(houseId)) return; // already recorded
        data.sealFound.put(id, had.isEmpty() ? houseId : had + "," + houseId);
        data.m_77762_();
    }

    /** How many seals are fully broken (health 0). */
    public static int broken(MinecraftServer server) {
        int n = 0;
        // Counts known ids whose health is at or below 0; EardData.get is called once for each id.
        for (String id : Land.seals.keySet()) if (EardData.get(server).sealHealth(id) <= 0) n++;
        return n;
    }
}

/*
 * Keeps blood-oaths as tags in the world's blot data. swear appends one, and sworn scans them all
 * for a live match. Lapsed oaths are skipped when read, not deleted.
 */
package xyz.fennerix.blot;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.otherworld.OwHooks;

/**
 * Blood-oaths between two characters that hold until a given game time.
 * Stored in the world's blot data under "oaths".
 */
public final class Oaths {
    private Oaths() {}

    /** Swear between two characters until the given game time, and chronicle it. */
    static void swear(ServerPlayer first, ServerPlayer second, String kind, long until) {
        String a = AurenApi.characterId(first);
        String b = AurenApi.characterId(second);
        // If either player has no character id, nothing is stored and nothing is chronicled.
        if (a == null || b == null) return;
        CompoundTag t = new CompoundTag();
        t.m_128359_("a", a); t.m_128359_("b", b);
        // An empty kind is stored as "brotherhood".
        t.m_128359_("kind", kind.isEmpty() ? "brotherhood" : kind);
        t.m_128356_("until", until);
        BlotData.get(first.f_8924_).list("oaths").add(t);
        // The data is marked dirty so the appended oath is saved.
        BlotData.get(first.f_8924_).m_77762_();
        OwHooks.chronicle(first.f_8924_, "oath", a, "A blood-oath was sworn.");
    }

    /** Whether an unexpired oath binds the player's character and the other character, either way round. */
    public static boolean sworn(ServerPlayer first, String otherCharacter) {
        String a = AurenApi.characterId(first);
        long now = first.m_9236_().m_46467_();
        for (Tag o : BlotData.get(first.f_8924_).list("oaths")) {
            CompoundTag t = (CompoundTag) o;
            // Lapsed only once until is below now, so an oath still holds at exactly its until
            // tick.
            if (t.m_128454_("until") < now) continue; // lapsed
            // If the player has no character id, a is null; equals(null) is always false, so the
            // result is false.
            if ((t.m_128461_("a").equals(a) && t.m_128461_("b").equals(otherCharacter))
                    || (t.m_128461_("b").equals(a) && t.m_128461_("a").equals(otherCharacter)))
                return true;
        }
        return false;
    }
}

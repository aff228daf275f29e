/*
 * Keeps clootie wells in the 'wells' section of OwData, each entry keyed by dimension and packed
 * position and storing both again. add and remove edit that section, and near scans it for a well
 * in the caller's dimension within a radius. cloutie uses near to credit the found well with a
 * tie, in total and per character, then plays the well's sound, and clouties reads the
 * per-character count back. Every write marks OwData dirty.
 */
package xyz.fennerix.auren.otherworld;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;

import xyz.fennerix.auren.api.AurenApi;

/**
 * Clootie wells: marked places where clouties tied nearby are counted, per well and per character.
 */
public final class Wells {
    private Wells() {}

    /**
     * Dimension id and packed position joined by a bar, so the same block in two dimensions gives
     * two different keys.
     */
    static String key(ServerLevel level, BlockPos pos) {
        return level.m_46472_().m_135782_() + "|" + pos.m_121878_();
    }

    /** Marks a clootie well and notes it in the audit log. */
    public static void add(ServerLevel level, BlockPos pos) {
        CompoundTag w = new CompoundTag();
        w.m_128356_("pos", pos.m_121878_());
        w.m_128359_("dim", level.m_46472_().m_135782_().toString());
        // A well already at this place is overwritten with a fresh entry, which resets its counts.
        OwData.get(level.m_7654_()).section("wells").m_128365_(key(level, pos), w);
        OwData.get(level.m_7654_()).m_77762_();
        AurenAudit.line(level.m_7654_(), "well made at " + pos.m_123344_());
    }

    public static void remove(ServerLevel level, BlockPos pos) {
        // The data is marked dirty only when something was removed, so removing a well that isn't
        // there causes no save.
        if (OwData.get(level.m_7654_()).section("wells").m_128441_(key(level, pos))) {
            OwData.get(level.m_7654_()).section("wells").m_128473_(key(level, pos));
            OwData.get(level.m_7654_()).m_77762_();
        }
    }

    /** The first marked well in this dimension within radius of a point, or null. */
    public static BlockPos near(ServerLevel level, BlockPos at, int radius) {
        for (String k : OwData.get(level.m_7654_()).section("wells").m_128431_()) {
            CompoundTag w = OwData.get(level.m_7654_()).section("wells").m_128469_(k);
            // Wells in other dimensions are skipped by comparing the stored dimension string.
            if (!w.m_128461_("dim").equals(level.m_46472_().m_135782_().toString())) continue;
            BlockPos pos = BlockPos.m_122022_(w.m_128454_("pos"));
            // The first match in the section's key order wins, not the nearest.
            if (pos.m_123314_(at, radius)) return pos;
        }
        return null;
    }

    /**
     * A cloutie tied near a well: counted on the well, and per character when the player has one,
     * and the well answers with the drop sound.
     */
    public static void cloutie(ServerPlayer p, BlockPos at) {
        if (!Ow.on("lines.wells")) return;
        // Searches six blocks around the tie point.
        BlockPos well = near(p.m_284548_(), at, 6);
        if (well == null) return;
        // The well was just found, so this is its stored compound and the edits below land in the
        // data directly.
        CompoundTag w = OwData.get(p.f_8924_).section("wells").m_128469_(key(p.m_284548_(), well));
        // A missing count reads as zero, so the first tie stores 1.
        w.m_128405_("clouties", w.m_128451_("clouties") + 1);
        String who = AurenApi.characterId(p);
        if (who != null) {
            CompoundTag by = w.m_128469_("by");
            by.m_128405_(who, by.m_128451_(who) + 1);
            // Put back so that a per-character compound created on the first tie is attached to
            // the well.
            w.m_128365_("by", by);
        }
        OwData.get(p.f_8924_).m_77762_();
        // The sound plays at the well's position, not where the cloutie was tied.
        p.m_284548_().m_5594_(null, well, OwSounds.get("well.drop"), SoundSource.BLOCKS, 0.6f, 1.2f);
    }

    /** How many clouties this character has tied at this well. */
    public static int clouties(ServerLevel level, BlockPos well, String character) {
        // An unknown well or character reads as zero through empty defaults.
        return OwData.get(level.m_7654_()).section("wells").m_128469_(key(level, well))
                .m_128469_("by").m_128451_(character);
    }
}

/*
 * Holds all of the mod's persistent state in one compound, kept as a SavedData in the overworld's
 * data storage under the name auren_otherworld. get loads or creates the instance, reading back
 * the 'ow' sub-compound that the save override writes. section, tide and character hand out nested
 * compounds, creating them on first access, so callers edit the live tree and must mark the data
 * dirty themselves. secret and stand mark it dirty on their own, and force also saves the storage
 * at once.
 */
package xyz.fennerix.auren.otherworld;

import java.security.SecureRandom;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The mod's single SavedData store: one compound holding a section per feature, so everything
 * lives in {@code data/auren_otherworld.dat}.
 */
public final class OwData extends SavedData {
    public static final String NAME = "auren_otherworld";

    /**
     * Public and mutable: other classes write into it directly (the roll counter is one), so a
     * change made through it is lost on save unless the data is also marked dirty.
     */
    public CompoundTag root = new CompoundTag();

    public static OwData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                t -> {
                    OwData d = new OwData();
                    // A copy of the stored compound becomes the root, so the loaded tag and the
                    // live state never share a reference.
                    d.root = t.m_128469_("ow").m_6426_();
                    return d;
                },
                OwData::new, NAME);
    }

    public CompoundTag section(String name) {
        // 10 is the compound tag type
        if (!root.m_128425_(name, 10)) root.m_128365_(name, new CompoundTag());
        return root.m_128469_(name);
    }

    /** The world's own secret: minted once, the seed of every roll. */
    public long secret() {
        // Minted lazily and marked dirty at once, so the same long survives restarts and every
        // later call returns the stored value.
        if (!root.m_128441_("secret")) {
            root.m_128356_("secret", new SecureRandom().nextLong());
            m_77762_();
        }
        return root.m_128454_("secret");
    }

    /** Whether a character has already stood in a line. */
    public boolean stood(String character, String line) {
        // Read-only: a character or line never stood in yields a false default, and nothing is
        // written into the store.
        return section("stood").m_128469_(character).m_128471_(line);
    }

    public void stand(String character, String line) {
        CompoundTag s = section("stood");
        CompoundTag c = s.m_128469_(character);
        // Returning early on a repeat keeps a duplicate stand from marking the data dirty again.
        if (c.m_128471_(line)) return;
        c.m_128379_(line, true);
        // Put back explicitly because the character compound may be a fresh default that is not
        // yet attached to the section.
        s.m_128365_(character, c);
        m_77762_();
    }

    /** Tide state per line. */
    public CompoundTag tide(String line) {
        CompoundTag t = section("tides");
        if (!t.m_128441_(line)) t.m_128365_(line, new CompoundTag());
        return t.m_128469_(line);
    }

    /** Per-character state. */
    public CompoundTag character(String id) {
        CompoundTag t = section("characters");
        if (!t.m_128441_(id)) t.m_128365_(id, new CompoundTag());
        return t.m_128469_(id);
    }

    /** Persist now, not at the next autosave. */
    public void force(MinecraftServer server) {
        m_77762_();
        server.m_129783_().m_8895_().m_78151_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Writes a copy under 'ow', the same key get reads, so later edits to root cannot alter a
        // tag that is being written out.
        tag.m_128365_("ow", root.m_6426_());
        return tag;
    }
}

/*
 * Holds all show state as one root compound saved with the overworld. It is loaded once through
 * the overworld's data storage and handed out as live sub-tags, one per subsystem.
 */
package xyz.fennerix.auren.show;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The show's persisted state, stored on the overworld. Each subsystem owns a named section of
 * {@link #root} and reads/writes only its own, through {@link #section(String)} / {@link #list(String)}.
 * A mutation that must survive a crash calls {@link #force(MinecraftServer)} to commit immediately,
 * not merely {@code setDirty()}.
 */
public final class ShowData extends SavedData {

    public static final String NAME = "auren_show";

    public CompoundTag root = new CompoundTag();

    public static ShowData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(tag -> {
            ShowData d = new ShowData();
            // Loads a copy of the stored show compound. A save without that key starts from an
            // empty root.
            d.root = tag.m_128469_("show").m_6426_();
            return d;
        }, ShowData::new, NAME);
    }

    /** The subsystem's own compound section (created on demand). */
    public CompoundTag section(String name) {
        // Replaces any existing value of that name that is not a compound, so each section name
        // must keep a single type.
        if (!root.m_128425_(name, 10)) root.m_128365_(name, new CompoundTag());
        return root.m_128469_(name);
    }

    /** A named list of compounds (created on demand). */
    public ListTag list(String name) {
        if (!root.m_128425_(name, 9)) root.m_128365_(name, new ListTag());
        return root.m_128437_(name, 10);
    }

    /**
     * Commit immediately: mark dirty and write through the storage layer, so the mutation is on disk
     * before the call returns.
     */
    public void force(MinecraftServer server) {
        m_77762_();
        // Asks the overworld storage to write out now. The data is marked dirty first so that it
        // is included.
        server.m_129783_().m_8895_().m_78151_();
    }

    @Override public CompoundTag m_7176_(CompoundTag tag) { tag.m_128365_("show", root.m_6426_()); return tag; }
}

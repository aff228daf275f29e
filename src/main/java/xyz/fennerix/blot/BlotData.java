/*
 * Keeps otherworld state in one CompoundTag, loaded from and saved under the key "blot" of the
 * saved-data entry auren_blot_otherworld. get fetches or creates that entry; list and section
 * create missing parts on demand.
 */
package xyz.fennerix.blot;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Otherworld persistent state as one shared NBT root; callers take
 *  named lists and sections of it. */
public final class BlotData extends SavedData {
    public CompoundTag root = new CompoundTag();

    public static BlotData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(t -> {
            BlotData d = new BlotData();
            // Loading copies the stored compound with m_6426_, so root shares no nodes with the
            // tag passed in.
            d.root = t.m_128469_("blot").m_6426_();
            return d;
        }, BlotData::new, "auren_blot_otherworld");
    }

    // Tag ids: 9 is a list tag, 10 a compound tag.
    public ListTag list(String name) {
        // A missing entry, or one of another type, is replaced with an empty list.
        if (!root.m_128425_(name, 9)) {
            root.m_128365_(name, new ListTag());
        }
        return root.m_128437_(name, 10);
    }

    public CompoundTag section(String name) {
        if (!root.m_128425_(name, 10)) {
            root.m_128365_(name, new CompoundTag());
        }
        return root.m_128469_(name);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("blot", root.m_6426_());
        return tag;
    }
}

/*
 * Keeps all realm state in one saved-data object named auren_elfhame, stored under an elf
 * compound. Both loading and saving copy root, and per-character compounds hang under characters,
 * keyed by id.
 */
package xyz.fennerix.elfhame;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Elfhame state, per world, under one NBT root. */
public final class ElfData extends SavedData {
    public CompoundTag root = new CompoundTag();

    public static ElfData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(t -> {
                    ElfData d = new ElfData();
                    d.root = t.m_128469_("elf").m_6426_();
                    return d;
                }, ElfData::new, "auren_elfhame");
    }

    /**
     * Adds an empty compound on first use and writes characters back, so the returned tag is the
     * stored one and callers edit it in place.
     */
    public CompoundTag character(String id) {
        CompoundTag c = root.m_128469_("characters");
        if (!c.m_128441_(id)) c.m_128365_(id, new CompoundTag());
        root.m_128365_("characters", c);
        return c.m_128469_(id);
    }

    public void force(MinecraftServer server) {
        m_77762_();
        server.m_129783_().m_8895_().m_78151_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("elf", root.m_6426_());
        return tag;
    }
}

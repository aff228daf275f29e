/*
 * get obtains the stored instance by NAME, load rebuilds the three collections from a tag, and the
 * save override writes them back under the same keys "taught", "speaking" and "hearAll", so a
 * format change on one side must be matched on the other. Tongues reads taught to add taught
 * tongues to a character's list and speaking to pick the tongue they use.
 */
package xyz.fennerix.spraec;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved across restarts: which tongues each character has been taught,
 * the tongue each chose to speak, and the players who hear every tongue.
 */
public final class SpraecData extends SavedData {

    /**
     * The storage name passed to get; data saved under a different name is not read back.
     */
    public static final String NAME = "auren_spraec";

    /** character id -> tongue ids, in the order they were taught. */
    public final Map<String, Set<String>> taught = new HashMap<>();
    /** character id -> the tongue they chose to speak. */
    public final Map<String, String> speaking = new HashMap<>();
    /** Players who hear every tongue. */
    public final Set<UUID> hearAll = new HashSet<>();

    /**
     * Hands load, for an existing tag, and the no-argument constructor, for a fresh start, to the
     * server's data storage under NAME.
     */
    public static SpraecData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(SpraecData::load, SpraecData::new, NAME);
    }

    /** The tongues a character has been taught (not by birth or house). */
    public Set<String> taught(String character) {
        // Unknown characters get Set.of(), which is immutable, so code that teaches a tongue must
        // put its own set into taught rather than add to this result.
        return taught.getOrDefault(character, Set.of());
    }

    static SpraecData load(CompoundTag tag) {
        SpraecData data = new SpraecData();
        CompoundTag taughtTag = tag.m_128469_("taught");
        for (String who : taughtTag.m_128431_()) {
            // A LinkedHashSet keeps the saved list order, which is the teaching order that
            // known(player) lists taught tongues in.
            Set<String> mine = new LinkedHashSet<>();
            // 8: lists of string tags
            for (Tag s : taughtTag.m_128437_(who, 8)) {
                mine.add(s.m_7916_());
            }
            data.taught.put(who, mine);
        }
        CompoundTag speakingTag = tag.m_128469_("speaking");
        for (String who : speakingTag.m_128431_()) {
            data.speaking.put(who, speakingTag.m_128461_(who));
        }
        // hearAll is a list of UUID strings in the form the save override writes with toString.
        for (Tag u : tag.m_128437_("hearAll", 8)) {
            try {
                data.hearAll.add(UUID.fromString(u.m_7916_()));
            } catch (IllegalArgumentException ignored) {
                // Entries that are not UUIDs are skipped.
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag taughtTag = new CompoundTag();
        taught.forEach((who, mine) -> {
            ListTag list = new ListTag();
            mine.forEach(x -> list.add(StringTag.m_129297_(x)));
            taughtTag.m_128365_(who, list);
        });
        tag.m_128365_("taught", taughtTag);

        CompoundTag speakingTag = new CompoundTag();
        speaking.forEach(speakingTag::m_128359_);
        tag.m_128365_("speaking", speakingTag);

        ListTag heard = new ListTag();
        hearAll.forEach(u -> heard.add(StringTag.m_129297_(u.toString())));
        tag.m_128365_("hearAll", heard);
        return tag;
    }
}

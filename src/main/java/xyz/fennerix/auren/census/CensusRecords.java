/*
 * Keeps one Entry of census progress per character id as world saved data. get loads or creates
 * the data under NAME, find reads an entry without creating one, and edit creates an entry on
 * demand and marks the data dirty. m_7176_ writes each entry as a nested tag under characters,
 * keyed by character id, and load reads the same layout back, leaving nullable fields null when
 * they were not written. m_77757_ writes the whole tag through AtomicFiles only while the data is
 * dirty.
 */
package xyz.fennerix.auren.census;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.util.AtomicFiles;

/**
 * Per-character census records, saved with the world.
 */
public final class CensusRecords extends SavedData {

    public static final String NAME = "auren_census";

    public static final class Entry {
        @Nullable
        public String folkName;

        @Nullable
        public String folkGloss;

        /** The recorded look; null until set. */
        @Nullable
        public Look look;

        /** Whether the undyed cloak has been given. */
        public boolean cloakGiven;

        public boolean weaveGiven;

        /** Line ids already learned. */
        public final Set<String> learned = new LinkedHashSet<>();

        public long lastWrote;

        /** Whether the {@code auren_crown} codex entry has been handed out. */
        public boolean codexCrown;
        /** Whether the {@code auren_folc} codex entry has been handed out. */
        public boolean codexFolc;
        public boolean defiant;
    }

    private final Map<String, Entry> entries = new HashMap<>();

    public static CensusRecords get(MinecraftServer server) {
        // Passes load and the constructor together with NAME, so stored data is read through load
        // and a fresh empty instance is used when there is none.
        return server.m_129783_().m_8895_()
                .m_164861_(CensusRecords::load, CensusRecords::new, NAME);
    }

    private static CensusRecords load(CompoundTag tag) {
        var records = new CensusRecords();
        var all = tag.m_128469_("characters");
        for (var id : all.m_128431_()) {
            var t = all.m_128469_(id);
            var e = new Entry();
            // Each optional field is read only when m_128425_ accepts its key; otherwise it stays
            // null. This matches the null checks in m_7176_ that skip writing them.
            if (t.m_128425_("folkName", 8)) e.folkName = t.m_128461_("folkName");
            if (t.m_128425_("folkGloss", 8)) e.folkGloss = t.m_128461_("folkGloss");
            if (t.m_128425_("look", 10)) e.look = Look.fromTag(t.m_128469_("look"));
            e.cloakGiven = t.m_128471_("cloakGiven");
            e.weaveGiven = t.m_128471_("weaveGiven");
            // learned is rebuilt in the saved list order, and the set drops any repeated id.
            for (var l : t.m_128437_("learned", 8)) e.learned.add(l.m_7916_());
            e.lastWrote = t.m_128454_("lastWrote");
            e.codexCrown = t.m_128471_("codexCrown");
            e.codexFolc = t.m_128471_("codexFolc");
            e.defiant = t.m_128471_("defiant");
            records.entries.put(id, e);
        }
        return records;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        var all = new CompoundTag();
        entries.forEach((id, e) -> {
            var t = new CompoundTag();
            // Null fields are left out instead of written, which is how load tells them apart from
            // ones that were set.
            if (e.folkName != null) t.m_128359_("folkName", e.folkName);
            if (e.folkGloss != null) t.m_128359_("folkGloss", e.folkGloss);
            if (e.look != null) t.m_128365_("look", e.look.toTag());
            t.m_128379_("cloakGiven", e.cloakGiven);
            t.m_128379_("weaveGiven", e.weaveGiven);
            var learned = new ListTag();
            // Ids are written in the set's insertion order, which load restores.
            for (var l : e.learned) learned.add(StringTag.m_129297_(l));
            t.m_128365_("learned", learned);
            t.m_128356_("lastWrote", e.lastWrote);
            t.m_128379_("codexCrown", e.codexCrown);
            t.m_128379_("codexFolc", e.codexFolc);
            t.m_128379_("defiant", e.defiant);
            all.m_128365_(id, t);
        });
        tag.m_128365_("characters", all);
        return tag;
    }

    /**
     * Writes the records to the given file atomically, only when dirty. A failed write leaves the data dirty, so a
     * later save retries it.
     */
    public void m_77757_(File target) {
        if (!m_77764_()) return;
        try {
            var root = new CompoundTag();
            // The record tag is nested under data in a fresh root tag before it is written.
            root.m_128365_("data", m_7176_(new CompoundTag()));
            NbtUtils.m_264171_(root);
            AtomicFiles.write(target.toPath(), out -> NbtIo.m_128947_(root, out));
            m_77760_(false);
        } catch (IOException e) {
            AurenMod.LOG.error("Auren: could not save the census records to {}; they stay dirty and will be retried",
                    target, e);
        }
    }

    /** The standing record, if one exists - read-only, so looking does not create a record. */
    public Optional<Entry> find(String characterId) {
        // Changing an Entry returned here does not mark the data dirty, so such a change is saved
        // only if something else marks it.
        return Optional.ofNullable(entries.get(characterId));
    }

    /** The record to write into; marks the data dirty so it is saved. */
    public Entry edit(String characterId) {
        // Dirty is marked before the lookup, even when the entry already exists, so any change the
        // caller then makes to the returned Entry is included in the next save.
        m_77762_();
        // A new Entry starts with every flag false, a null name, gloss and look, an empty learned
        // set and lastWrote 0.
        return entries.computeIfAbsent(characterId, k -> new Entry());
    }
}

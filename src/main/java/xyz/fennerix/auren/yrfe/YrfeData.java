/*
 * Keeps succession state as SavedData in the server's world data storage: waiting heirloom bundles
 * by heir id, an append-only ledger, and grave tags by block position. get loads or creates the
 * one shared instance. Saving flattens the three collections into a single tag, with positions as
 * packed long keys. saveNow forces an immediate write and reports success through the dirty flag.
 */
package xyz.fennerix.auren.yrfe;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.util.AtomicFiles;

/**
 * The saved record of successions.
 *
 * <p>Three things:
 * <ol>
 *   <li>{@link #waiting} - heirlooms that have been handed down but have not arrived yet,
 *       kept until the heir becomes active. Keyed by the heir's character id.</li>
 *   <li>{@link #successions} - the ledger; entries are only ever added.</li>
 *   <li>{@link #graves} - grave markers by position.</li>
 * </ol>
 */
public final class YrfeData extends SavedData
{
    /**
     * Also the file stem: saveNow writes data/auren_yrfe.dat.
     */
    public static final String NAME = "auren_yrfe";

    /** Keyed by the heir's character id. */
    public final Map<String, CompoundTag> waiting = new HashMap<>();
    /**
     * Ledger entries as Yrfe.done writes them, in the order they were added.
     */
    public final List<CompoundTag> successions = new ArrayList<>();
    public final Map<BlockPos, CompoundTag> graves = new HashMap<>();

    public static YrfeData get(MinecraftServer server)
    {
        // Returns the stored instance for NAME, created through load or the empty constructor, so
        // every caller works on the same object.
        return server.m_129783_().m_8895_().m_164861_(YrfeData::load, YrfeData::new, NAME);
    }

    private static YrfeData load(CompoundTag tag)
    {
        YrfeData d = new YrfeData();
        CompoundTag w = tag.m_128469_("waiting");
        // Each key of the waiting compound is a heir's character id.
        for (String k : w.m_128431_()) d.waiting.put(k, w.m_128469_(k));
        for (Tag t : tag.m_128437_("successions", 10)) d.successions.add((CompoundTag)t);
        CompoundTag g = tag.m_128469_("graves");
        // Grave keys are decimal strings of packed positions; a key that is not a number makes
        // Long.parseLong throw during load.
        for (String k : g.m_128431_()) d.graves.put(BlockPos.m_122022_(Long.parseLong(k)), g.m_128469_(k));
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag)
    {
        CompoundTag w = new CompoundTag();
        waiting.forEach(w::m_128365_);
        tag.m_128365_("waiting", w);

        ListTag l = new ListTag();
        l.addAll(successions);
        tag.m_128365_("successions", l);

        CompoundTag g = new CompoundTag();
        // Each position becomes a packed long key, which load parses back.
        graves.forEach((pos, c) -> g.m_128365_(Long.toString(pos.m_121878_()), c));
        tag.m_128365_("graves", g);
        return tag;
    }

    /** Writes the record to disk at once; true when it was written. */
    public boolean saveNow(MinecraftServer server)
    {
        // The path is built directly, so this write does not wait for a world save.
        var file = server.m_129843_(LevelResource.f_78182_).normalize().resolve("data").resolve(NAME + ".dat").toFile();
        // Marked dirty first so that the write below is never skipped.
        m_77762_();
        m_77757_(file);
        // The write clears the dirty flag only on success, so a record that is still dirty means
        // the write failed.
        return !m_77764_();
    }

    @Override
    public void m_77757_(File file)
    {
        if (!m_77764_()) return;
        try
        {
            CompoundTag root = new CompoundTag();
            root.m_128365_("data", m_7176_(new CompoundTag()));
            NbtUtils.m_264171_(root);
            AtomicFiles.write(file.toPath(), out -> NbtIo.m_128947_(root, out));
            // Cleared only after the write returns. An IOException leaves the flag set, so saveNow
            // returns false and a later save tries again.
            m_77760_(false);
        }
        catch (IOException e)
        {
            AurenMod.LOG.error("Auren: could not save the inheritance record to {}; it stays dirty and will be retried", file, e);
        }
    }
}

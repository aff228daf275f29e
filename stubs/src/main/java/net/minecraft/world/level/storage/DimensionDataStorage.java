/* Stand-in for Minecraft's DimensionDataStorage (1.20.1, SRG names): a level's saved data, each kept in <name>.dat in its data folder. */
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final File dataFolder;

    public DimensionDataStorage(File dataFolder) { this.dataFolder = dataFolder; }

    /** set */
    public void m_164855_(String name, SavedData data) { cache.put(name, data); }

    /** get: from the cache or the file; null when neither has it. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            File file = new File(dataFolder, name + ".dat");
            if (!file.exists()) return null;
            try {
                data = load.apply(NbtIo.m_128937_(file).m_128469_("data"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            cache.put(name, data);
        }
        return (T) data;
    }

    /** computeIfAbsent */
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        T data = m_164858_(load, name);
        if (data == null) {
            data = create.get();
            m_164855_(name, data);
        }
        return data;
    }

    /** save: every dirty entry to its file. */
    public void m_78151_() {
        dataFolder.mkdirs();
        cache.forEach((name, data) -> { if (data.m_77764_()) data.m_77757_(new File(dataFolder, name + ".dat")); });
    }
}

/* Stand-in for Minecraft's SavedData (1.20.1, SRG names): data a mod keeps with the world, written when dirty. */
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    private boolean dirty;

    /** save: the data into the tag. */
    public abstract CompoundTag m_7176_(CompoundTag tag);

    /** save(file): {data: ..., DataVersion: 3465} */
    public void m_77757_(File file) {
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        root.m_128365_("DataVersion", IntTag.m_128679_(3465));
        try (FileOutputStream out = new FileOutputStream(file)) {
            NbtIo.m_128947_(root, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        dirty = false;
    }

    /** setDirty(value) */
    public void m_77760_(boolean value) { dirty = value; }

    /** setDirty */
    public void m_77762_() { dirty = true; }

    /** isDirty */
    public boolean m_77764_() { return dirty; }
}

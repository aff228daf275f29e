/* Stand-in for Create's DimensionPalette: numbers the dimensions a saved train refers to and writes that table into a tag. */
package com.simibubi.create.content.trains.graph;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class DimensionPalette {
    private final List<ResourceKey<Level>> gatheredDims = new ArrayList<>();

    /** The number under which a dimension is saved, adding it on first use. */
    public int encode(ResourceKey<Level> dimension) {
        int i = gatheredDims.indexOf(dimension);
        if (i < 0) {
            gatheredDims.add(dimension);
            i = gatheredDims.size() - 1;
        }
        return i;
    }

    public void write(CompoundTag tag) {
        ListTag list = new ListTag();
        for (ResourceKey<Level> dimension : gatheredDims)
            list.add(StringTag.m_129297_(dimension.m_135782_().toString()));
        tag.m_128365_("DimensionPalette", list);
    }
}

/* Stand-in for Create's TrackMaterial: the kind of rail a piece of track is made of, known by its id. */
package com.simibubi.create.content.trains.track;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TrackMaterial {
    public static final Map<ResourceLocation, TrackMaterial> ALL = new LinkedHashMap<>();
    public static final TrackMaterial ANDESITE = new TrackMaterial(new ResourceLocation("create", "andesite"));

    public final ResourceLocation id;

    public TrackMaterial(ResourceLocation id) {
        this.id = id;
        ALL.put(id, this);
    }

    /** The material of that id; an unknown id gives andesite track. */
    public static TrackMaterial deserialize(String serializedName) {
        return ALL.getOrDefault(ResourceLocation.m_135820_(serializedName), ANDESITE);
    }
}

/* Stand-in for Minecraft's PoiTypes (1.20.1, SRG names): the point-of-interest kinds the mods look for, by key and block. */
package net.minecraft.world.entity.ai.village.poi;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

public final class PoiTypes {
    /** Every kind here, by key. */
    public static final Map<ResourceKey<PoiType>, PoiType> ALL = new LinkedHashMap<>();
    private static final ResourceKey<Registry<PoiType>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("point_of_interest_type"));
    /** MEETING: a village bell. */
    public static final ResourceKey<PoiType> f_218061_ = register("meeting", new PoiType(Set.of(Blocks.f_50680_)));

    private PoiTypes() {}

    private static ResourceKey<PoiType> register(String id, PoiType type) {
        ResourceKey<PoiType> key = ResourceKey.m_135785_(REGISTRY, new ResourceLocation(id));
        ALL.put(key, type);
        return key;
    }
}

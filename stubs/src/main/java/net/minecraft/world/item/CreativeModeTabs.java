/* Stand-in for Minecraft's CreativeModeTabs (1.20.1, SRG names): the keys of the vanilla tabs. */
package net.minecraft.world.item;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Only six of Minecraft's tab keys are defined here; others, such as redstone blocks and spawn
 * eggs, have no key.
 */
public final class CreativeModeTabs {
    private static final ResourceKey<net.minecraft.core.Registry<CreativeModeTab>> REGISTRY =
            ResourceKey.m_135788_(new ResourceLocation("creative_mode_tab"));
    /** BUILDING_BLOCKS */
    public static final ResourceKey<CreativeModeTab> f_256788_ = ResourceKey.m_135785_(REGISTRY, new ResourceLocation("building_blocks"));
    /** FUNCTIONAL_BLOCKS */
    public static final ResourceKey<CreativeModeTab> f_256791_ = ResourceKey.m_135785_(REGISTRY, new ResourceLocation("functional_blocks"));
    /** FOOD_AND_DRINKS */
    public static final ResourceKey<CreativeModeTab> f_256839_ = ResourceKey.m_135785_(REGISTRY, new ResourceLocation("food_and_drinks"));
    /** COMBAT */
    public static final ResourceKey<CreativeModeTab> f_256797_ = ResourceKey.m_135785_(REGISTRY, new ResourceLocation("combat"));
    /** TOOLS_AND_UTILITIES */
    public static final ResourceKey<CreativeModeTab> f_256869_ = ResourceKey.m_135785_(REGISTRY, new ResourceLocation("tools_and_utilities"));

    /** INGREDIENTS */
    public static final ResourceKey<CreativeModeTab> f_256968_ = ResourceKey.m_135785_(REGISTRY, new ResourceLocation("ingredients"));

    private CreativeModeTabs() {}
}

/* Stand-in for Minecraft's RenderType (1.20.1, SRG names): a way of drawing. */
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final RenderType LIGHTNING = new RenderType("lightning");
    private final String name;

    private RenderType(String name) { this(name, null); }

    /** lightning */
    public static RenderType m_110502_() { return LIGHTNING; }

    @Override
    public String toString() { return name; }

    private final ResourceLocation texture;

    /**
     * Each factory makes a new instance on every call, while vanilla caches one per texture, so
     * repeated calls there give the same object.
     */
    private RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    /** entitySolid */
    public static RenderType m_110446_(ResourceLocation texture) { return new RenderType("entity_solid", texture); }

    /** entityCutoutNoCull */
    public static RenderType m_110458_(ResourceLocation texture) { return new RenderType("entity_cutout_no_cull", texture); }

    /** entityTranslucent */
    public static RenderType m_110473_(ResourceLocation texture) { return new RenderType("entity_translucent", texture); }

    /** eyes */
    public static RenderType m_110488_(ResourceLocation texture) { return new RenderType("eyes", texture); }

    /** entityTranslucentEmissive */
    public static RenderType m_234338_(ResourceLocation texture) { return new RenderType("entity_translucent_emissive", texture); }

    /** The texture drawn with, or null. */
    public ResourceLocation texture() { return texture; }
}

/*
 * Renders BrandItem items with a GeckoLib model chosen by the item's registry path and tinted with
 * the character colour from Client.data.
 */
package xyz.fennerix.wending.client;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

import xyz.fennerix.wending.BrandItem;

public final class FocusRenderer extends GeoItemRenderer<xyz.fennerix.wending.BrandItem> {
    public FocusRenderer() { super(new GeoModel<>() {
        // Queries are applied only while a client level exists; otherwise they are skipped.
        @Override public void applyMolangQueries(xyz.fennerix.wending.BrandItem item, double time) { if (Minecraft.m_91087_().f_91073_ != null) super.applyMolangQueries(item, time); }
        private String name(xyz.fennerix.wending.BrandItem item) { return ForgeRegistries.ITEMS.getKey(item).m_135815_(); }
        // Only "branding_gauntlet" uses the gauntlet model and every other item uses the rod
        // model. Textures follow each item's own path, and all items share one animation file.
        @Override public ResourceLocation getModelResource(xyz.fennerix.wending.BrandItem item) { return new ResourceLocation("auren_wending", "geo/" + (name(item).equals("branding_gauntlet") ? "gauntlet" : "rod") + ".geo.json"); }
        @Override public ResourceLocation getTextureResource(xyz.fennerix.wending.BrandItem item) { return new ResourceLocation("auren_wending", "textures/item/placeholder_" + name(item) + ".png"); }
        @Override public ResourceLocation getAnimationResource(xyz.fennerix.wending.BrandItem item) { return new ResourceLocation("auren_wending", "animations/focus.animation.json"); }
    }); }
    @Override public Color getRenderColor(xyz.fennerix.wending.BrandItem item, float partial, int light) {
        // Falls back to white when no colour is stored; ofOpaque sets full alpha.
        return Color.ofOpaque(Client.data.m_128441_("colour") ? Client.data.m_128451_("colour") : 0xFFFFFF);
    }
}

/*
 * Registers client rendering for the mod's creatures on the mod event bus, on the client side
 * only. The layer event binds each named model layer to its ModelDefs definition, then hands off
 * to CreaturesClient and BestiaryScreen. The renderer event then gives every entity type a
 * renderer built from those layers. layer and tex turn a short name into the shared layer and
 * texture locations, so a name used in one handler must match the other.
 */
package xyz.fennerix.wiht.client;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import xyz.fennerix.wiht.AurenWiht;
import xyz.fennerix.wiht.folk.BestiaryScreen;
import xyz.fennerix.wiht.folk.gen.CreaturesClient;

/** The real entities need models and renderers. */
@Mod.EventBusSubscriber(modid = "auren_wiht", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ClientSetup {

    private ClientSetup() {
    }

    /**
     * Every layer uses the auren_wiht namespace and the layer name main, so only the path tells
     * layers apart.
     */
    static ModelLayerLocation layer(String name) {
        return new ModelLayerLocation(new ResourceLocation("auren_wiht", name), "main");
    }

    /**
     * For example, tex("hob") yields auren_wiht:textures/entity/hob.png.
     */
    static ResourceLocation tex(String name) {
        return new ResourceLocation("auren_wiht", "textures/entity/" + name + ".png");
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions e) {
        // The seal and selkie layers are both registered because SelkieRenderer bakes both,
        // whereas the hob swaps only its texture, not its layer, for the boggart.
        e.registerLayerDefinition(layer("hob"), ModelDefs::hob);
        e.registerLayerDefinition(layer("wisp"), ModelDefs::wisp);
        e.registerLayerDefinition(layer("black_dog"), ModelDefs::blackDog);
        e.registerLayerDefinition(layer("barghest"), ModelDefs::barghest);
        e.registerLayerDefinition(layer("kelpie"), ModelDefs::kelpie);
        e.registerLayerDefinition(layer("draugr"), ModelDefs::draugr);
        e.registerLayerDefinition(layer("fair_folk"), ModelDefs::fairFolk);
        e.registerLayerDefinition(layer("woodwose"), ModelDefs::woodwose);
        e.registerLayerDefinition(layer("seal"), ModelDefs::seal);
        e.registerLayerDefinition(layer("selkie"), ModelDefs::selkie);
        e.registerLayerDefinition(layer("lindworm"), ModelDefs::lindworm);
        e.registerLayerDefinition(layer("hunt_rider"), ModelDefs::huntRider);
        CreaturesClient.layers(e);
        BestiaryScreen.register();
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        // CreaturesClient registers its renderers before the fixed ones below.
        CreaturesClient.renderers(e);
        // The arguments after the layer are shadow radius, scale, texture function, spectral and
        // glows; every creature here passes scale 1.0, so the scaling branch in WihtRenderer does
        // nothing for them.
        e.registerEntityRenderer(AurenWiht.HOB.get(),
                c -> new WihtRenderer<>(c, layer("hob"), 0.4F, 1.0F, h -> tex(h.boggart() ? "boggart" : "hob"), false, false));
        // The wisp is the only creature that glows, and it casts no shadow.
        e.registerEntityRenderer(AurenWiht.WISP.get(),
                c -> new WihtRenderer<>(c, layer("wisp"), 0.0F, 1.0F, w -> tex("wisp"), false, true));
        e.registerEntityRenderer(AurenWiht.BLACK_DOG.get(),
                c -> new WihtRenderer<>(c, layer("black_dog"), 0.6F, 1.0F, w -> tex("black_dog"), false, false));
        e.registerEntityRenderer(AurenWiht.BARGHEST.get(),
                c -> new WihtRenderer<>(c, layer("barghest"), 0.8F, 1.0F, w -> tex("barghest"), false, false));
        e.registerEntityRenderer(AurenWiht.KELPIE.get(),
                c -> new WihtRenderer<>(c, layer("kelpie"), 0.9F, 1.0F, w -> tex("kelpie"), false, false));
        e.registerEntityRenderer(AurenWiht.DRAUGR.get(),
                c -> new WihtRenderer<>(c, layer("draugr"), 0.5F, 1.0F, w -> tex("draugr"), false, false));
        e.registerEntityRenderer(AurenWiht.FAIR_FOLK.get(),
                c -> new WihtRenderer<>(c, layer("fair_folk"), 0.3F, 1.0F, w -> tex("fair_folk"), false, false));
        e.registerEntityRenderer(AurenWiht.WOODWOSE.get(),
                c -> new WihtRenderer<>(c, layer("woodwose"), 0.9F, 1.0F, w -> tex("woodwose"), false, false));
        // The selkie gets its own renderer because it changes model as well as texture.
        e.registerEntityRenderer(AurenWiht.SELKIE.get(), SelkieRenderer::new);
        e.registerEntityRenderer(AurenWiht.LINDWORM.get(),
                c -> new WihtRenderer<>(c, layer("lindworm"), 2.0F, 1.0F, w -> tex("lindworm"), false, false));
        // The hunt: no shadow, drawn as forms (spectral).
        e.registerEntityRenderer(AurenWiht.HUNT_RIDER.get(),
                c -> new WihtRenderer<>(c, layer("hunt_rider"), 0.0F, 1.0F, w -> tex("hunt_rider"), true, false));
        // The hound reuses the black dog's model layer with its own texture.
        e.registerEntityRenderer(AurenWiht.HUNT_HOUND.get(),
                c -> new WihtRenderer<>(c, layer("black_dog"), 0.0F, 1.0F, w -> tex("hunt_hound"), true, false));
    }
}

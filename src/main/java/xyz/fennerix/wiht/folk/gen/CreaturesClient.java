/*
 * Registers client-side drawing for the 44 generated creatures through two Forge
 * EntityRenderersEvent stages. layers binds each creature's model layer to a ModelDefs factory.
 * renderers binds each entity type to a WihtRenderer built against that same layer and one fixed
 * texture. Both methods build their keys through layer and tex, so every name lands in the
 * auren_wiht namespace with one path scheme. A renderer can only find a layer that was registered
 * under the same name string, so each name appears in both methods, and both lists follow the
 * order of Kinds.IDS. The class keeps no state and cannot be instantiated.
 */
package xyz.fennerix.wiht.folk.gen;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.EntityRenderersEvent;

import xyz.fennerix.wiht.client.ModelDefs;
import xyz.fennerix.wiht.client.WihtRenderer;

/**
 * Client-side model layer and renderer registrations for the generated creatures.
 */
public final class CreaturesClient {
    /**
     * Builds the model layer key for a creature from namespace auren_wiht, path n and layer name
     * "main". A new object is made on every call, so registration and lookup have to match by
     * value. For example, layer("redcap") in layers and layer("redcap") in renderers must give
     * equal keys, and a misspelled name on either side points at a layer nobody registered. n has
     * to be a valid resource path, which the lowercase, underscore names used here are.
     */
    static ModelLayerLocation layer(String n) {
        return new ModelLayerLocation(new ResourceLocation("auren_wiht", n), "main");
    }

    /**
     * Maps a creature name to its texture file in the auren_wiht namespace. For example,
     * tex("cu_sith") gives auren_wiht:textures/entity/cu_sith.png. Nothing here checks that the
     * file exists.
     */
    static net.minecraft.resources.ResourceLocation tex(String n) {
        return new net.minecraft.resources.ResourceLocation("auren_wiht",
                "textures/entity/" + n + ".png");
    }

    /**
     * Registers one layer definition per creature, pairing the key from layer with the matching
     * ModelDefs method reference. The references are passed uncalled, so ModelDefs builds each
     * definition only when the event's owner invokes the supplier. The 44 entries follow Kinds.IDS
     * order. A creature added there also needs an entry here and one in renderers, or its renderer
     * would ask for a layer that was never registered.
     */
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions e) {
        e.registerLayerDefinition(layer("redcap"), ModelDefs::redcap);
        e.registerLayerDefinition(layer("knocker"), ModelDefs::knocker);
        e.registerLayerDefinition(layer("spriggan"), ModelDefs::spriggan);
        e.registerLayerDefinition(layer("puca"), ModelDefs::puca);
        // The string uses underscores where the ModelDefs method uses camel case, as with
        // bean_nighe and beanNighe. The string, not the method name, is what renderers must
        // repeat.
        e.registerLayerDefinition(layer("bean_nighe"), ModelDefs::beanNighe);
        e.registerLayerDefinition(layer("banshee"), ModelDefs::banshee);
        e.registerLayerDefinition(layer("cu_sith"), ModelDefs::cuSith);
        e.registerLayerDefinition(layer("cat_sith"), ModelDefs::catSith);
        e.registerLayerDefinition(layer("wulver"), ModelDefs::wulver);
        e.registerLayerDefinition(layer("nuckelavee"), ModelDefs::nuckelavee);
        e.registerLayerDefinition(layer("each_uisge"), ModelDefs::eachUisge);
        e.registerLayerDefinition(layer("jenny_greenteeth"), ModelDefs::jennyGreenteeth);
        e.registerLayerDefinition(layer("black_annis"), ModelDefs::blackAnnis);
        e.registerLayerDefinition(layer("afanc"), ModelDefs::afanc);
        e.registerLayerDefinition(layer("gwyllgi"), ModelDefs::gwyllgi);
        e.registerLayerDefinition(layer("dullahan"), ModelDefs::dullahan);
        e.registerLayerDefinition(layer("white_hart"), ModelDefs::whiteHart);
        e.registerLayerDefinition(layer("barrow_wight"), ModelDefs::barrowWight);
        e.registerLayerDefinition(layer("wills_mother"), ModelDefs::willsMother);
        e.registerLayerDefinition(layer("loathly_lady"), ModelDefs::loathlyLady);
        e.registerLayerDefinition(layer("leshy"), ModelDefs::leshy);
        e.registerLayerDefinition(layer("rusalka"), ModelDefs::rusalka);
        e.registerLayerDefinition(layer("vodyanoy"), ModelDefs::vodyanoy);
        e.registerLayerDefinition(layer("hut_witch"), ModelDefs::hutWitch);
        e.registerLayerDefinition(layer("erlking"), ModelDefs::erlking);
        e.registerLayerDefinition(layer("kobold"), ModelDefs::kobold);
        e.registerLayerDefinition(layer("house_kobold"), ModelDefs::houseKobold);
        e.registerLayerDefinition(layer("nix"), ModelDefs::nix);
        e.registerLayerDefinition(layer("fossegrim"), ModelDefs::fossegrim);
        e.registerLayerDefinition(layer("mare"), ModelDefs::mare);
        e.registerLayerDefinition(layer("krampus"), ModelDefs::krampus);
        e.registerLayerDefinition(layer("perchta"), ModelDefs::perchta);
        e.registerLayerDefinition(layer("tatzelwurm"), ModelDefs::tatzelwurm);
        e.registerLayerDefinition(layer("ankou"), ModelDefs::ankou);
        e.registerLayerDefinition(layer("korrigan"), ModelDefs::korrigan);
        e.registerLayerDefinition(layer("tarasque"), ModelDefs::tarasque);
        e.registerLayerDefinition(layer("melusine"), ModelDefs::melusine);
        e.registerLayerDefinition(layer("strix"), ModelDefs::strix);
        e.registerLayerDefinition(layer("lemures"), ModelDefs::lemures);
        e.registerLayerDefinition(layer("lamia"), ModelDefs::lamia);
        e.registerLayerDefinition(layer("wyvern"), ModelDefs::wyvern);
        e.registerLayerDefinition(layer("cailleach"), ModelDefs::cailleach);
        e.registerLayerDefinition(layer("herne"), ModelDefs::herne);
        e.registerLayerDefinition(layer("green_knight"), ModelDefs::greenKnight);
    }

    /**
     * Binds each creature's entity type to a renderer factory. Creatures.X.get() runs as soon as
     * this method runs, so the types must already be registered when the event fires. Each lambda
     * c -> new WihtRenderer<>(...) runs later, once per renderer context c, and looks up
     * layer(name) at that point. Every entry passes 0.5f, 1.0f and false in the same positions;
     * only the last boolean changes from creature to creature.
     */
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        // The texture function ignores its entity argument w, so every redcap is drawn with one
        // texture. tex builds a new ResourceLocation each time the function is called.
        e.registerEntityRenderer(Creatures.REDCAP.get(), c -> new WihtRenderer<>(
                c, layer("redcap"), 0.5f, 1.0f, w -> tex("redcap"), false, false));
        e.registerEntityRenderer(Creatures.KNOCKER.get(), c -> new WihtRenderer<>(
                c, layer("knocker"), 0.5f, 1.0f, w -> tex("knocker"), false, false));
        e.registerEntityRenderer(Creatures.SPRIGGAN.get(), c -> new WihtRenderer<>(
                c, layer("spriggan"), 0.5f, 1.0f, w -> tex("spriggan"), false, false));
        e.registerEntityRenderer(Creatures.PUCA.get(), c -> new WihtRenderer<>(
                c, layer("puca"), 0.5f, 1.0f, w -> tex("puca"), false, false));
        // bean_nighe is the first entry whose last argument is true. banshee, rusalka, erlking,
        // mare and lemures also pass true, and every other creature passes false.
        e.registerEntityRenderer(Creatures.BEAN_NIGHE.get(), c -> new WihtRenderer<>(
                c, layer("bean_nighe"), 0.5f, 1.0f, w -> tex("bean_nighe"), false, true));
        e.registerEntityRenderer(Creatures.BANSHEE.get(), c -> new WihtRenderer<>(
                c, layer("banshee"), 0.5f, 1.0f, w -> tex("banshee"), false, true));
        e.registerEntityRenderer(Creatures.CU_SITH.get(), c -> new WihtRenderer<>(
                c, layer("cu_sith"), 0.5f, 1.0f, w -> tex("cu_sith"), false, false));
        e.registerEntityRenderer(Creatures.CAT_SITH.get(), c -> new WihtRenderer<>(
                c, layer("cat_sith"), 0.5f, 1.0f, w -> tex("cat_sith"), false, false));
        e.registerEntityRenderer(Creatures.WULVER.get(), c -> new WihtRenderer<>(
                c, layer("wulver"), 0.5f, 1.0f, w -> tex("wulver"), false, false));
        e.registerEntityRenderer(Creatures.NUCKELAVEE.get(), c -> new WihtRenderer<>(
                c, layer("nuckelavee"), 0.5f, 1.0f, w -> tex("nuckelavee"), false, false));
        e.registerEntityRenderer(Creatures.EACH_UISGE.get(), c -> new WihtRenderer<>(
                c, layer("each_uisge"), 0.5f, 1.0f, w -> tex("each_uisge"), false, false));
        e.registerEntityRenderer(Creatures.JENNY_GREENTEETH.get(), c -> new WihtRenderer<>(
                c, layer("jenny_greenteeth"), 0.5f, 1.0f, w -> tex("jenny_greenteeth"), false, false));
        e.registerEntityRenderer(Creatures.BLACK_ANNIS.get(), c -> new WihtRenderer<>(
                c, layer("black_annis"), 0.5f, 1.0f, w -> tex("black_annis"), false, false));
        e.registerEntityRenderer(Creatures.AFANC.get(), c -> new WihtRenderer<>(
                c, layer("afanc"), 0.5f, 1.0f, w -> tex("afanc"), false, false));
        e.registerEntityRenderer(Creatures.GWYLLGI.get(), c -> new WihtRenderer<>(
                c, layer("gwyllgi"), 0.5f, 1.0f, w -> tex("gwyllgi"), false, false));
        e.registerEntityRenderer(Creatures.DULLAHAN.get(), c -> new WihtRenderer<>(
                c, layer("dullahan"), 0.5f, 1.0f, w -> tex("dullahan"), false, false));
        e.registerEntityRenderer(Creatures.WHITE_HART.get(), c -> new WihtRenderer<>(
                c, layer("white_hart"), 0.5f, 1.0f, w -> tex("white_hart"), false, false));
        e.registerEntityRenderer(Creatures.BARROW_WIGHT.get(), c -> new WihtRenderer<>(
                c, layer("barrow_wight"), 0.5f, 1.0f, w -> tex("barrow_wight"), false, false));
        e.registerEntityRenderer(Creatures.WILLS_MOTHER.get(), c -> new WihtRenderer<>(
                c, layer("wills_mother"), 0.5f, 1.0f, w -> tex("wills_mother"), false, false));
        e.registerEntityRenderer(Creatures.LOATHLY_LADY.get(), c -> new WihtRenderer<>(
                c, layer("loathly_lady"), 0.5f, 1.0f, w -> tex("loathly_lady"), false, false));
        e.registerEntityRenderer(Creatures.LESHY.get(), c -> new WihtRenderer<>(
                c, layer("leshy"), 0.5f, 1.0f, w -> tex("leshy"), false, false));
        e.registerEntityRenderer(Creatures.RUSALKA.get(), c -> new WihtRenderer<>(
                c, layer("rusalka"), 0.5f, 1.0f, w -> tex("rusalka"), false, true));
        e.registerEntityRenderer(Creatures.VODYANOY.get(), c -> new WihtRenderer<>(
                c, layer("vodyanoy"), 0.5f, 1.0f, w -> tex("vodyanoy"), false, false));
        e.registerEntityRenderer(Creatures.HUT_WITCH.get(), c -> new WihtRenderer<>(
                c, layer("hut_witch"), 0.5f, 1.0f, w -> tex("hut_witch"), false, false));
        e.registerEntityRenderer(Creatures.ERLKING.get(), c -> new WihtRenderer<>(
                c, layer("erlking"), 0.5f, 1.0f, w -> tex("erlking"), false, true));
        e.registerEntityRenderer(Creatures.KOBOLD.get(), c -> new WihtRenderer<>(
                c, layer("kobold"), 0.5f, 1.0f, w -> tex("kobold"), false, false));
        e.registerEntityRenderer(Creatures.HOUSE_KOBOLD.get(), c -> new WihtRenderer<>(
                c, layer("house_kobold"), 0.5f, 1.0f, w -> tex("house_kobold"), false, false));
        e.registerEntityRenderer(Creatures.NIX.get(), c -> new WihtRenderer<>(
                c, layer("nix"), 0.5f, 1.0f, w -> tex("nix"), false, false));
        e.registerEntityRenderer(Creatures.FOSSEGRIM.get(), c -> new WihtRenderer<>(
                c, layer("fossegrim"), 0.5f, 1.0f, w -> tex("fossegrim"), false, false));
        e.registerEntityRenderer(Creatures.MARE.get(), c -> new WihtRenderer<>(
                c, layer("mare"), 0.5f, 1.0f, w -> tex("mare"), false, true));
        e.registerEntityRenderer(Creatures.KRAMPUS.get(), c -> new WihtRenderer<>(
                c, layer("krampus"), 0.5f, 1.0f, w -> tex("krampus"), false, false));
        e.registerEntityRenderer(Creatures.PERCHTA.get(), c -> new WihtRenderer<>(
                c, layer("perchta"), 0.5f, 1.0f, w -> tex("perchta"), false, false));
        e.registerEntityRenderer(Creatures.TATZELWURM.get(), c -> new WihtRenderer<>(
                c, layer("tatzelwurm"), 0.5f, 1.0f, w -> tex("tatzelwurm"), false, false));
        e.registerEntityRenderer(Creatures.ANKOU.get(), c -> new WihtRenderer<>(
                c, layer("ankou"), 0.5f, 1.0f, w -> tex("ankou"), false, false));
        e.registerEntityRenderer(Creatures.KORRIGAN.get(), c -> new WihtRenderer<>(
                c, layer("korrigan"), 0.5f, 1.0f, w -> tex("korrigan"), false, false));
        e.registerEntityRenderer(Creatures.TARASQUE.get(), c -> new WihtRenderer<>(
                c, layer("tarasque"), 0.5f, 1.0f, w -> tex("tarasque"), false, false));
        e.registerEntityRenderer(Creatures.MELUSINE.get(), c -> new WihtRenderer<>(
                c, layer("melusine"), 0.5f, 1.0f, w -> tex("melusine"), false, false));
        e.registerEntityRenderer(Creatures.STRIX.get(), c -> new WihtRenderer<>(
                c, layer("strix"), 0.5f, 1.0f, w -> tex("strix"), false, false));
        e.registerEntityRenderer(Creatures.LEMURES.get(), c -> new WihtRenderer<>(
                c, layer("lemures"), 0.5f, 1.0f, w -> tex("lemures"), false, true));
        e.registerEntityRenderer(Creatures.LAMIA.get(), c -> new WihtRenderer<>(
                c, layer("lamia"), 0.5f, 1.0f, w -> tex("lamia"), false, false));
        e.registerEntityRenderer(Creatures.WYVERN.get(), c -> new WihtRenderer<>(
                c, layer("wyvern"), 0.5f, 1.0f, w -> tex("wyvern"), false, false));
        e.registerEntityRenderer(Creatures.CAILLEACH.get(), c -> new WihtRenderer<>(
                c, layer("cailleach"), 0.5f, 1.0f, w -> tex("cailleach"), false, false));
        e.registerEntityRenderer(Creatures.HERNE.get(), c -> new WihtRenderer<>(
                c, layer("herne"), 0.5f, 1.0f, w -> tex("herne"), false, false));
        // green_knight ends the list, as it ends Kinds.IDS. It gets the same renderer arguments as
        // the plain creatures, because its special behaviour lives in the entity class, not here.
        e.registerEntityRenderer(Creatures.GREEN_KNIGHT.get(), c -> new WihtRenderer<>(
                c, layer("green_knight"), 0.5f, 1.0f, w -> tex("green_knight"), false, false));
    }

    /**
     * Private constructor, since the class offers only static methods.
     */
    private CreaturesClient() {}
}

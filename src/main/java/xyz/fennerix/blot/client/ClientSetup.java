/*
 * Hooks Blot's client side into place: init registers the rite effect handler at once and adds a
 * mod-bus listener that, when renderers are registered, binds the shade entity type to a humanoid
 * renderer drawn with the stray skin. init must run before that registration event fires, or the
 * shade gets no renderer.
 */
package xyz.fennerix.blot.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.IEventBus;

import xyz.fennerix.blot.AurenBlot;
import xyz.fennerix.blot.ShadeEntity;

/** Blot's client-only wiring: the rite effects and the shade renderer. */
public final class ClientSetup {

    private ClientSetup() {}

    /** The shade borrows the vanilla stray skin. */
    private static final ResourceLocation TEXTURE =
        new ResourceLocation("minecraft", "textures/entity/skeleton/stray.png");

    /**
     * Call once with the mod event bus. RiteFx is hooked immediately, while the renderer binding
     * waits for the bus event.
     */
    public static void init(IEventBus modBus) {
        RiteFx.init();
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) ->
            e.registerEntityRenderer(AurenBlot.SHADE.get(), ShadeRenderer::new));
    }

    /** The shade renders as the standard humanoid model. */
    private static final class ShadeRenderer extends HumanoidMobRenderer<ShadeEntity, HumanoidModel<ShadeEntity>> {
        ShadeRenderer(EntityRendererProvider.Context ctx) {
            super(ctx, new HumanoidModel<>(ctx.m_174023_(ModelLayers.f_171247_)), 0.4f);
        }

        /**
         * Every shade gets the same texture, whatever the entity's state.
         */
        @Override public ResourceLocation m_5478_(ShadeEntity entity) { return TEXTURE; }
    }
}

/*
 * Draws the cloak a player wears (the Curios "cloak" slot, through Worn) on every player renderer.
 * A cynn cloak whose house cape picture has come from the web app (ClientSkins) is drawn with that
 * picture; any other cloak is drawn in plain wool tinted with its garment colour (Garments.colour),
 * so an undyed cloak shows undyed and a dyed one in its dye. The cloak hangs from the shoulders and
 * lifts behind a walking or crouching player. It uses the "cloak" part of the baked player model.
 */
package xyz.fennerix.auren.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.EntityRenderersEvent;

import xyz.fennerix.auren.wede.Garments;
import xyz.fennerix.auren.wede.WedeRegistry;
import xyz.fennerix.auren.wede.Worn;

/** The worn cloak, drawn on players. */
public final class CloakLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    private static final ResourceLocation WOOL = new ResourceLocation("minecraft", "textures/block/white_wool.png");

    private final ModelPart cloak;

    private CloakLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent, ModelPart cloak) {
        super(parent);
        this.cloak = cloak;
    }

    /** One cloak layer on each player renderer. */
    @SuppressWarnings("unchecked")
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        ModelPart cloak = event.getEntityModels().m_171103_(ModelLayers.f_171162_).m_171324_("cloak");
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                renderer.m_115326_(new CloakLayer((RenderLayerParent) renderer, cloak));
            }
        }
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                        float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                        float headYaw, float headPitch) {
        ItemStack worn = Worn.get(player, Worn.CLOAK);
        if (player.m_20145_() || worn.m_41619_() || !Garments.isCloak(worn)) return;
        ResourceLocation cape = worn.m_150930_(WedeRegistry.CYNN_CLOAK.get()) ? ClientSkins.cape(player.m_20148_()) : null;
        int rgb = cape != null ? 0xFFFFFF : Garments.colour(worn);
        // A walking player's cloak lifts behind them, a crouching one's more.
        float lift = 6.0F + Math.min(limbSwingAmount, 1.0F) * 40.0F + (player.m_6047_() ? 25.0F : 0.0F);
        pose.m_85836_();
        pose.m_85837_(0.0, 0.0, 0.125);
        pose.m_252781_(Axis.f_252529_.m_252977_(lift));
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        cloak.m_104306_(pose, buffers.m_6299_(RenderType.m_110446_(cape != null ? cape : WOOL)), light,
                OverlayTexture.f_118083_, (rgb >> 16 & 255) / 255F, (rgb >> 8 & 255) / 255F, (rgb & 255) / 255F, 1.0F);
        pose.m_85849_();
    }
}

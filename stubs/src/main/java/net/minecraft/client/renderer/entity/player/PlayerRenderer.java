/* Stand-in for Minecraft's PlayerRenderer (1.20.1, SRG names): draws players with the wide or slim player model, between Forge's RenderPlayerEvent.Pre and Post. */
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        // This stub adds no render layers, unlike Minecraft, whose constructor adds the armour,
        // held item, arrow, cape, elytra and other player layers.
        super(context, new PlayerModel<>(context.m_174023_(slim ? ModelLayers.f_171166_ : ModelLayers.f_171162_), slim), 0.5F);
    }

    /** getTextureLocation */
    @Override
    public ResourceLocation m_5478_(AbstractClientPlayer player) { return DefaultPlayerSkin.m_118627_(player.m_20148_()); }

    /** render: Forge's RenderPlayerEvent.Pre (cancelled: not drawn), the player, then RenderPlayerEvent.Post. */
    @Override
    public void m_7392_(AbstractClientPlayer player, float yaw, float partialTick, com.mojang.blaze3d.vertex.PoseStack pose,
                        net.minecraft.client.renderer.MultiBufferSource buffers, int light) {
        var bus = net.minecraftforge.common.MinecraftForge.EVENT_BUS;
        if (bus.post(new net.minecraftforge.client.event.RenderPlayerEvent.Pre(player, this, partialTick, pose, buffers, light))) return;
        // Unlike Minecraft, this stub does not set the model's arm poses and visible parts before
        // drawing.
        super.m_7392_(player, yaw, partialTick, pose, buffers, light);
        bus.post(new net.minecraftforge.client.event.RenderPlayerEvent.Post(player, this, partialTick, pose, buffers, light));
    }
}

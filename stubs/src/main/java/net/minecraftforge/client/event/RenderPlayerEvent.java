/* Stand-in for Forge's RenderPlayerEvent: a player is about to be drawn (Pre) or has been (Post). */
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Cancelable;

public abstract class RenderPlayerEvent extends PlayerEvent {
    private final PlayerRenderer renderer;

    protected RenderPlayerEvent(Player player, PlayerRenderer renderer) {
        super(player);
        this.renderer = renderer;
    }

    public PlayerRenderer getRenderer() { return renderer; }

    @Cancelable
    public static class Pre extends RenderPlayerEvent {
        /**
         * This stub drops the partial tick, pose, buffers and light, which Forge's event keeps and
         * returns from getters.
         */
        public Pre(Player player, PlayerRenderer renderer, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
            super(player, renderer);
        }
    }

    public static class Post extends RenderPlayerEvent {
        public Post(Player player, PlayerRenderer renderer, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
            super(player, renderer);
        }
    }
}

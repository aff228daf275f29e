/*
 * Starts a named keyframe animation on a player in the client level through the player animation
 * library. Names outside a fixed set fall back to "kneel". The animation lives in a layer stored
 * in the player's associated data under one key, so a new performance removes the old layer before
 * adding its own.
 */
package xyz.fennerix.wending.client;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/** Plays a named performance animation on a player, replacing the one playing before. */
public final class PlayerPerformance {
    public static void play(String actorUuid, String requested) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        // UUID.fromString throws on a malformed string; without a level, the call does nothing.
        Player player = level.m_46003_(UUID.fromString(actorUuid));
        if (!(player instanceof AbstractClientPlayer actor)) return;
        // Unlisted names are replaced, e.g. "dance" plays "kneel".
        String name = Set.of("sweep", "kneel", "clap", "kindle", "still",
                "air_ring", "book", "brass", "draw").contains(requested) ? requested : "kneel";
        KeyframeAnimation animation = PlayerAnimationRegistry.getAnimation(new ResourceLocation("auren_wending", name));
        // If the registry has no such animation, the current performance keeps playing.
        if (animation == null) return;
        ResourceLocation key = new ResourceLocation("auren_wending", "performance");
        PlayerAnimationAccess.PlayerAssociatedAnimationData data = PlayerAnimationAccess.getPlayerAssociatedData(actor);
        IAnimation current = data.get(key);
        // The old layer is removed first, so performances never stack.
        if (current != null) {
            PlayerAnimationAccess.getPlayerAnimLayer(actor).removeLayer(current);
        }
        ModifierLayer<IAnimation> layer = new ModifierLayer<>();
        layer.setAnimation(new KeyframeAnimationPlayer(animation));
        data.set(key, layer);
        // The layer is added at priority 42.
        PlayerAnimationAccess.getPlayerAnimLayer(actor).addAnimLayer(42, layer);
    }
}

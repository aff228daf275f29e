/* Stand-in for playerAnimator's PlayerAnimationAccess: each client player's animation stack and its keyed animation data (taken for any Player). */
package dev.kosmx.playerAnim.minecraftApi;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimationAccess {
    private static final Map<Player, PlayerAssociatedAnimationData> DATA = new WeakHashMap<>();
    private static final Map<Player, AnimationStack> STACKS = new WeakHashMap<>();

    private PlayerAnimationAccess() {
    }

    public static synchronized PlayerAssociatedAnimationData getPlayerAssociatedData(Player player) {
        return DATA.computeIfAbsent(player, p -> new PlayerAssociatedAnimationData());
    }

    public static synchronized AnimationStack getPlayerAnimLayer(Player player) {
        return STACKS.computeIfAbsent(player, p -> new AnimationStack());
    }

    /** Animations a mod keeps on a player under its own keys. */
    public static final class PlayerAssociatedAnimationData {
        private final Map<ResourceLocation, IAnimation> animations = new HashMap<>();

        public IAnimation get(ResourceLocation id) {
            return animations.get(id);
        }

        public void set(ResourceLocation id, IAnimation animation) {
            animations.put(id, animation);
        }
    }
}

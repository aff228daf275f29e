/* Stand-in for playerAnimator's PlayerAnimationRegistry: animations read from assets/<namespace>/player_animation/<path>.json on the class path. */
package dev.kosmx.playerAnim.minecraftApi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimationRegistry {
    private static final Map<String, KeyframeAnimation> ANIMATIONS = new HashMap<>();

    private PlayerAnimationRegistry() {
    }

    /** The animation, or null when no such file is shipped. */
    public static synchronized KeyframeAnimation getAnimation(ResourceLocation id) {
        String key = id.toString();
        // Each file is read lazily from the class path on first request, and the result is kept
        // for good, including null for a missing or unparsable file; playerAnimator instead loads
        // its animations on resource reload.
        if (!ANIMATIONS.containsKey(key)) {
            String path = "/assets/" + id.m_135827_() + "/player_animation/" + id.m_135815_() + ".json";
            KeyframeAnimation animation = null;
            try (InputStream in = PlayerAnimationRegistry.class.getResourceAsStream(path)) {
                if (in != null) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    animation = new KeyframeAnimation(key, json);
                }
            } catch (java.io.IOException | RuntimeException e) {
                animation = null;
            }
            ANIMATIONS.put(key, animation);
        }
        return ANIMATIONS.get(key);
    }
}

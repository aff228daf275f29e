/* Stand-in for playerAnimator's KeyframeAnimationPlayer: plays one keyframe animation; active until stopped. */
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

public class KeyframeAnimationPlayer implements IAnimation {
    private boolean active = true;
    private final KeyframeAnimation data;

    public KeyframeAnimationPlayer(KeyframeAnimation animation) {
        this.data = animation;
    }

    public KeyframeAnimation getData() {
        return data;
    }

    @Override
    public boolean isActive() {
        // Only stop() clears this; in playerAnimator a non-looping animation also goes inactive
        // once it has played to its end.
        return active;
    }

    public void stop() {
        active = false;
    }
}

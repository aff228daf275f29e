/* Stand-in for GeckoLib's RawAnimation: an ordered list of animation names, each played once, looped or held. */
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.List;

public final class RawAnimation {
    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public List<Stage> getAnimationStages() {
        return stages;
    }

    public RawAnimation thenLoop(String animationName) {
        stages.add(new Stage(animationName, "loop"));
        return this;
    }

    public RawAnimation thenPlay(String animationName) {
        stages.add(new Stage(animationName, "play"));
        return this;
    }

    public RawAnimation thenPlayAndHold(String animationName) {
        stages.add(new Stage(animationName, "hold"));
        return this;
    }

    /** One animation and how it plays: once, looped or held on its last frame. */
    public record Stage(String animationName, String loopType) {
    }
}

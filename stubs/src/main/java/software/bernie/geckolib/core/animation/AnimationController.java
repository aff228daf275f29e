/* Stand-in for GeckoLib's AnimationController: a named controller, its state handler, triggerable animations and what plays now. */
package software.bernie.geckolib.core.animation;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

/**
 * A successful tryTriggerAnimation makes process return CONTINUE with that animation and skip the
 * state handler, until stop clears it. Otherwise process hands itself to the handler through the
 * state and clears the current animation on STOP.
 */
public class AnimationController<T extends GeoAnimatable> {
    protected final T animatable;
    protected Function<T, Double> animationSpeedModifier = animatable -> 1.0;
    protected RawAnimation currentRawAnimation;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected final int transitionLength;
    protected final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
    protected String triggeredAnimation;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> animationHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = animationHandler;
    }

    public double getAnimationSpeed() {
        return animationSpeedModifier.apply(animatable);
    }

    public RawAnimation getCurrentRawAnimation() {
        return currentRawAnimation;
    }

    public String getName() {
        return name;
    }

    public String getTriggeredAnimation() {
        return triggeredAnimation;
    }

    /** Runs the state handler once, as a render frame would; a triggered animation wins while it plays. */
    public PlayState process(AnimationState<T> state) {
        if (triggeredAnimation != null) {
            currentRawAnimation = triggerableAnimations.get(triggeredAnimation);
            return PlayState.CONTINUE;
        }
        state.controller = this;
        PlayState result = stateHandler.handle(state);
        if (result == PlayState.STOP) currentRawAnimation = null;
        return result;
    }

    public void setAnimation(RawAnimation animation) {
        currentRawAnimation = animation;
    }

    public AnimationController<T> setAnimationSpeedHandler(Function<T, Double> speedModFunction) {
        this.animationSpeedModifier = speedModFunction;
        return this;
    }

    public void stop() {
        triggeredAnimation = null;
        currentRawAnimation = null;
    }

    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        triggerableAnimations.put(name, animation);
        return this;
    }

    public boolean tryTriggerAnimation(String animName) {
        RawAnimation animation = triggerableAnimations.get(animName);
        if (animation == null) return false;
        triggeredAnimation = animName;
        currentRawAnimation = animation;
        return true;
    }

    /** Picks the animation for this frame. */
    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}

/* Stand-in for GeckoLib's AnimatableManager: the named controllers of one animatable instance. */
package software.bernie.geckolib.core.animation;

import java.util.LinkedHashMap;
import java.util.Map;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> controllers = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public AnimatableManager(GeoAnimatable animatable) {
        animatable.registerControllers(new ControllerRegistrar(controllers));
    }

    public Map<String, AnimationController<T>> getAnimationControllers() {
        return controllers;
    }

    /** Starts a triggerable animation on the named controller, or on every controller when null. */
    public void tryTriggerAnimation(String controllerName, String animName) {
        for (AnimationController<T> controller : controllers.values()) {
            if (controllerName == null || controller.getName().equals(controllerName)) controller.tryTriggerAnimation(animName);
        }
    }

    /** Hands controllers to their manager as the animatable registers them. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static final class ControllerRegistrar {
        private final Map controllers;

        ControllerRegistrar(Map controllers) {
            this.controllers = controllers;
        }

        public ControllerRegistrar add(AnimationController<?>... added) {
            for (AnimationController<?> controller : added) controllers.put(controller.getName(), controller);
            return this;
        }
    }
}

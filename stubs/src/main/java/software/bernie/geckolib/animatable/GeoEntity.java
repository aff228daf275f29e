/* Stand-in for GeckoLib's GeoEntity: an animated entity; its animations are keyed by the entity's id. */
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.Entity;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

/**
 * Looks up the animation manager by the entity's numeric id, then triggers or stops the named
 * controllers.
 */
public interface GeoEntity extends GeoAnimatable {
    default void stopTriggeredAnimation(String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(((Entity) this).m_19879_()).getAnimationControllers().values()
                .stream().filter(c -> c.getName().equals(controllerName) && animName.equals(c.getTriggeredAnimation()))
                .forEach(c -> c.stop());
    }

    default void triggerAnim(String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(((Entity) this).m_19879_()).tryTriggerAnimation(controllerName, animName);
    }
}

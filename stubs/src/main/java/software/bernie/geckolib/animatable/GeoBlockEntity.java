/* Stand-in for GeckoLib's GeoBlockEntity: an animated block entity; its animations are keyed by its position. */
package software.bernie.geckolib.animatable;

import net.minecraft.world.level.block.entity.BlockEntity;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

/**
 * Looks up the animation manager by the block's packed position, then triggers or stops the named
 * controllers.
 */
public interface GeoBlockEntity extends GeoAnimatable {
    default void stopTriggeredAnimation(String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(((BlockEntity) this).m_58899_().m_121878_()).getAnimationControllers()
                .values().stream().filter(c -> c.getName().equals(controllerName) && animName.equals(c.getTriggeredAnimation()))
                .forEach(c -> c.stop());
    }

    default void triggerAnim(String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(((BlockEntity) this).m_58899_().m_121878_()).tryTriggerAnimation(controllerName, animName);
    }
}

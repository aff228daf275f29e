/* Stand-in for GeckoLib's GeoItem: an animated item; each stack gets an id in its tag and animations are keyed by it. */
package software.bernie.geckolib.animatable;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

public interface GeoItem extends GeoAnimatable {
    String ID_NBT_KEY = "GeckoLibID";
    AtomicLong NEXT_ID = new AtomicLong(1);
    Set<GeoAnimatable> SYNCED = ConcurrentHashMap.newKeySet();

    /** The stack's instance id, assigned and written to its tag on first use. */
    static long getOrAssignId(ItemStack stack, ServerLevel level) {
        if (!stack.m_41784_().m_128441_(ID_NBT_KEY)) stack.m_41784_().m_128356_(ID_NBT_KEY, NEXT_ID.getAndIncrement());
        return stack.m_41784_().m_128454_(ID_NBT_KEY);
    }

    static void registerSyncedAnimatable(GeoAnimatable animatable) {
        SYNCED.add(animatable);
    }

    default void triggerAnim(Entity relatedEntity, long instanceId, String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(instanceId).tryTriggerAnimation(controllerName, animName);
    }
}

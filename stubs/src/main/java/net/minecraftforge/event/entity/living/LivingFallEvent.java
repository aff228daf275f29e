/* Stand-in for Forge's LivingFallEvent: a living entity lands; distance and damage multiplier may change. */
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingFallEvent extends LivingEvent {
    private float damageMultiplier;
    private float distance;

    public LivingFallEvent(LivingEntity entity, float distance, float damageMultiplier) {
        super(entity);
        this.distance = distance;
        this.damageMultiplier = damageMultiplier;
    }

    public float getDamageMultiplier() { return damageMultiplier; }

    public float getDistance() { return distance; }

    public void setDamageMultiplier(float value) { damageMultiplier = value; }

    public void setDistance(float value) { distance = value; }
}

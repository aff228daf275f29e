/* Stand-in for Forge's LivingChangeTargetEvent: a mob about to take a new target; cancelling keeps the old one. */
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingChangeTargetEvent extends LivingEvent {
    private LivingEntity newTarget;
    private final LivingEntity originalTarget;

    public LivingChangeTargetEvent(LivingEntity entity, LivingEntity originalTarget) {
        super(entity);
        this.originalTarget = originalTarget;
        this.newTarget = originalTarget;
    }

    public LivingEntity getNewTarget() { return newTarget; }

    public LivingEntity getOriginalTarget() { return originalTarget; }

    public void setNewTarget(LivingEntity target) { newTarget = target; }
}

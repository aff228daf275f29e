/* Stand-in for Forge's LivingEvent: an event about a living entity. */
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.EntityEvent;

public class LivingEvent extends EntityEvent {
    public LivingEvent(LivingEntity entity) { super(entity); }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) super.getEntity(); }

    /**
     * This stub leaves it uncancelable, while Forge marks LivingTickEvent cancelable so that a
     * listener can skip the entity's tick.
     */
    public static class LivingTickEvent extends LivingEvent {
        public LivingTickEvent(LivingEntity entity) { super(entity); }
    }

    /** How visible the entity is to a looking mob; listeners scale it. */
    public static class LivingVisibilityEvent extends LivingEvent {
        private final net.minecraft.world.entity.Entity lookingEntity;
        private double visibilityModifier;

        public LivingVisibilityEvent(LivingEntity entity, net.minecraft.world.entity.Entity lookingEntity, double originalMultiplier) {
            super(entity);
            this.lookingEntity = lookingEntity;
            this.visibilityModifier = originalMultiplier;
        }

        public net.minecraft.world.entity.Entity getLookingEntity() { return lookingEntity; }

        public double getVisibilityModifier() { return visibilityModifier; }

        public void modifyVisibility(double mod) { visibilityModifier *= mod; }
    }
}

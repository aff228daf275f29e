/* Stand-in for Forge's LivingHurtEvent: a living entity is about to take damage; the amount may change. */
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingHurtEvent extends LivingEvent {
    private float amount;
    private final DamageSource source;

    public LivingHurtEvent(LivingEntity entity, DamageSource source, float amount) {
        super(entity);
        this.source = source;
        this.amount = amount;
    }

    public float getAmount() { return amount; }

    public DamageSource getSource() { return source; }

    public void setAmount(float amount) { this.amount = amount; }
}

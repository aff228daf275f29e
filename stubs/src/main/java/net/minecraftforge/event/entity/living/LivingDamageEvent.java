/* Stand-in for Forge's LivingDamageEvent: damage about to come off an entity's health; cancelling spares it. */
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingDamageEvent extends LivingEvent {
    private float amount;
    private final DamageSource source;

    public LivingDamageEvent(LivingEntity entity, DamageSource source, float amount) {
        super(entity);
        this.source = source;
        this.amount = amount;
    }

    public float getAmount() { return amount; }

    public DamageSource getSource() { return source; }

    public void setAmount(float value) { amount = value; }
}

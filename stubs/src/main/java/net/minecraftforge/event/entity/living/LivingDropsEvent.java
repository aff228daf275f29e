/* Stand-in for Forge's LivingDropsEvent: a dying entity's drops, which listeners may change. */
package net.minecraftforge.event.entity.living;

import java.util.Collection;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingDropsEvent extends LivingEvent {
    private final Collection<ItemEntity> drops;
    private final boolean recentlyHit;
    private final DamageSource source;

    /**
     * The lootingLevel argument is ignored here, while Forge stores it for getLootingLevel.
     */
    public LivingDropsEvent(LivingEntity entity, DamageSource source, Collection<ItemEntity> drops, int lootingLevel, boolean recentlyHit) {
        super(entity);
        this.source = source;
        this.drops = drops;
        this.recentlyHit = recentlyHit;
    }

    public Collection<ItemEntity> getDrops() { return drops; }

    public DamageSource getSource() { return source; }

    public boolean isRecentlyHit() { return recentlyHit; }
}

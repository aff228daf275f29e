/* Stand-in for Villager Recruits' AbstractRecruitEntity: a hired soldier and its owner. */
package com.talhanation.recruits.entities;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public abstract class AbstractRecruitEntity extends PathfinderMob {
    private UUID owner;

    protected AbstractRecruitEntity(EntityType<? extends AbstractRecruitEntity> type, Level level) { super(type, level); }

    public UUID getOwnerUUID() { return owner; }

    public void setOwnerUUID(UUID owner) { this.owner = owner; }
}

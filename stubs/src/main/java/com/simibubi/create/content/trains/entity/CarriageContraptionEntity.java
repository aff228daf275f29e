/* Stand-in for Create's CarriageContraptionEntity: the entity that carries a carriage's contraption in the world. */
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.contraptions.Contraption;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class CarriageContraptionEntity extends Entity {
    public static final EntityType<CarriageContraptionEntity> TYPE =
            new EntityType<>(CarriageContraptionEntity::new, MobCategory.MISC, 1, 1);

    public Carriage carriage;
    private Contraption contraption;

    /**
     * Only stores the contraption; Create's create passes it through setContraption, which does
     * more setup than this.
     */
    public CarriageContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** A carriage entity carrying the given contraption. */
    public static CarriageContraptionEntity create(Level level, CarriageContraption contraption) {
        CarriageContraptionEntity entity = new CarriageContraptionEntity(TYPE, level);
        entity.contraption = contraption;
        return entity;
    }

    public Contraption getContraption() {
        return contraption;
    }
}

/* Stand-in for Create's CarriageContraption: the contraption of one train carriage. */
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.contraptions.Contraption;

public class CarriageContraption extends Contraption {
    /** Takes over the carriage's storage as the contraption's own (after cargo was fitted). */
    public void swapStorageAfterAssembly(CarriageContraptionEntity entity) {
        storage = entity.carriage.storage;
    }
}

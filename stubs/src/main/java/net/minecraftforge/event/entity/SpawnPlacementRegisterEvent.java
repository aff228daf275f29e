/* Stand-in for Forge's SpawnPlacementRegisterEvent: mods set each entity type's natural spawn rule (mod bus). */
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class SpawnPlacementRegisterEvent extends Event implements IModBusEvent {
    /** Sets (REPLACE) or joins (AND, OR) the type's rule; the stand-in keeps the last one given. */
    public <T extends Entity> void register(EntityType<T> type, SpawnPlacements.Type placement, Heightmap.Types heightmap,
            SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        SpawnPlacements.put(type, predicate);
    }

    /** How a rule joins one already there. */
    public enum Operation { OR, AND, REPLACE }
}

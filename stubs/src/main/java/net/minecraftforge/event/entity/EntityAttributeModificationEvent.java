/* Stand-in for Forge's EntityAttributeModificationEvent: mods add attributes to entity types that already have theirs. */
package net.minecraftforge.event.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class EntityAttributeModificationEvent extends Event implements IModBusEvent {
    private final List<EntityType<? extends LivingEntity>> types = new ArrayList<>();

    public EntityAttributeModificationEvent(List<EntityType<? extends LivingEntity>> types) { this.types.addAll(types); }

    /** The attribute at its default value. */
    public void add(EntityType<? extends LivingEntity> type, Attribute attribute) { add(type, attribute, attribute.m_22082_()); }

    /**
     * Forge gathers additions in a per-type builder applied after the event, but this stub writes
     * each one straight to DefaultAttributes.
     */
    public void add(EntityType<? extends LivingEntity> type, Attribute attribute, double value) { DefaultAttributes.add(type, attribute, value); }

    public List<EntityType<? extends LivingEntity>> getTypes() { return types; }

    public boolean has(EntityType<? extends LivingEntity> type, Attribute attribute) {
        return DefaultAttributes.m_22297_(type).instances().containsKey(attribute);
    }
}

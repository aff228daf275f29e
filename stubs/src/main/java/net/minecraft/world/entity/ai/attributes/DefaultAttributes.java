/* Stand-in for Minecraft's DefaultAttributes (1.20.1, SRG names): each living entity type's attributes; the host adds those of EntityAttributeCreationEvent and EntityAttributeModificationEvent. */
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;

public final class DefaultAttributes {
    private static final AttributeSupplier LIVING = AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22265_();
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>(Map.of(
            EntityType.f_20501_, AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22268_(Attributes.f_22281_, 3).m_22265_(),
            EntityType.f_20532_, AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22268_(Attributes.f_22281_, 1)
                    .m_22268_(Attributes.f_22279_, 0.1).m_22266_(Attributes.f_22283_).m_22266_(Attributes.f_22284_).m_22266_(Attributes.f_22285_)
                    .m_22266_(Attributes.f_22286_).m_22266_(Attributes.f_22278_)
                    .m_22266_(net.minecraftforge.common.ForgeMod.BLOCK_REACH.get()).m_22266_(net.minecraftforge.common.ForgeMod.ENTITY_REACH.get())
                    .m_22266_(net.minecraftforge.common.ForgeMod.STEP_HEIGHT_ADDITION.get()).m_22266_(net.minecraftforge.common.ForgeMod.SWIM_SPEED.get())
                    .m_22265_()));

    private DefaultAttributes() {}

    /** Adds an attribute to a type's own (the host, from EntityAttributeModificationEvent). */
    public static void add(EntityType<?> type, Attribute attribute, double value) { SUPPLIERS.put(type, m_22297_(type).with(attribute, value)); }

    /** getSupplier: a type without its own gets max health alone. */
    public static AttributeSupplier m_22297_(EntityType<?> type) { return SUPPLIERS.getOrDefault(type, LIVING); }

    /** Sets a type's attributes (the host, from EntityAttributeCreationEvent). */
    public static void put(EntityType<?> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }

    /** The types given attributes, for EntityAttributeModificationEvent. */
    @SuppressWarnings("unchecked")
    public static java.util.List<EntityType<? extends net.minecraft.world.entity.LivingEntity>> types() {
        return new java.util.ArrayList<>((java.util.Collection<EntityType<? extends net.minecraft.world.entity.LivingEntity>>) (java.util.Collection<?>) SUPPLIERS.keySet());
    }
}

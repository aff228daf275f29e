/* Stand-in for Forge's ItemAttributeModifierEvent: the attribute modifiers a stack gives in one equipment slot, which listeners may add to. */
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

public class ItemAttributeModifierEvent extends Event {
    private final List<Map.Entry<Attribute, AttributeModifier>> modifiers = new ArrayList<>();
    private final EquipmentSlot slotType;
    private final ItemStack stack;

    public ItemAttributeModifierEvent(ItemStack stack, EquipmentSlot slotType) {
        this.stack = stack;
        this.slotType = slotType;
    }

    public boolean addModifier(Attribute attribute, AttributeModifier modifier) {
        return modifiers.add(Map.entry(attribute, modifier));
    }

    public ItemStack getItemStack() { return stack; }

    /** The modifiers added so far, in order. */
    public List<Map.Entry<Attribute, AttributeModifier>> getModifiers() { return modifiers; }

    public EquipmentSlot getSlotType() { return slotType; }
}

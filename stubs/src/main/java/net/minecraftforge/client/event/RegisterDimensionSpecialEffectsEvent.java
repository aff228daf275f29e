/* Stand-in for Forge's RegisterDimensionSpecialEffectsEvent: a client run's mods register their dimensions' looks. */
package net.minecraftforge.client.event;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class RegisterDimensionSpecialEffectsEvent extends Event implements IModBusEvent {
    public void register(ResourceLocation id, DimensionSpecialEffects effects) { DimensionSpecialEffects.f_108857_.put(id, effects); }
}

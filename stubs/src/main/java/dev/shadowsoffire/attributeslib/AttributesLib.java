/* Stand-in for AttributesLib's mod class (mod id "attributeslib"): registers its mining_speed attribute and gives it to players. */
package dev.shadowsoffire.attributeslib;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@net.minecraftforge.fml.common.Mod("attributeslib")
public class AttributesLib {
    private static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(ForgeRegistries.ATTRIBUTES, "attributeslib");
    /** attributeslib:mining_speed, a multiplier on how fast a player breaks blocks. */
    public static final RegistryObject<Attribute> MINING_SPEED = ATTRIBUTES.register("mining_speed",
            () -> new RangedAttribute("attributeslib.mining_speed", 1, 0, 10));

    public AttributesLib(IEventBus modBus) {
        ATTRIBUTES.register(modBus);
        modBus.addListener((EntityAttributeModificationEvent e) -> e.add(EntityType.f_20532_, MINING_SPEED.get()));
    }
}

/* Stand-in for Iron's Spells 'n Spellbooks' mod class (mod id "irons_spellbooks"): present, so ModList reports the mod; its casts are the events it posts; registers its mana_regen attribute and gives it to players. */
package io.redspace.ironsspellbooks;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod("irons_spellbooks")
public class IronsSpellbooks {
    private static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(ForgeRegistries.ATTRIBUTES, "irons_spellbooks");
    /** irons_spellbooks:mana_regen, a multiplier on how fast a player's mana comes back. */
    public static final RegistryObject<Attribute> MANA_REGEN = ATTRIBUTES.register("mana_regen",
            () -> new RangedAttribute("attribute.irons_spellbooks.mana_regen", 1, 0, 100));

    public IronsSpellbooks(IEventBus modBus) {
        ATTRIBUTES.register(modBus);
        modBus.addListener((EntityAttributeModificationEvent e) -> e.add(EntityType.f_20532_, MANA_REGEN.get()));
    }
}

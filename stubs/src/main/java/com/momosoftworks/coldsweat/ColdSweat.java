/* Stand-in for Cold Sweat's mod class: loaded as "cold_sweat"; registers its hearth and its attributes cold_dampening, cold_resistance, heat_dampening, heat_resistance and world_temperature (given to players); at server start it asks mods for their heat sources and keeps them. */
package com.momosoftworks.coldsweat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import com.momosoftworks.coldsweat.api.event.core.registry.BlockTempRegisterEvent;
import com.momosoftworks.coldsweat.api.temperature.block_temp.BlockTemp;
import com.momosoftworks.coldsweat.common.block.HearthBottomBlock;

@Mod("cold_sweat")
public class ColdSweat {
    private static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(ForgeRegistries.ATTRIBUTES, "cold_sweat");
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "cold_sweat");
    /** The heat sources mods registered at the last server start. */
    public static final List<BlockTemp> BLOCK_TEMPS = new ArrayList<>();
    /** cold_sweat:cold_dampening, the share of the cold kept off a player (0 by default). */
    public static final RegistryObject<Attribute> COLD_DAMPENING = ATTRIBUTES.register("cold_dampening",
            () -> new RangedAttribute("attribute.cold_sweat.cold_dampening", 0, -1, 1));
    /** cold_sweat:cold_resistance: a race's (draugr 1) and a lineage's gift of 1 reach 2; wet clothes take up to 1 off. */
    public static final RegistryObject<Attribute> COLD_RESISTANCE = ATTRIBUTES.register("cold_resistance",
            () -> new RangedAttribute("attribute.cold_sweat.cold_resistance", 0, -2, 2));
    /** cold_sweat:heat_dampening, the share of the heat kept off a player (a race's: jotunn -0.25). */
    public static final RegistryObject<Attribute> HEAT_DAMPENING = ATTRIBUTES.register("heat_dampening",
            () -> new RangedAttribute("attribute.cold_sweat.heat_dampening", 0, -1, 1));
    /** cold_sweat:heat_resistance, a race's resistance to heat (muspell 1). */
    public static final RegistryObject<Attribute> HEAT_RESISTANCE = ATTRIBUTES.register("heat_resistance",
            () -> new RangedAttribute("attribute.cold_sweat.heat_resistance", 0, -1, 1));
    /** cold_sweat:world_temperature, the air mass, a held flame, the wind's chill and deep winter, in Minecraft units (25 C each). */
    public static final RegistryObject<Attribute> WORLD_TEMPERATURE = ATTRIBUTES.register("world_temperature",
            () -> new RangedAttribute("attribute.cold_sweat.world_temperature", 0, -10, 10));

    static {
        BLOCKS.register("hearth_bottom", () -> new HearthBottomBlock(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 10f)));
        BLOCKS.register("hearth_top", () -> new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 10f)));
    }

    public ColdSweat() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ATTRIBUTES.register(modBus);
        BLOCKS.register(modBus);
        modBus.addListener((EntityAttributeModificationEvent e) -> List.of(COLD_DAMPENING, COLD_RESISTANCE, HEAT_DAMPENING,
                HEAT_RESISTANCE, WORLD_TEMPERATURE).forEach(a -> e.add(EntityType.f_20532_, a.get())));
        MinecraftForge.EVENT_BUS.addListener((ServerStartingEvent e) -> {
            BlockTempRegisterEvent register = new BlockTempRegisterEvent();
            MinecraftForge.EVENT_BUS.post(register);
            BLOCK_TEMPS.clear();
            BLOCK_TEMPS.addAll(register.registered);
        });
    }
}

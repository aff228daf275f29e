/* Stand-in for Cold Sweat's mod class: loaded as "cold_sweat"; registers its hearth; at server start it asks mods for their heat sources and keeps them. */
package com.momosoftworks.coldsweat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

import com.momosoftworks.coldsweat.api.event.core.registry.BlockTempRegisterEvent;
import com.momosoftworks.coldsweat.api.temperature.block_temp.BlockTemp;
import com.momosoftworks.coldsweat.common.block.HearthBottomBlock;

@Mod("cold_sweat")
public class ColdSweat {
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "cold_sweat");
    /** The heat sources mods registered at the last server start. */
    public static final List<BlockTemp> BLOCK_TEMPS = new ArrayList<>();

    static {
        BLOCKS.register("hearth_bottom", () -> new HearthBottomBlock(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 10f)));
        BLOCKS.register("hearth_top", () -> new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 10f)));
    }

    public ColdSweat() {
        BLOCKS.register(FMLJavaModLoadingContext.get().getModEventBus());
        MinecraftForge.EVENT_BUS.addListener((ServerStartingEvent e) -> {
            BlockTempRegisterEvent register = new BlockTempRegisterEvent();
            MinecraftForge.EVENT_BUS.post(register);
            BLOCK_TEMPS.clear();
            BLOCK_TEMPS.addAll(register.registered);
        });
    }
}

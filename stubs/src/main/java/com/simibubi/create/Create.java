/*
 * Stand-in for Create's mod class (mod id "create"): holds the railway manager, runs it at the end
 * of every server tick, and when the server has started builds the railway described in
 * create-railway.json in the game folder, if there is one (see GlobalRailwayManager.layout). Its blocks:
 * the train station (create:track_station), a plain block beside which freight depots work.
 */
package com.simibubi.create;

import com.google.gson.JsonParser;
import com.simibubi.create.content.trains.GlobalRailwayManager;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod(Create.ID)
public class Create {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "create");
    public static final String ID = "create";
    public static final GlobalRailwayManager RAILWAYS = new GlobalRailwayManager();
    public static final RegistryObject<Block> TRACK_STATION = BLOCKS.register("track_station",
            () -> new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 6f)));

    public Create() {
        BLOCKS.register(FMLJavaModLoadingContext.get().getModEventBus());
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent event) -> {
            if (event.phase == TickEvent.Phase.END)
                RAILWAYS.tick();
        });
        MinecraftForge.EVENT_BUS.addListener((ServerStartedEvent event) -> {
            Path layout = FMLPaths.GAMEDIR.get().resolve("create-railway.json");
            try {
                if (Files.exists(layout))
                    RAILWAYS.layout(event.getServer().m_129783_(), JsonParser.parseString(Files.readString(layout)).getAsJsonObject());
            } catch (Exception e) {
                throw new IllegalStateException("create-railway.json: " + e.getMessage(), e);
            }
        });
    }
}

/* Stand-in for Ars Nouveau's mod class (mod id "ars_nouveau"): present, so ModList reports the mod; its casts are the events it posts; its ritual brazier block and a ritual item, registered under the mod's ids. */
package com.hollingsworth.arsnouveau;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod("ars_nouveau")
public class ArsNouveau {
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "ars_nouveau");
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "ars_nouveau");
    public static final RegistryObject<Block> RITUAL_BRAZIER = BLOCKS.register("ritual_brazier",
            () -> new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2f, 6f)));
    public static final RegistryObject<Item> RITUAL_SUNRISE = ITEMS.register("ritual_sunrise", () -> new Item(new Item.Properties()));

    public ArsNouveau() {
        BLOCKS.register(FMLJavaModLoadingContext.get().getModEventBus());
        ITEMS.register(FMLJavaModLoadingContext.get().getModEventBus());
    }
}

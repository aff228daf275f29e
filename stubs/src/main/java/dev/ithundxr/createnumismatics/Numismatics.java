/* Stand-in for Create: Numismatics' mod class (mod id "numismatics"): its six coins (spur, bevel, sprocket, cog, crown, sun) and the creative vendor block, registered under the mod's ids; nothing more is called. */
package dev.ithundxr.createnumismatics;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

@Mod("numismatics")
public class Numismatics {
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "numismatics");
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "numismatics");

    static {
        for (String coin : new String[] {"spur", "bevel", "sprocket", "cog", "crown", "sun"}) {
            ITEMS.register(coin, () -> new Item(new Item.Properties()));
        }
        var vendor = BLOCKS.register("creative_vendor", () -> new Block(BlockBehaviour.Properties.m_284310_().m_60913_(-1f, 3600000f)));
        ITEMS.register("creative_vendor", () -> new BlockItem(vendor.get(), new Item.Properties()));
    }

    public Numismatics() {
        BLOCKS.register(FMLJavaModLoadingContext.get().getModEventBus());
        ITEMS.register(FMLJavaModLoadingContext.get().getModEventBus());
    }
}

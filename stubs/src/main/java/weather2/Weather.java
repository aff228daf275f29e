/* Stand-in for Weather2's mod class: loaded as "weather2"; registers its sand layer block. */
package weather2;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

import weather2.block.SandLayerBlock;

@Mod("weather2")
public class Weather {
    /**
     * Only the sand layer is registered here; Weather2 registers many more blocks and items.
     */
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "weather2");

    static {
        BLOCKS.register("sand_layer", () -> new SandLayerBlock(BlockBehaviour.Properties.m_284310_().m_60913_(0.1f, 0.1f)));
    }

    public Weather() {
        BLOCKS.register(FMLJavaModLoadingContext.get().getModEventBus());
    }
}

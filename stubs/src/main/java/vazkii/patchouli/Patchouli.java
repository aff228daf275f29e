/* Stand-in for Patchouli's mod class (mod id "patchouli"): its guide book item, patchouli:guide_book, whose "patchouli:book" tag names the book it opens; nothing more is called. */
package vazkii.patchouli;

import net.minecraft.world.item.Item;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

@Mod("patchouli")
public class Patchouli {
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "patchouli");

    static {
        ITEMS.register("guide_book", () -> new Item(new Item.Properties().m_41487_(1)));
    }

    public Patchouli() {
        ITEMS.register(FMLJavaModLoadingContext.get().getModEventBus());
    }
}

/*
 * Registers the undyed_cloak item, which stacks to one, under the auren namespace through a
 * deferred register that only takes effect once register attaches it to the mod bus.
 */
package xyz.fennerix.auren.census;

import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Items registered by the census package: the Undyed Cloak, which stacks to one.
 */
public final class CensusItems {

    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "auren");

    public static final RegistryObject<Item> UNDYED_CLOAK = ITEMS.register("undyed_cloak",
            () -> new Item(new Item.Properties().m_41487_(1)));

    /**
     * UNDYED_CLOAK resolves only after this has been called with the mod bus.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }

    private CensusItems() {}
}

/*
 * Registers the gods content with Forge through two deferred registers under the auren_galdor
 * namespace: two entity types, three trial items and one relic item for each god in TRIAL_GODS.
 * The RegistryObject fields are handles that only resolve once register has attached both
 * registers to the mod event bus, which has to happen once during mod setup. The same call adds
 * the listener that supplies attribute sets for the two entity types.
 */
package xyz.fennerix.galdor.gods;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Entity and item registrations for the gods content.
 */
public final class GodsContent {
    private GodsContent() {}

    /**
     * The builder ids below repeat this namespace by hand, so a change here needs the same change
     * in those strings.
     */
    static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "auren_galdor");
    static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "auren_galdor");

    public static final RegistryObject<EntityType<EchoEntity>> ECHO = ENTITIES.register("echo",
            () -> EntityType.Builder.m_20704_(EchoEntity::new, MobCategory.MISC)
                    .m_20699_(1.2f, 3.6f).m_20702_(10).m_20712_("auren_galdor:echo"));

    public static final RegistryObject<EntityType<TrialShade>> TRIAL_SHADE =
            ENTITIES.register("trial_shade",
                    () -> EntityType.Builder.m_20704_(TrialShade::new, MobCategory.MISC)
                            .m_20699_(0.6f, 1.8f).m_20702_(8)
                            .m_20712_("auren_galdor:trial_shade"));

    public static final RegistryObject<Item> SEED = ITEMS.register("trial_seed",
            () -> new Item(new Item.Properties().m_41487_(1)));

    /**
     * Unlike the other trial items, REMNANT is a sword on the iron tier, with 3 and -2.4 passed as
     * its damage and speed modifiers.
     */
    public static final RegistryObject<Item> REMNANT = ITEMS.register("trial_remnant",
            () -> new SwordItem(Tiers.IRON, 3, -2.4f,
                    new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> LAMP = ITEMS.register("trial_lamp",
            () -> new Item(new Item.Properties().m_41487_(1)));

    /** The twelve gods that have trials; each gets a relic. */
    public static final List<String> TRIAL_GODS = List.of("thalara", "dhruven", "ashvara", "vayun",
            "nera", "morveth", "solith", "vaelthar", "othmira", "kharovel", "eryndor", "selythra");

    /**
     * Kept in insertion order, so iterating it follows TRIAL_GODS; each value is registered under
     * relic_ plus the god id.
     */
    public static final Map<String, RegistryObject<Item>> RELICS = new LinkedHashMap<>();

    static {
        // Runs in the class's static initialiser, so every relic entry is added before register
        // hands ITEMS to the bus, as DeferredRegister needs.
        for (String g : TRIAL_GODS) {
            RELICS.put(g, ITEMS.register("relic_" + g,
                    () -> new Item(new Item.Properties().m_41487_(1).m_41486_()
                            .m_41497_(Rarity.EPIC))));
        }
    }

    public static void register(IEventBus bus) {
        ENTITIES.register(bus);
        ITEMS.register(bus);
        // Calling get on ECHO and TRIAL_SHADE is valid here because this event fires after the
        // entity types are registered.
        bus.addListener((EntityAttributeCreationEvent e) -> {
            e.put(ECHO.get(), EchoEntity.attributes().m_22265_());
            e.put(TRIAL_SHADE.get(), TrialShade.attributes().m_22265_());
        });
    }
}

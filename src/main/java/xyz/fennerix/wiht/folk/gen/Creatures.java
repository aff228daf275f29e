/*
 * Queues every folklore creature's entity type and a set of items with Forge deferred registers
 * under the auren_wiht namespace, and offers lookups by creature id. Static members initialize in
 * textual order: the two registers are built first, then the items and entity types are queued,
 * then the static block fills TYPES and queues trophy items into TROPHIES. register(bus) attaches
 * both registers to the bus and adds a listener that gives every entity type attributes from
 * Beast.attributes(). type and ids read TYPES, which holds the same handles as the constants.
 */
package xyz.fennerix.wiht.folk.gen;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import xyz.fennerix.wiht.folk.Beast;
import xyz.fennerix.wiht.folk.BestiaryItem;

/** Registry for every folklore creature, plus trophy items for some of them. */
public final class Creatures {
    /**
     * Must stay above every mob() field, because static initializers run top to bottom and mob()
     * calls ENTITIES.register; declared lower, it would still be null when those fields
     * initialize.
     */
    static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "auren_wiht");
    /**
     * Declared ahead of GREEN_GIRDLE, BESTIARY and the static block, all of which call
     * ITEMS.register during class initialization.
     */
    static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "auren_wiht");

    /**
     * Filled only by the static block, in insertion order, so ids() iterates from "redcap" to
     * "green_knight". A creature with a mob() field but no entry here is invisible to type() and
     * ids().
     */
    static final Map<String, RegistryObject<? extends EntityType<? extends Beast>>> TYPES =
            new LinkedHashMap<>();
    /** Trophy items, keyed by creature id. */
    public static final Map<String, RegistryObject<Item>> TROPHIES = new LinkedHashMap<>();

    /**
     * Registered as "green_girdle"; the supplier builds the item only when Forge fills the item
     * registry, not at class initialization.
     */
    public static final RegistryObject<Item> GREEN_GIRDLE =
        ITEMS.register("green_girdle", () -> new Item(
                new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));

    /**
     * Registered as "bestiary" and built as a BestiaryItem rather than a plain Item.
     */
    public static final RegistryObject<Item> BESTIARY =
        ITEMS.register("bestiary", () -> new BestiaryItem(
                new Item.Properties().m_41487_(1)));

    /**
     * Queues an entity type for id in MobCategory.CREATURE and returns its handle; the supplier is
     * deferred, so the builder runs only when Forge fills the registry.
     */
    static <T extends Beast> RegistryObject<EntityType<T>> mob(String id,
            EntityType.EntityFactory<T> factory, float w, float h) {
        // Each of w and h is raised to at least 0.3, so a 0.2f width would become 0.3f, while
        // kobold's 0.3f and redcap's 0.42f pass unchanged. The builder is finished with the
        // namespaced id, for example "auren_wiht:redcap".
        return ENTITIES.register(id, () -> EntityType.Builder.m_20704_(factory, MobCategory.CREATURE)
                .m_20699_(Math.max(0.3f, w), Math.max(0.3f, h)).m_20702_(10)
                .m_20712_("auren_wiht:" + id));
    }

    /**
     * The id given to mob() must match the key used for the same handle in TYPES and the string
     * the class returns from id(); "cailleach", for example, appears in all three places.
     */
    public static final RegistryObject<EntityType<Redcap>> REDCAP =
            mob("redcap", Redcap::new, 0.42f, 1.33f);
    public static final RegistryObject<EntityType<Knocker>> KNOCKER =
            mob("knocker", Knocker::new, 0.33f, 1.04f);
    public static final RegistryObject<EntityType<Spriggan>> SPRIGGAN =
            mob("spriggan", Spriggan::new, 0.36f, 1.14f);
    public static final RegistryObject<EntityType<Puca>> PUCA =
            mob("puca", Puca::new, 1.0f, 1.25f);
    public static final RegistryObject<EntityType<BeanNighe>> BEAN_NIGHE =
            mob("bean_nighe", BeanNighe::new, 0.48f, 1.52f);
    public static final RegistryObject<EntityType<Banshee>> BANSHEE =
            mob("banshee", Banshee::new, 0.54f, 1.71f);
    public static final RegistryObject<EntityType<CuSith>> CU_SITH =
            mob("cu_sith", CuSith::new, 1.25f, 1.5f);
    public static final RegistryObject<EntityType<CatSith>> CAT_SITH =
            mob("cat_sith", CatSith::new, 0.62f, 0.75f);
    public static final RegistryObject<EntityType<Wulver>> WULVER =
            mob("wulver", Wulver::new, 0.66f, 2.09f);
    public static final RegistryObject<EntityType<Nuckelavee>> NUCKELAVEE =
            mob("nuckelavee", Nuckelavee::new, 1.5f, 1.75f);
    public static final RegistryObject<EntityType<EachUisge>> EACH_UISGE =
            mob("each_uisge", EachUisge::new, 1.25f, 1.5f);
    public static final RegistryObject<EntityType<JennyGreenteeth>> JENNY_GREENTEETH =
            mob("jenny_greenteeth", JennyGreenteeth::new, 0.54f, 1.71f);
    public static final RegistryObject<EntityType<BlackAnnis>> BLACK_ANNIS =
            mob("black_annis", BlackAnnis::new, 0.72f, 2.28f);
    public static final RegistryObject<EntityType<Afanc>> AFANC =
            mob("afanc", Afanc::new, 2.0f, 2.12f);
    public static final RegistryObject<EntityType<Gwyllgi>> GWYLLGI =
            mob("gwyllgi", Gwyllgi::new, 1.12f, 1.31f);
    public static final RegistryObject<EntityType<Dullahan>> DULLAHAN =
            mob("dullahan", Dullahan::new, 0.66f, 2.09f);
    public static final RegistryObject<EntityType<WhiteHart>> WHITE_HART =
            mob("white_hart", WhiteHart::new, 1.0f, 1.5f);
    public static final RegistryObject<EntityType<BarrowWight>> BARROW_WIGHT =
            mob("barrow_wight", BarrowWight::new, 0.6f, 1.9f);
    public static final RegistryObject<EntityType<WillsMother>> WILLS_MOTHER =
            mob("wills_mother", WillsMother::new, 0.6f, 1.9f);
    public static final RegistryObject<EntityType<LoathlyLady>> LOATHLY_LADY =
            mob("loathly_lady", LoathlyLady::new, 0.57f, 1.8f);
    public static final RegistryObject<EntityType<Leshy>> LESHY =
            mob("leshy", Leshy::new, 0.9f, 2.85f);
    public static final RegistryObject<EntityType<Rusalka>> RUSALKA =
            mob("rusalka", Rusalka::new, 0.57f, 1.8f);
    public static final RegistryObject<EntityType<Vodyanoy>> VODYANOY =
            mob("vodyanoy", Vodyanoy::new, 0.72f, 2.28f);
    public static final RegistryObject<EntityType<HutWitch>> HUT_WITCH =
            mob("hut_witch", HutWitch::new, 0.6f, 1.9f);
    public static final RegistryObject<EntityType<Erlking>> ERLKING =
            mob("erlking", Erlking::new, 0.72f, 2.28f);
    /**
     * Kobold and house kobold share the smallest size here, 0.3f by 0.95f, which sits exactly at
     * the width floor mob() applies.
     */
    public static final RegistryObject<EntityType<Kobold>> KOBOLD =
            mob("kobold", Kobold::new, 0.3f, 0.95f);
    public static final RegistryObject<EntityType<HouseKobold>> HOUSE_KOBOLD =
            mob("house_kobold", HouseKobold::new, 0.3f, 0.95f);
    public static final RegistryObject<EntityType<Nix>> NIX =
            mob("nix", Nix::new, 0.54f, 1.71f);
    public static final RegistryObject<EntityType<Fossegrim>> FOSSEGRIM =
            mob("fossegrim", Fossegrim::new, 0.6f, 1.9f);
    public static final RegistryObject<EntityType<Mare>> MARE =
            mob("mare", Mare::new, 0.42f, 1.33f);
    public static final RegistryObject<EntityType<Krampus>> KRAMPUS =
            mob("krampus", Krampus::new, 0.78f, 2.47f);
    public static final RegistryObject<EntityType<Perchta>> PERCHTA =
            mob("perchta", Perchta::new, 0.6f, 1.9f);
    public static final RegistryObject<EntityType<Tatzelwurm>> TATZELWURM =
            mob("tatzelwurm", Tatzelwurm::new, 0.88f, 0.81f);
    public static final RegistryObject<EntityType<Ankou>> ANKOU =
            mob("ankou", Ankou::new, 0.66f, 2.09f);
    public static final RegistryObject<EntityType<Korrigan>> KORRIGAN =
            mob("korrigan", Korrigan::new, 0.33f, 1.04f);
    public static final RegistryObject<EntityType<Tarasque>> TARASQUE =
            mob("tarasque", Tarasque::new, 2.25f, 2.25f);
    public static final RegistryObject<EntityType<Melusine>> MELUSINE =
            mob("melusine", Melusine::new, 0.6f, 1.9f);
    public static final RegistryObject<EntityType<Strix>> STRIX =
            mob("strix", Strix::new, 0.36f, 1.14f);
    public static final RegistryObject<EntityType<Lemures>> LEMURES =
            mob("lemures", Lemures::new, 0.54f, 1.71f);
    public static final RegistryObject<EntityType<Lamia>> LAMIA =
            mob("lamia", Lamia::new, 0.6f, 1.9f);
    public static final RegistryObject<EntityType<Wyvern>> WYVERN =
            mob("wyvern", Wyvern::new, 1.75f, 1.75f);
    public static final RegistryObject<EntityType<Cailleach>> CAILLEACH =
            mob("cailleach", Cailleach::new, 0.96f, 3.04f);
    public static final RegistryObject<EntityType<Herne>> HERNE =
            mob("herne", Herne::new, 0.9f, 2.85f);
    public static final RegistryObject<EntityType<GreenKnight>> GREEN_KNIGHT =
            mob("green_knight", GreenKnight::new, 0.78f, 2.47f);

    static {
        // Runs after every field above it has been initialized, so each constant is already a
        // non-null handle when it is put here; placed above those fields, this block would store
        // nulls.
        TYPES.put("redcap", REDCAP);
        TYPES.put("knocker", KNOCKER);
        TYPES.put("spriggan", SPRIGGAN);
        TYPES.put("puca", PUCA);
        TYPES.put("bean_nighe", BEAN_NIGHE);
        TYPES.put("banshee", BANSHEE);
        TYPES.put("cu_sith", CU_SITH);
        TYPES.put("cat_sith", CAT_SITH);
        TYPES.put("wulver", WULVER);
        TYPES.put("nuckelavee", NUCKELAVEE);
        TYPES.put("each_uisge", EACH_UISGE);
        TYPES.put("jenny_greenteeth", JENNY_GREENTEETH);
        TYPES.put("black_annis", BLACK_ANNIS);
        TYPES.put("afanc", AFANC);
        TYPES.put("gwyllgi", GWYLLGI);
        TYPES.put("dullahan", DULLAHAN);
        TYPES.put("white_hart", WHITE_HART);
        TYPES.put("barrow_wight", BARROW_WIGHT);
        TYPES.put("wills_mother", WILLS_MOTHER);
        TYPES.put("loathly_lady", LOATHLY_LADY);
        TYPES.put("leshy", LESHY);
        TYPES.put("rusalka", RUSALKA);
        TYPES.put("vodyanoy", VODYANOY);
        TYPES.put("hut_witch", HUT_WITCH);
        TYPES.put("erlking", ERLKING);
        TYPES.put("kobold", KOBOLD);
        TYPES.put("house_kobold", HOUSE_KOBOLD);
        TYPES.put("nix", NIX);
        TYPES.put("fossegrim", FOSSEGRIM);
        TYPES.put("mare", MARE);
        TYPES.put("krampus", KRAMPUS);
        TYPES.put("perchta", PERCHTA);
        TYPES.put("tatzelwurm", TATZELWURM);
        TYPES.put("ankou", ANKOU);
        TYPES.put("korrigan", KORRIGAN);
        TYPES.put("tarasque", TARASQUE);
        TYPES.put("melusine", MELUSINE);
        TYPES.put("strix", STRIX);
        TYPES.put("lemures", LEMURES);
        TYPES.put("lamia", LAMIA);
        TYPES.put("wyvern", WYVERN);
        TYPES.put("cailleach", CAILLEACH);
        TYPES.put("herne", HERNE);
        TYPES.put("green_knight", GREEN_KNIGHT);

        // Only 13 of the 44 creatures get a trophy, so TROPHIES.get returns null for ids such as
        // "redcap". Each trophy is queued as "trophy_" plus the creature id and is keyed by the
        // bare id.
        TROPHIES.put("nuckelavee", ITEMS.register("trophy_nuckelavee",
                () -> new Item(new Item.Properties().m_41487_(1)
                        .m_41486_().m_41497_(Rarity.EPIC))));
        TROPHIES.put("black_annis", ITEMS.register("trophy_black_annis",
                () -> new Item(new Item.Properties().m_41487_(1)
                        .m_41486_().m_41497_(Rarity.EPIC))));
        TROPHIES.put("afanc", ITEMS.register("trophy_afanc",
                () -> new Item(new Item.Properties().m_41487_(1)
                        .m_41486_().m_41497_(Rarity.EPIC))));
        TROPHIES.put("dullahan", ITEMS.register("trophy_dullahan",
                () -> new Item(new Item.Properties().m_41487_(1)
                        .m_41486_().m_41497_(Rarity.EPIC))));
        TROPHIES.put("hut_witch", ITEMS.register("trophy_hut_witch",
                () -> new Item(new Item.Properties().m_41487_(1)
                        .m_41486_().m_41497_(Rarity.EPIC))));
        TROPHIES.put("erlking", ITEMS.register("trophy_erlking",
                () -> new Item(new Item.Properties().m_41487_(1)
                        .m_41486_().m_41497_(Rarity.EPIC))));
        TROPHIES.put("krampus", ITEMS.register("trophy_krampus",
                () -> new Item(new Item.Properties().m_41487_(1)
                        .m_41486_().m_41497_(Rarity.EPIC))));
        TROPHIES.put("tarasque", ITEMS.register("trophy_tarasque",
                () -> new Item(new Item.Properties().m_41487_(1)
                        .m_41486_().m_41497_(Rarity.EPIC))));
        TROPHIES.put("lamia", ITEMS.register("trophy_lamia",
                () -> new Item(new Item.Properties().m_41487_(1)
                        .m_41486_().m_41497_(Rarity.EPIC))));
        TROPHIES.put("wyvern", ITEMS.register("trophy_wyvern",
                () -> new Item(new Item.Properties().m_41487_(1)
                        .m_41486_().m_41497_(Rarity.EPIC))));
        TROPHIES.put("cailleach", ITEMS.register("trophy_cailleach",
                () -> new Item(new Item.Properties().m_41487_(1)
                        .m_41486_().m_41497_(Rarity.EPIC))));
        TROPHIES.put("herne", ITEMS.register("trophy_herne",
                () -> new Item(new Item.Properties().m_41487_(1)
                        .m_41486_().m_41497_(Rarity.EPIC))));
        TROPHIES.put("green_knight", ITEMS.register("trophy_green_knight",
                () -> new Item(new Item.Properties().m_41487_(1)
                        .m_41486_().m_41497_(Rarity.EPIC))));
    }

    /** Resolve a creature id to its entity type, or null if unknown or not registered. */
    public static EntityType<? extends Beast> type(String id) {
        // A null or unknown id makes the lookup return null. A known id whose handle is not yet
        // present, such as before the entity registry is filled, also yields null instead of an
        // exception.
        var h = TYPES.get(id);
        return h != null && h.isPresent() ? h.get() : null;
    }

    /** Every folklore creature id. */
    public static Set<String> ids() { return TYPES.keySet(); }

    /**
     * Calling this static method forces class initialization if it has not happened yet, so every
     * register call above is queued before the two registers are attached to the bus.
     */
    public static void register(IEventBus bus) {
        ENTITIES.register(bus);
        ITEMS.register(bus);
        // The get() calls sit inside the listener, so they run only when the attribute event fires
        // and the entity types exist. Called directly in register, they would throw, because the
        // handles are still empty at that point.
        bus.addListener((EntityAttributeCreationEvent e) -> {
            // Every type receives the result of the same Beast.attributes() call chain, so all 44
            // share identical attributes. A type left out of this list gets no attributes
            // registered here.
            e.put(REDCAP.get(), Beast.attributes().m_22265_());
            e.put(KNOCKER.get(), Beast.attributes().m_22265_());
            e.put(SPRIGGAN.get(), Beast.attributes().m_22265_());
            e.put(PUCA.get(), Beast.attributes().m_22265_());
            e.put(BEAN_NIGHE.get(), Beast.attributes().m_22265_());
            e.put(BANSHEE.get(), Beast.attributes().m_22265_());
            e.put(CU_SITH.get(), Beast.attributes().m_22265_());
            e.put(CAT_SITH.get(), Beast.attributes().m_22265_());
            e.put(WULVER.get(), Beast.attributes().m_22265_());
            e.put(NUCKELAVEE.get(), Beast.attributes().m_22265_());
            e.put(EACH_UISGE.get(), Beast.attributes().m_22265_());
            e.put(JENNY_GREENTEETH.get(), Beast.attributes().m_22265_());
            e.put(BLACK_ANNIS.get(), Beast.attributes().m_22265_());
            e.put(AFANC.get(), Beast.attributes().m_22265_());
            e.put(GWYLLGI.get(), Beast.attributes().m_22265_());
            e.put(DULLAHAN.get(), Beast.attributes().m_22265_());
            e.put(WHITE_HART.get(), Beast.attributes().m_22265_());
            e.put(BARROW_WIGHT.get(), Beast.attributes().m_22265_());
            e.put(WILLS_MOTHER.get(), Beast.attributes().m_22265_());
            e.put(LOATHLY_LADY.get(), Beast.attributes().m_22265_());
            e.put(LESHY.get(), Beast.attributes().m_22265_());
            e.put(RUSALKA.get(), Beast.attributes().m_22265_());
            e.put(VODYANOY.get(), Beast.attributes().m_22265_());
            e.put(HUT_WITCH.get(), Beast.attributes().m_22265_());
            e.put(ERLKING.get(), Beast.attributes().m_22265_());
            e.put(KOBOLD.get(), Beast.attributes().m_22265_());
            e.put(HOUSE_KOBOLD.get(), Beast.attributes().m_22265_());
            e.put(NIX.get(), Beast.attributes().m_22265_());
            e.put(FOSSEGRIM.get(), Beast.attributes().m_22265_());
            e.put(MARE.get(), Beast.attributes().m_22265_());
            e.put(KRAMPUS.get(), Beast.attributes().m_22265_());
            e.put(PERCHTA.get(), Beast.attributes().m_22265_());
            e.put(TATZELWURM.get(), Beast.attributes().m_22265_());
            e.put(ANKOU.get(), Beast.attributes().m_22265_());
            e.put(KORRIGAN.get(), Beast.attributes().m_22265_());
            e.put(TARASQUE.get(), Beast.attributes().m_22265_());
            e.put(MELUSINE.get(), Beast.attributes().m_22265_());
            e.put(STRIX.get(), Beast.attributes().m_22265_());
            e.put(LEMURES.get(), Beast.attributes().m_22265_());
            e.put(LAMIA.get(), Beast.attributes().m_22265_());
            e.put(WYVERN.get(), Beast.attributes().m_22265_());
            e.put(CAILLEACH.get(), Beast.attributes().m_22265_());
            e.put(HERNE.get(), Beast.attributes().m_22265_());
            // Green knight is the last of the 44. A new creature needs a line here as well as its
            // mob() field and its TYPES entry.
            e.put(GREEN_KNIGHT.get(), Beast.attributes().m_22265_());
        });
    }

    /**
     * Blocks instantiation, since every member is static.
     */
    private Creatures() {}
}

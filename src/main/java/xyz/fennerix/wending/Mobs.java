/*
 * Builds the mod's entity types on one DeferredRegister and supplies their attribute sets and
 * spawn rules. The static block registers every type as soon as the class loads and fills the BOSS
 * and FOE maps by id. init then attaches REG and the two event listeners to the bus. attributes
 * and placements look types up in those maps using the ids in BOSSES and LESSER, so they depend on
 * the registry having resolved each RegistryObject.
 */
package xyz.fennerix.wending;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Entity types of the mod: the bosses, the lesser foes and the two fixtures
 * (listener and silence door), with their attributes and spawn placements.
 */
public final class Mobs {
    private Mobs() {}

    /**
     * All ids are registered under the auren_wending namespace, and no entry exists until REG is
     * attached to a bus in init.
     */
    public static final DeferredRegister<EntityType<?>> REG =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "auren_wending");

    /**
     * These id lists drive the attribute loop, so every id here must also be passed to boss() or
     * foe() below; otherwise BOSS.get or FOE.get returns null and the attribute event fails.
     */
    public static final List<String> BOSSES = List.of("vharuk", "mother",
            "magister_ignis", "drowned_archivist", "wyrdwright", "odravan_echo");
    public static final List<String> LESSER = List.of("miswrought", "mother_fragment",
            "glyph_wraith", "ash_raven", "field_clerk", "chalk_hound", "captive");

    /**
     * LinkedHashMap keeps the ids in registration order, so iterating either map follows the order
     * of the static block.
     */
    public static final Map<String, RegistryObject<EntityType<WendingBoss>>> BOSS = new LinkedHashMap<>();
    public static final Map<String, RegistryObject<EntityType<LesserFoe>>> FOE = new LinkedHashMap<>();
    public static final RegistryObject<EntityType<Figures.Listener>> LISTENER;
    public static final RegistryObject<EntityType<Figures.Door>> DOOR;

    /**
     * Registers a boss under id with a lazily built type and records its RegistryObject in BOSS. w
     * and h go to the m_20699_ call, and every boss shares the rest of the chain, including
     * m_20702_(12).
     */
    private static void boss(String id, float w, float h) {
        BOSS.put(id, REG.register(id, () -> EntityType.Builder
                .<WendingBoss>m_20704_(WendingBoss::new, MobCategory.MONSTER)
                .m_20699_(w, h).m_20716_().m_20719_().m_20702_(12).m_20712_(id)));
    }

    /**
     * Works like boss() but for lesser foes. Only captive is given MobCategory.MISC instead of
     * MONSTER, and this chain has none of the m_20716_ and m_20719_ calls that bosses get.
     */
    private static void foe(String id, float w, float h) {
        FOE.put(id, REG.register(id, () -> EntityType.Builder
                .<LesserFoe>m_20704_(LesserFoe::new,
                        id.equals("captive") ? MobCategory.MISC : MobCategory.MONSTER)
                .m_20699_(w, h).m_20702_(10).m_20712_(id)));
    }

    static {
        // This block runs when the class first loads, which is before init's body executes, so
        // every entry is on REG before REG.register(bus) is called.
        boss("vharuk", 2.2f, 5.8f);
        boss("mother", 3.0f, 3.6f);
        boss("magister_ignis", 0.7f, 2.0f);
        boss("drowned_archivist", 1.0f, 2.6f);
        boss("wyrdwright", 0.7f, 1.9f);
        boss("odravan_echo", 0.8f, 2.2f);
        foe("miswrought", 0.7f, 1.9f);
        foe("mother_fragment", 1.0f, 1.2f);
        foe("glyph_wraith", 0.8f, 1.6f);
        foe("ash_raven", 0.6f, 0.6f);
        foe("field_clerk", 0.6f, 1.9f);
        foe("chalk_hound", 0.8f, 0.9f);
        foe("captive", 0.6f, 1.8f);
        // The listener and the silence door are MISC fixtures built inline rather than through
        // foe(). They land in neither map and are reached only through LISTENER and DOOR.
        LISTENER = REG.register("listener", () -> EntityType.Builder
                .<Figures.Listener>m_20704_(Figures.Listener::new, MobCategory.MISC)
                .m_20699_(0.6f, 1.8f).m_20716_().m_20719_().m_20702_(10).m_20712_("listener"));
        DOOR = REG.register("silence_door", () -> EntityType.Builder
                .<Figures.Door>m_20704_(Figures.Door::new, MobCategory.MISC)
                .m_20699_(3f, 5f).m_20716_().m_20719_().m_20702_(10).m_20712_("silence_door"));
    }

    /**
     * Call this once, with the bus that should hold the registry and both listeners.
     */
    public static void init(IEventBus bus) {
        REG.register(bus);
        bus.addListener(Mobs::attributes);
        bus.addListener(Mobs::placements);
    }

    /**
     * Every boss receives the same six values. Lesser foes share 24.0 on f_22277_ and then get
     * their own set by id. Of the fixtures, only LISTENER gets an attribute set, a single 20.0 on
     * f_22276_.
     */
    static void attributes(EntityAttributeCreationEvent e) {
        for (String id : BOSSES) {
            e.put(BOSS.get(id).get(), Monster.m_33035_()
                    .m_22268_(Attributes.f_22276_, 300.0D)
                    .m_22268_(Attributes.f_22281_, 8.0D)
                    .m_22268_(Attributes.f_22279_, 0.25D)
                    .m_22268_(Attributes.f_22277_, 40.0D)
                    .m_22268_(Attributes.f_22278_, 0.9D)
                    .m_22268_(Attributes.f_22284_, 6.0D).m_22265_());
        }
        for (String id : LESSER) {
            // The shared base value is set first, and the switch then adds the per-id values on
            // the same builder.
            AttributeSupplier.Builder b = Monster.m_33035_().m_22268_(Attributes.f_22277_, 24.0D);
            switch (id) {
                case "miswrought" -> b.m_22268_(Attributes.f_22276_, 24.0D)
                        .m_22268_(Attributes.f_22281_, 4.0D)
                        .m_22268_(Attributes.f_22279_, 0.22D);
                case "mother_fragment" -> b.m_22268_(Attributes.f_22276_, 30.0D)
                        .m_22268_(Attributes.f_22281_, 3.0D)
                        .m_22268_(Attributes.f_22279_, 0.0D)
                        .m_22268_(Attributes.f_22278_, 1.0D);
                case "glyph_wraith" -> b.m_22268_(Attributes.f_22276_, 18.0D)
                        .m_22268_(Attributes.f_22281_, 3.0D)
                        .m_22268_(Attributes.f_22279_, 0.24D)
                        .m_22268_(Attributes.f_22280_, 0.4D);
                case "ash_raven" -> b.m_22268_(Attributes.f_22276_, 8.0D)
                        .m_22268_(Attributes.f_22281_, 2.0D)
                        .m_22268_(Attributes.f_22279_, 0.30D)
                        .m_22268_(Attributes.f_22280_, 0.6D);
                case "field_clerk" -> b.m_22268_(Attributes.f_22276_, 26.0D)
                        .m_22268_(Attributes.f_22281_, 5.0D)
                        .m_22268_(Attributes.f_22279_, 0.27D)
                        .m_22268_(Attributes.f_22284_, 4.0D);
                case "chalk_hound" -> b.m_22268_(Attributes.f_22276_, 16.0D)
                        .m_22268_(Attributes.f_22281_, 4.0D)
                        .m_22268_(Attributes.f_22279_, 0.36D);
                // Only captive reaches this branch, since it is the one LESSER id without its own
                // case. It gets 20.0, 0.0 and 0.20 on the same three attributes that miswrought
                // uses.
                default -> b.m_22268_(Attributes.f_22276_, 20.0D)
                        .m_22268_(Attributes.f_22281_, 0.0D)
                        .m_22268_(Attributes.f_22279_, 0.20D);
            }
            e.put(FOE.get(id).get(), b.m_22265_());
        }
        e.put(LISTENER.get(), Monster.m_33035_().m_22268_(Attributes.f_22276_, 20.0D).m_22265_());
    }

    /**
     * Only these three foes get spawn rules. Each REPLACE overrides whatever rule was registered
     * for that type earlier.
     */
    static void placements(SpawnPlacementRegisterEvent e) {
        for (String id : List.of("glyph_wraith", "chalk_hound", "ash_raven")) {
            // Because && binds tighter than ||, any non-natural spawn is always allowed, while a
            // natural one needs both Config.on("lesser_foes") and the Monster.m_219019_ check. For
            // example, a natural spawn with the config off is refused without that check ever
            // running.
            e.register(FOE.get(id).get(),
                    SpawnPlacements.Type.ON_GROUND,
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (type, level, reason, pos, rand) ->
                            reason != MobSpawnType.NATURAL
                                    || Config.on("lesser_foes")
                                    && Monster.m_219019_(type, level, reason, pos, rand),
                    SpawnPlacementRegisterEvent.Operation.REPLACE);
        }
    }
}

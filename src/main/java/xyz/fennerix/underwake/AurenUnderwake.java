/*
 * Mod entry point that holds the Underwake dimension key, the common config flag that gates
 * Wake-doors, and deferred registers for the blocks, their items and the two world-gen features.
 * The constructor attaches the registers to the mod event bus and registers the config. It also
 * adds the command listener to the game event bus. WakeDoorBlock, Chambers and both features read
 * the static handles declared here.
 */
package xyz.fennerix.underwake;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(AurenUnderwake.MOD_ID)
public final class AurenUnderwake {

    public static final String MOD_ID = "auren_underwake";
    public static final Logger LOG = LoggerFactory.getLogger("AurenUnderwake");

    /** The Underwake dimension: {@code auren_underwake:underwake}. */
    public static final ResourceKey<Level> UNDERWAKE = ResourceKey.m_135785_(
        Registries.f_256858_, new ResourceLocation(MOD_ID, "underwake"));

    // --- config: disabled by default ---------------------------------------

    public static final String FILE = "auren-underwake.toml";
    public static final ForgeConfigSpec SPEC;
    /**
     * WakeDoorBlock reads this on every use outside the Underwake. It defaults to false, so every
     * door stays shut until the config changes; the visit command does not consult it.
     */
    public static final ForgeConfigSpec.BooleanValue ENABLED;

    static {
        // define sits between push and pop so the key becomes underwake.enabled, and build comes
        // last so SPEC contains it.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("The Underwake can be entered (through a Wake-door whose seal stands"
                + " open). Off: every Wake-door is a wall.").push("underwake");
        ENABLED = b.define("enabled", false);
        b.pop();
        SPEC = b.build();
    }

    // --- registration ------------------------------------------------------

    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, MOD_ID);
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);
    private static final DeferredRegister<Feature<?>> FEATURES = DeferredRegister.create(ForgeRegistries.FEATURES, MOD_ID);

    public static final RegistryObject<Block> AIR_RIVER = BLOCKS.register("air_river",
        AirRiverBlock::new);
    public static final RegistryObject<Block> WAKE_DOOR = BLOCKS.register("wake_door",
        WakeDoorBlock::new);
    public static final RegistryObject<Block> WAKE_STONE = BLOCKS.register("wake_stone",
        () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_152559_)));

    /**
     * The supplier calls WAKE_DOOR.get(), which only resolves once blocks are registered; Forge
     * registers blocks before items.
     */
    public static final RegistryObject<Item> WAKE_DOOR_ITEM = ITEMS.register("wake_door",
        () -> new BlockItem(WAKE_DOOR.get(), new Item.Properties()));
    public static final RegistryObject<Item> WAKE_STONE_ITEM = ITEMS.register("wake_stone",
        () -> new BlockItem(WAKE_STONE.get(), new Item.Properties()));

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> HANGING_TREE =
        FEATURES.register("hanging_tree", HangingTreeFeature::new);
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> RIVER =
        FEATURES.register("air_river", AirRiverFeature::new);

    public AurenUnderwake() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        BLOCKS.register(bus);
        ITEMS.register(bus);
        FEATURES.register(bus);
        // ENABLED.get() reads the file registered here, and it throws if called before the config
        // has loaded.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SPEC, FILE);
        // RegisterCommandsEvent fires on the game bus, not the mod bus, so the listener goes
        // there.
        MinecraftForge.EVENT_BUS.addListener(this::commands);
    }

    /** /underwake chamber place <seal>: raise a chamber shell centred on the
     *  player; its place is then set in config/auren/eard/seals.json.
     *  /underwake visit: go to the Underwake at the player's x/z, standing on
     *  a Wake-door. Both need permission level 3. */
    private void commands(RegisterCommandsEvent e) {
        e.getDispatcher().register(Commands
            .m_82127_("underwake")
            .requires(s -> s.m_6761_(3))
            .then(Commands.m_82127_("chamber")
                .then(Commands.m_82127_("place")
                    .then(Commands.m_82129_("seal", IntegerArgumentType.integer(1, 7))
                        .executes(c -> {
                            // The seal argument is limited to 1..7, the indices of WakeDoorBlock's
                            // named seals, so a placed chamber door never carries seal 0.
                            net.minecraft.server.level.ServerPlayer p =
                                c.getSource().m_81375_();
                            // The chamber is centred on the player's block position. Its floor is
                            // therefore the layer just under their feet, and the Wake-door lands
                            // directly beneath them.
                            Chambers.place(p.m_284548_(), p.m_20183_(),
                                IntegerArgumentType.getInteger(c, "seal"));
                            c.getSource().m_288197_(
                                () -> net.minecraft.network.chat.Component.m_237113_(
                                    "the shell of chamber "
                                        + IntegerArgumentType.getInteger(c, "seal")
                                        + " stands here; set its place in"
                                        + " config/auren/eard/seals.json"), true);
                            return 1;
                        }))))
            .then(Commands.m_82127_("visit").executes(c -> {
                net.minecraft.server.level.ServerPlayer p =
                    c.getSource().m_81375_();
                net.minecraft.server.level.ServerLevel wake =
                    p.f_8924_.m_129880_(UNDERWAKE);
                // The Underwake lookup can give null; the command then reports and returns 0
                // instead of teleporting.
                if (wake == null) {
                    c.getSource().m_81352_(net.minecraft.network.chat.Component
                        .m_237113_("the Underwake is not in this world's"
                            + " dimensions"));
                    return 0;
                }
                // Unlike the door, visit uses the player's own x/z without dividing by 8, and it
                // ignores both the config flag and the seals.
                net.minecraft.core.BlockPos at = WakeDoorBlock.arrival(wake,
                    p.m_146903_(), p.m_146907_());
                // A default-state door with seal 0 goes under the arrival point. Inside the
                // Underwake the seal is never read, so this door always leads back out.
                wake.m_46597_(at.m_7495_(), WAKE_DOOR.get().m_49966_());
                p.m_8999_(wake, at.m_123341_() + 0.5, at.m_123342_(),
                    at.m_123343_() + 0.5, p.m_146908_(), 0);
                return 1;
            })));
    }
}

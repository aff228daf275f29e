/*
 * Registers the Otherworld's blocks, items and crown entity on deferred registers under the auren
 * namespace. It also defines the block and item classes, whose behaviour depends on Ow switches
 * and on whether a line is felt at a block. register must be given the event bus for any entry to
 * exist, and it also supplies the entity's attributes. The holy well and the line-flowers share
 * onLine, which asks Lines for a felt line only in one dimension and while Lines is active. Well
 * and cloutie events are reported to Wells, and sounds come from OwSounds by key.
 */
package xyz.fennerix.auren.otherworld;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemNameBlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import xyz.fennerix.auren.aedre.Lines;

/**
 * Part II's content: the crown boss, the hazel rod, the holy well, the cloutie and the three
 * line-flowers with their seeds and flowers.
 */
public final class OwContent {

    /**
     * These registers are filled by the static fields below and take effect only when register
     * passes them the bus.
     */
    static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "auren");
    static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "auren");
    static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "auren");

    /**
     * Registered as crown_numen, not under the field's name; its attributes come from the listener
     * in register.
     */
    public static final RegistryObject<EntityType<CrownBoss>> CROWN_BOSS = ENTITIES.register("crown_numen",
            () -> EntityType.Builder.<CrownBoss>m_20704_(CrownBoss::new, MobCategory.MISC)
                    .m_20699_(1.4F, 3.8F).m_20702_(10)
                    .m_20712_("auren:crown_numen"));

    public static final RegistryObject<Item> HAZEL_ROD = ITEMS.register("hazel_rod",
            () -> new HazelRod(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Block> HOLY_WELL = BLOCKS.register("holy_well",
            () -> new HolyWell(BlockBehaviour.Properties.m_60926_(Blocks.f_50079_).m_60955_()));
    /**
     * The supplier calls HOLY_WELL.get(), so it must not run before the block is registered;
     * keeping it inside the supplier defers that call past class loading.
     */
    public static final RegistryObject<Item> HOLY_WELL_ITEM = ITEMS.register("holy_well",
            () -> new BlockItem(HOLY_WELL.get(), new Item.Properties()));

    public static final RegistryObject<Block> CLOUTIE = BLOCKS.register("cloutie",
            () -> new Cloutie(BlockBehaviour.Properties.m_60926_(Blocks.f_50336_).m_60910_().m_60966_().m_60955_()));
    public static final RegistryObject<Item> CLOUTIE_ITEM = ITEMS.register("cloutie",
            () -> new CloutieItem(new Item.Properties().m_41487_(16)));

    // ---- the three line-flowers ----

    public static final RegistryObject<Block> BLUEBELL = flower("bluebell");
    /**
     * Each flower gets its own LineFlower block from flower(), all with the same properties; only
     * the registry name differs.
     */
    public static final RegistryObject<Block> FOXGLOVE = flower("foxglove");
    public static final RegistryObject<Block> WYRDBLOOM = flower("wyrdbloom");

    /**
     * The bulb and seed items place their flower block; the three plain flower items below have no
     * behaviour of their own.
     */
    public static final RegistryObject<Item> BLUEBELL_BULB = ITEMS.register("bluebell_bulb",
            () -> new ItemNameBlockItem(BLUEBELL.get(), new Item.Properties()));
    public static final RegistryObject<Item> FOXGLOVE_SEED = ITEMS.register("foxglove_seed",
            () -> new ItemNameBlockItem(FOXGLOVE.get(), new Item.Properties()));
    public static final RegistryObject<Item> WYRDBLOOM_SEED = ITEMS.register("wyrdbloom_seed",
            () -> new ItemNameBlockItem(WYRDBLOOM.get(), new Item.Properties()));
    public static final RegistryObject<Item> BLUEBELL_FLOWER = ITEMS.register("bluebell_flower", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> FOXGLOVE_FLOWER = ITEMS.register("foxglove_flower", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> WYRDBLOOM_FLOWER = ITEMS.register("wyrdbloom_flower", () -> new Item(new Item.Properties()));

    /**
     * Shared by the three flower fields, so changing these properties changes all three blocks.
     */
    static RegistryObject<Block> flower(String name) {
        return BLOCKS.register(name,
                () -> new LineFlower(BlockBehaviour.Properties.m_60926_(Blocks.f_50112_).m_60977_()));
    }

    /**
     * Call once with the bus; the listener puts CrownBoss.attributes() for CROWN_BOSS when the
     * attribute event fires.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        ENTITIES.register(bus);
        bus.addListener((EntityAttributeCreationEvent e) ->
                e.put(CROWN_BOSS.get(), CrownBoss.attributes().m_22265_()));
    }

    /** Whether a line is felt at the centre of this block, in the overworld while the lines are active. */
    static boolean onLine(Level level, BlockPos pos) {
        // The dimension is checked first and Lines.active() next, so Lines.felt is asked only in
        // that dimension while active. felt gets two of the block's coordinates plus 0.5 each, and
        // any non-null result counts as a line.
        return level.m_46472_() == Level.f_46428_ && Lines.active()
                && Lines.felt(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5) != null;
    }

    /** The hazel rod: held up like a spyglass for as long as the player keeps using it. */
    public static final class HazelRod extends Item {
        HazelRod(Properties p) { super(p); }

        @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.SPYGLASS; }
        @Override public int m_8105_(ItemStack stack) { return 72000; }

        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            // On the server with lines.hazel off, the rod returns the held stack at once without
            // calling m_6672_.
            if (!level.f_46443_ && !Ow.on("lines.hazel")) {
                return InteractionResultHolder.m_19098_(player.m_21120_(hand));
            }
            // The client always starts using the rod; the server only while lines.hazel is on.
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(player.m_21120_(hand));
        }
    }

    /**
     * The holy well: wakes when placed on a felt line with still water close by, while lines.wells
     * is on, and is then tracked by {@link Wells} until it goes.
     */
    public static final class HolyWell extends Block {

        /**
         * Records whether the well woke when placed; every new well starts at false.
         */
        public static final BooleanProperty AWAKE = BooleanProperty.m_61465_("awake");

        HolyWell(BlockBehaviour.Properties p) {
            super(p);
            m_49959_(m_49966_().m_61124_(AWAKE, false));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
            b.m_61104_(AWAKE);
        }

        static final VoxelShape SHAPE = Block.m_49796_(0, 0, 0, 16, 10, 16);

        @Override
        public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return SHAPE; }

        /** Whether a water source lies within two blocks round and up to two blocks below. */
        public static boolean water(Level level, BlockPos pos) {
            // Scans a 5 by 3 by 5 box, x and z from -2 to +2 and y from -2 to 0 around the well:
            // 75 positions, the well's own included. The first matching fluid returns true.
            for (BlockPos q : BlockPos.m_121940_(pos.m_7918_(-2, -2, -2), pos.m_7918_(2, 0, 2))) {
                if (level.m_6425_(q).m_192917_(Fluids.f_76193_) && level.m_6425_(q).m_76170_()) return true;
            }
            return false;
        }

        @Override
        public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity by, ItemStack stack) {
            // Only the server decides; on the client this does nothing.
            if (level.f_46443_ || !(level instanceof ServerLevel sl)) return;
            // Short-circuiting means onLine and the 75-position water scan run only while
            // lines.wells is on.
            boolean awake = Ow.on("lines.wells") && onLine(level, pos) && water(level, pos);
            // Written either way, so AWAKE always holds the result of this placement's check.
            level.m_46597_(pos, state.m_61124_(AWAKE, awake));
            if (awake) {
                // Only awake wells are handed to Wells, and only after the new state is set.
                Wells.add(sl, pos);
                level.m_5594_(null, pos, OwSounds.get("well.drop"),
                        SoundSource.BLOCKS, 0.8F, 0.8F);
            }
        }

        @Override
        public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
            // Forget the well unless it is only changing state.
            if (!level.f_46443_ && level instanceof ServerLevel sl && !next.m_60713_(this)) {
                // Called for any well replaced by another block on the server, whether or not it
                // ever woke, and before the super call.
                Wells.remove(sl, pos);
            }
            super.m_6810_(state, level, pos, next, moving);
        }
    }

    /** The cloutie: a rag tied beside a supporting block, gone when no side has one. */
    public static final class Cloutie extends Block {

        Cloutie(BlockBehaviour.Properties p) { super(p); }

        static final VoxelShape SHAPE = Block.m_49796_(5, 2, 5, 11, 14, 11);

        @Override
        public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return SHAPE; }

        @Override
        public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
            // It needs something to tie round on one of its sides.
            for (Direction d : Direction.values()) {
                BlockState n = level.m_8055_(pos.m_121945_(d));
                // Either tag on any of the six neighbours is enough. CloutieItem requires the same
                // pair on the clicked block, so a freshly tied cloutie always starts with support.
                if (n.m_204336_(BlockTags.f_13106_) || n.m_204336_(BlockTags.f_13035_)) return true;
            }
            return false;
        }

        @Override
        public BlockState m_7417_(BlockState s, Direction d, BlockState n, LevelAccessor l, BlockPos p, BlockPos np) {
            // On every neighbour change all six sides are rechecked; with no support left, the
            // cloutie becomes Blocks.f_50016_'s default state.
            return m_7898_(s, l, p) ? s : Blocks.f_50016_.m_49966_();
        }
    }

    /** Ties a cloutie onto the clicked face of a block it can hang from, and tells {@link Wells}. */
    public static final class CloutieItem extends Item {
        CloutieItem(Properties p) { super(p); }

        @Override
        public InteractionResult m_6225_(UseOnContext ctx) {
            Level level = ctx.m_43725_();
            BlockState clicked = level.m_8055_(ctx.m_8083_());
            // PASS leaves the click to other handling when the block carries neither tag.
            if (!clicked.m_204336_(BlockTags.f_13106_) && !clicked.m_204336_(BlockTags.f_13035_)) return InteractionResult.PASS;
            BlockPos at = ctx.m_8083_().m_121945_(ctx.m_43719_());
            // FAIL when the space beside the clicked face does not pass m_247087_, so whatever is
            // there is never replaced.
            if (!level.m_8055_(at).m_247087_()) return InteractionResult.FAIL;
            // The client reports success without changing anything; the server does the placing
            // below.
            if (level.f_46443_) return InteractionResult.SUCCESS;

            level.m_46597_(at, CLOUTIE.get().m_49966_());
            level.m_5594_(null, at, OwSounds.get("cloutie.tie"),
                    SoundSource.BLOCKS, 0.7F, 1.0F);
            // Wells.cloutie is told only when the user is a ServerPlayer; any other use still
            // places the block and takes the item.
            if (ctx.m_43723_() instanceof ServerPlayer p) Wells.cloutie(p, at);
            // One item is taken per cloutie tied, after the block and sound.
            ctx.m_43722_().m_41774_(1);
            return InteractionResult.CONSUME;
        }
    }

    /**
     * A line-flower: grows through three ages only where a line is felt, and withers away from one,
     * while lines.flowers is on.
     */
    public static final class LineFlower extends BushBlock {

        /**
         * Reuses an existing block-state property; m_6724_ below limits growth to ages 0 to 2.
         */
        public static final IntegerProperty AGE = BlockStateProperties.f_61406_;

        LineFlower(BlockBehaviour.Properties p) {
            super(p);
            m_49959_(m_49966_().m_61124_(AGE, 0));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
            b.m_61104_(AGE);
        }

        static final VoxelShape SHAPE = Block.m_49796_(4, 0, 4, 12, 12, 12);

        @Override
        public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return SHAPE; }

        /**
         * True only for ages 0 and 1, so age 2 is the last a flower reaches through the tick
         * below.
         */
        @Override
        public boolean m_6724_(BlockState state) { return state.m_61143_(AGE) < 2; }

        @Override
        public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            // With lines.flowers off the tick does nothing, so flowers neither grow nor wither.
            if (!Ow.on("lines.flowers")) return;
            if (!onLine(level, pos)) {
                // Off a line the flower withers.
                level.m_46597_(pos, Blocks.f_50036_.m_49966_());
                return;
            }
            // One chance in three per tick, when m_188503_(3) returns 0, to raise the age by one.
            if (random.m_188503_(3) == 0) {
                level.m_46597_(pos, state.m_61124_(AGE, state.m_61143_(AGE) + 1));
                // This reads the old state, so the sound plays on the step from age 1 to 2, not on
                // the step from 0 to 1.
                if (state.m_61143_(AGE) == 1) {
                    level.m_5594_(null, pos, OwSounds.get("flower.open"),
                            SoundSource.BLOCKS, 0.5F, 1.2F);
                }
            }
        }
    }

    private OwContent() {}
}

/*
 * Declares the handheld tools, ritual materials, drawn lines and ward-placing blocks, each
 * registered through AurenBlot.ITEMS or AurenBlot.BLOCKS with a supplier that builds the object
 * only when its registry fires. Tool turns a right-click into a server-side action chosen by its
 * action word: a sound, a knot count kept on the stack, or a glow on nearby entities from two
 * other namespaces. The use then ends with a cooldown and a report to Ritual.heard. Line blocks
 * lie one pixel high and drop out when the block below stops giving a sturdy top face. WardThing
 * records a ward in Wards when placed and clears it when replaced by a different block.
 */
package xyz.fennerix.blot;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import xyz.fennerix.auren.api.AurenApi;

/** Handheld tools, lines and ward blocks. */
public final class Tools {

    // ── Handheld tools ──
    public static final RegistryObject<Item> HANDBELL =
            AurenBlot.ITEMS.register("handbell", () -> new Tool("bell", new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> RITE_BOOK =
            AurenBlot.ITEMS.register("rite_book", () -> new Tool("read", new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> STANG =
            AurenBlot.ITEMS.register("stang", () -> new Tool("call", new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> BULL_ROARER =
            AurenBlot.ITEMS.register("bull_roarer", () -> new Tool("call", new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> BESOM =
            AurenBlot.ITEMS.register("besom", () -> new Tool("sweep", new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> KNOT_CORD =
            AurenBlot.ITEMS.register("knot_cord", () -> new Tool("knot", new Item.Properties().m_41487_(1)));
    /**
     * The only tool that stacks, up to 16; every other tool is limited to one per stack.
     */
    public static final RegistryObject<Item> HAG_STONE =
            AurenBlot.ITEMS.register("hag_stone", () -> new Tool("sight", new Item.Properties().m_41487_(16)));

    // ── Materials: salt, ash, beans; and the mask ──
    public static final RegistryObject<Item> SALT =
            AurenBlot.ITEMS.register("salt", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> ASH =
            AurenBlot.ITEMS.register("ash", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> BLACK_BEANS =
            AurenBlot.ITEMS.register("black_beans", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> GUISING_MASK =
            AurenBlot.ITEMS.register("guising_mask", () -> new MaskItem(new Item.Properties().m_41487_(1)));

    // ── Lines (a thin layer that needs a sturdy block below) ──
    public static final RegistryObject<Block> SALT_LINE = AurenBlot.BLOCKS.register("salt_line", () ->
            new Line(BlockBehaviour.Properties.m_60926_(Blocks.f_50336_).m_60910_().m_60966_()));
    /**
     * Each line copies the properties of a vanilla block through m_60926_, then turns off
     * collision and makes breaking instant, so entities pass through lines.
     */
    public static final RegistryObject<Block> ASH_LINE = AurenBlot.BLOCKS.register("ash_line", () ->
            new Line(BlockBehaviour.Properties.m_60926_(Blocks.f_50343_).m_60910_().m_60966_()));
    public static final RegistryObject<Block> CHALK_LINE = AurenBlot.BLOCKS.register("chalk_line", () ->
            new Line(BlockBehaviour.Properties.m_60926_(Blocks.f_50336_).m_60910_().m_60966_()));

    /**
     * SALT_LINE.get() runs inside the supplier, so the block is looked up only when the item is
     * built during item registration, never while this class initializes.
     */
    public static final RegistryObject<Item> SALT_LINE_ITEM = AurenBlot.ITEMS.register("salt_line",
            () -> new BlockItem(SALT_LINE.get(), new Item.Properties()));
    public static final RegistryObject<Item> ASH_LINE_ITEM = AurenBlot.ITEMS.register("ash_line",
            () -> new BlockItem(ASH_LINE.get(), new Item.Properties()));
    public static final RegistryObject<Item> CHALK_LINE_ITEM = AurenBlot.ITEMS.register("chalk_line",
            () -> new BlockItem(CHALK_LINE.get(), new Item.Properties()));

    // ── Things that ward where they stand ──
    public static final RegistryObject<Block> WITCH_BOTTLE = AurenBlot.BLOCKS.register("witch_bottle", () ->
            new WardThing("witch", 8, BlockBehaviour.Properties.m_60926_(Blocks.f_50058_).m_60955_()));
    /**
     * The second constructor argument is the ward radius later handed to Wards.add: the hung hag
     * stone covers 4 blocks, the bottle and horseshoe 8.
     */
    public static final RegistryObject<Block> HORSESHOE = AurenBlot.BLOCKS.register("horseshoe", () ->
            new WardThing("fey", 8, BlockBehaviour.Properties.m_60926_(Blocks.f_50183_).m_60955_().m_60910_()));
    public static final RegistryObject<Block> HAG_STONE_HUNG = AurenBlot.BLOCKS.register("hag_stone_hung", () ->
            new WardThing("mare", 4, BlockBehaviour.Properties.m_60926_(Blocks.f_50069_).m_60955_().m_60910_()));

    public static final RegistryObject<Item> WITCH_BOTTLE_ITEM = AurenBlot.ITEMS.register("witch_bottle",
            () -> new BlockItem(WITCH_BOTTLE.get(), new Item.Properties()));
    public static final RegistryObject<Item> HORSESHOE_ITEM = AurenBlot.ITEMS.register("horseshoe",
            () -> new BlockItem(HORSESHOE.get(), new Item.Properties()));
    public static final RegistryObject<Item> HAG_STONE_HUNG_ITEM = AurenBlot.ITEMS.register("hag_stone_hung",
            () -> new BlockItem(HAG_STONE_HUNG.get(), new Item.Properties()));

    /**
     * Calling this forces the class to initialize, which runs every register call in the static
     * fields above; it has to be called before the deferred registers fire.
     */
    static void init() {}

    public static final class Tool extends Item {
        /**
         * Action word fixed at registration; the switch in the use handler and Ritual.heard both
         * receive it.
         */
        final String does;
        Tool(String does, Item.Properties p) { super(p); this.does = does; }

        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.m_21120_(hand);
            // Everything happens on the server for a real player; the client side returns at once
            // with no effect.
            if (level.f_46443_ || !(player instanceof ServerPlayer sp)) return InteractionResultHolder.m_19090_(stack);
            // With the TOOLS config off, the tool does nothing and sets no cooldown.
            if (!BlotConfig.TOOLS.get()) return InteractionResultHolder.m_19098_(stack);
            ItemCooldowns cd = sp.m_36335_();
            // While on cooldown the use is refused before any sound, stack change or report.
            if (cd.m_41519_(this)) return InteractionResultHolder.m_19100_(stack);

            switch (does) {
                case "bell" -> level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11699_,
                        SoundSource.PLAYERS, 0.6f, 1.8f);
                case "read" -> level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11713_,
                        SoundSource.PLAYERS, 0.8f, 1.0f);
                case "call" -> {
                    // The bull-roarer has its own sound; the stang another.
                    level.m_5594_(null, sp.m_20183_(),
                            this == BULL_ROARER.get() ? SoundEvents.f_11886_ : SoundEvents.f_11668_,
                            SoundSource.PLAYERS, 0.6f, 0.5f);
                }
                case "sweep" -> level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11988_,
                        SoundSource.PLAYERS, 0.7f, 1.4f);
                case "knot" -> {
                    // A cord holds at most nine knots.
                    var tag = stack.m_41784_();
                    // A stack without a knots key reads 0, so the first use writes 1; at 9 the use
                    // returns early with no sound, no cooldown and no report to Ritual.
                    int knots = tag.m_128451_("knots");
                    if (knots >= 9) return InteractionResultHolder.m_19098_(stack);
                    tag.m_128405_("knots", knots + 1);
                    level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12087_,
                            SoundSource.PLAYERS, 0.7f, 1.0f);
                }
                case "sight" -> {
                    // Makes nearby wiht and elfhame creatures glow.
                    for (LivingEntity e : level.m_6443_(LivingEntity.class,
                            new AABB(sp.m_20183_()).m_82400_(24),
                            e -> {
                                // Matches on the namespace of the entity type's registry key, so
                                // every type from auren_wiht or auren_elfhame qualifies and a type
                                // with no key is skipped. The search box is the player's block
                                // cell grown 24 blocks each way, 49 blocks across.
                                ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
                                return id != null && (id.m_135827_().equals("auren_wiht")
                                        || id.m_135827_().equals("auren_elfhame"));
                            })) {
                        // 200 ticks is ten seconds; the two false flags make the effect
                        // non-ambient and hide its particles.
                        e.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 200, 0, false, false));
                    }
                    cd.m_41524_(this, 600);
                }
            }
            if (!cd.m_41519_(this)) cd.m_41524_(this, 10);
            // Every use that gets this far reports its action word to Ritual, with an empty third
            // argument.
            Ritual.heard(sp, does, "");
            return InteractionResultHolder.m_19096_(stack);
        }
    }

    /**
     * Worn in the head slot; right-click delegates to the Equipable helper m_269277_, which equips
     * it into the slot m_40402_ reports.
     */
    public static final class MaskItem extends Item implements Equipable {
        MaskItem(Item.Properties p) { super(p); }
        @Override public EquipmentSlot m_40402_() { return EquipmentSlot.HEAD; }
        @Override public InteractionResultHolder<ItemStack> m_7203_(Level level,
                Player p, InteractionHand hand) {
            return m_269277_(this, level, p, hand);
        }
    }

    /** A single stroke across a block face. */
    public static final class Line extends Block {
        Line(BlockBehaviour.Properties p) { super(p); }

        /**
         * One pixel tall across the whole face: 16 by 1 by 16, in sixteenths of a block.
         */
        static final VoxelShape SHAPE = Block.m_49796_(0, 0, 0, 16, 1, 16);
        @Override public VoxelShape m_5940_(BlockState s, BlockGetter l,
                BlockPos p, CollisionContext c) { return SHAPE; }

        /**
         * The line may stand only where the block below presents a sturdy upward face.
         */
        @Override public boolean m_7898_(BlockState state, LevelReader level,
                BlockPos pos) {
            return level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP);
        }

        @Override public BlockState m_7417_(BlockState state, Direction f, BlockState n,
                LevelAccessor level, BlockPos pos,
                BlockPos nPos) {
            // Re-checked when a neighbour changes; once support is lost the line is swapped for
            // the default state of Blocks.f_50016_.
            return m_7898_(state, level, pos) ? state : Blocks.f_50016_.m_49966_();
        }
    }

    /** Set down with intent — the placer is remembered, and the ward holds there until broken. */
    public static final class WardThing extends Block {
        /**
         * Kind string written into each Wards entry and matched later by Wards.warded.
         */
        final String kind;
        final int radius;
        WardThing(String kind, int radius, BlockBehaviour.Properties p) {
            super(p); this.kind = kind; this.radius = radius;
        }

        /**
         * An 8 by 10 by 8 box centred on the block's footprint, in sixteenths.
         */
        static final VoxelShape SHAPE = Block.m_49796_(4, 0, 4, 12, 10, 12);
        @Override public VoxelShape m_5940_(BlockState s, BlockGetter l,
                BlockPos p, CollisionContext c) { return SHAPE; }

        @Override public void m_6402_(Level level, BlockPos pos, BlockState state,
                LivingEntity placer, ItemStack stack) {
            // Recorded only on the server and only while the WARDS config is on; a block placed
            // with it off leaves no entry, though removal below runs either way.
            if (level instanceof ServerLevel sl && BlotConfig.WARDS.get()) {
                // Long.MAX_VALUE >> 1 is about 4.6e18 ticks, so the expiry test in Wards.warded
                // never prunes this entry and the ward lasts until the block goes. A placer that
                // isn't a ServerPlayer is stored with an empty by.
                Wards.add(sl, pos, kind, radius, Long.MAX_VALUE >> 1,
                        placer instanceof ServerPlayer sp ? AurenApi.characterId(sp) : "");
            }
        }

        @Override public void m_6810_(BlockState state, Level level, BlockPos pos,
                BlockState next, boolean moving) {
            // A new state of this same block keeps the ward; any other replacement deletes the
            // entry for this position and kind.
            if (level instanceof ServerLevel sl && !next.m_60713_(this)) Wards.remove(sl, pos, kind);
            super.m_6810_(state, level, pos, next, moving);
        }
    }

    private Tools() {}
}

/*
 * Registers the awakening's blocks and items on Content.BLOCKS and Content.ITEMS as static
 * RegistryObject fields, so every register call runs when the class is initialised, which init
 * triggers. Nested classes give the custom behaviour: relic marks report to Relics while carried,
 * the wended fire stays only on a sturdy top face, both spent torch forms pass their use to the
 * shared relight helper with the lit state to place, and Station blocks open a Stations screen
 * behind a Config feature. Block items call get() on their block only inside the item supplier, so
 * the block is resolved when the item is built.
 */
package xyz.fennerix.wending;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.RegistryObject;

/**
 * The blocks and items of the awakening: fire, spent torches, lanterns, the book, the home stations,
 * brasswork parts and relics.
 */
public final class AwakeningContent {

    /** The wended fire. */
    public static final RegistryObject<Block> WENDED_FIRE = Content.BLOCKS.register("wended_fire", WendedFire::new);

    /** A torch that has gone out and gives no light. */
    public static final RegistryObject<Block> SPENT_TORCH =
            Content.BLOCKS.register("spent_torch", () -> new SpentTorch(BlockBehaviour.Properties.m_60926_(Blocks.f_50081_).m_60953_((s) -> 0)));
    /**
     * Uses the same (s) -> 0 lambda as the standing form and takes its drops from SPENT_TORCH
     * through lootFrom, so both forms share one loot table.
     */
    public static final RegistryObject<Block> SPENT_WALL_TORCH =
            Content.BLOCKS.register("spent_wall_torch", () -> new SpentWallTorch(BlockBehaviour.Properties.m_60926_(Blocks.f_50082_).m_60953_((s) -> 0).lootFrom(SPENT_TORCH)));

    /** The lanterns, one per kind. */
    public static final RegistryObject<Item> HORN_LANTERN = Content.ITEMS.register("horn_lantern", () -> new LanternItem("horn"));
    public static final RegistryObject<Item> BRASS_LANTERN = Content.ITEMS.register("brass_lantern", () -> new LanternItem("brass"));
    /**
     * Despite its solith_glass id this is a LanternItem of kind "solith", built the same way as
     * the horn and brass lanterns.
     */
    public static final RegistryObject<Item> SOLITH_GLASS = Content.ITEMS.register("solith_glass", () -> new LanternItem("solith"));

    /** The waterskin. */
    public static final RegistryObject<Item> WATERSKIN = Content.ITEMS.register("waterskin", WaterskinItem::new);

    /** The Unfinished Work, its formula pages and fragments. */
    public static final RegistryObject<Item> BOOK = Content.ITEMS.register("unfinished_work", BookItem::new);
    /**
     * The two page items differ only in the boolean passed to PageItem: false for the formula
     * page, true for the fragment.
     */
    public static final RegistryObject<Item> FORMULA_PAGE = Content.ITEMS.register("formula_page", () -> new PageItem(false));
    public static final RegistryObject<Item> FRAGMENT = Content.ITEMS.register("fragment", () -> new PageItem(true));

    /** The three home stations — one block item each, opening a Stations screen. */
    public static final RegistryObject<Block> SCRIBE_DESK = Content.BLOCKS.register("scribes_desk",
            () -> new Station(BlockBehaviour.Properties.m_60926_(Blocks.f_50621_), "desk", "scribe"));
    /**
     * Item and block share the id scribes_desk; the block is fetched with get() inside the
     * supplier, so it is resolved when the item is constructed.
     */
    public static final RegistryObject<Item> SCRIBE_DESK_ITEM = Content.ITEMS.register("scribes_desk", () -> new BlockItem(SCRIBE_DESK.get(), new Item.Properties()));
    /**
     * Station takes the screen first and the Config feature second: the library uses "library" for
     * both, while the desk pairs screen "desk" with feature "scribe" and the bench pairs
     * "artificer" with "brasswork".
     */
    public static final RegistryObject<Block> LIBRARY = Content.BLOCKS.register("house_library",
            () -> new Station(BlockBehaviour.Properties.m_60926_(Blocks.f_50624_), "library", "library"));
    public static final RegistryObject<Item> LIBRARY_ITEM = Content.ITEMS.register("house_library", () -> new BlockItem(LIBRARY.get(), new Item.Properties()));
    public static final RegistryObject<Block> ARTIFICERS_BENCH = Content.BLOCKS.register("artificers_bench",
            () -> new Station(BlockBehaviour.Properties.m_60926_(Blocks.f_50625_), "artificer", "brasswork"));
    public static final RegistryObject<Item> ARTIFICERS_BENCH_ITEM = Content.ITEMS.register("artificers_bench", () -> new BlockItem(ARTIFICERS_BENCH.get(), new Item.Properties()));

    /** Brasswork components. */
    public static final RegistryObject<Item> BRASS_ARM = Content.ITEMS.register("brasswork_arm", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> BRASS_LEG = Content.ITEMS.register("brasswork_leg", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> CLOCKWORK = Content.ITEMS.register("clockwork_parts", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> OIL = Content.ITEMS.register("clockwork_oil", () -> new Item(new Item.Properties().m_41487_(16)));
    public static final RegistryObject<Item> WENDING_BRASS = Content.ITEMS.register("wending_brass", () -> new Item(new Item.Properties()));

    /** Structure blocks. */
    public static final RegistryObject<Block> SILENCE_FLOOR = Content.BLOCKS.register("silence_floor",
            () -> new Block(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283811_).m_60913_(-1F, 3600000F).m_222994_().m_60953_((s) -> 15)));
    public static final RegistryObject<Block> SILENT_WOUND = Content.BLOCKS.register("silent_wound",
            () -> new Block(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283927_).m_60913_(-1F, 3600000F).m_222994_().m_60955_()));
    /**
     * Of the three structure blocks only the silent wound gets a block item in this class; the
     * silence floor and charging line are registered as blocks alone.
     */
    public static final RegistryObject<Item> SILENT_WOUND_ITEM = Content.ITEMS.register("silent_wound", () -> new BlockItem(SILENT_WOUND.get(), new Item.Properties()));
    public static final RegistryObject<Block> CHARGING_LINE = Content.BLOCKS.register("charging_line",
            () -> new Block(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283889_).m_60913_(3F, 6F).m_60953_((s) -> 9).m_222994_()));

    /** Relics — carried marks. */
    public static final RegistryObject<Item> VHARUKS_KEYSTONE = Content.ITEMS.register("vharuks_keystone", () -> new RelicMark("vharuks_keystone"));
    public static final RegistryObject<Item> MORVETHS_KEYHOLE = Content.ITEMS.register("morveths_keyhole", () -> new RelicMark("morveths_keyhole"));
    public static final RegistryObject<Item> NERAS_VESSEL = Content.ITEMS.register("neras_vessel", () -> new RelicMark("neras_vessel"));
    /**
     * A plain Item with rarity EPIC, not a RelicMark, so carrying it reports nothing to Relics and
     * it shows no lore line or forced glint.
     */
    public static final RegistryObject<Item> KINGS_CONFESSION = Content.ITEMS.register("kings_confession",
            () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));
    public static final RegistryObject<Item> WYRDWRIGHTS_BOOK = Content.ITEMS.register("wyrdwrights_book", () -> new RelicMark("wyrdwrights_book"));
    public static final RegistryObject<Item> SPENT_CROWN_STONE = Content.ITEMS.register("spent_crown_stone", () -> new RelicMark("spent_crown_stone"));
    public static final RegistryObject<Item> UNBINDING_THREAD = Content.ITEMS.register("unbinding_thread", () -> new Item(new Item.Properties().m_41487_(16)));
    /**
     * Registered under the id crown_signet though the field is CROWN_GIFT; like the confession it
     * is a plain Item, here with rarity RARE.
     */
    public static final RegistryObject<Item> CROWN_GIFT = Content.ITEMS.register("crown_signet",
            () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));

    /**
     * A relic mark: carrying it in the inventory reports it to {@link Relics}. Always glints and shows its lore line.
     */
    public static final class RelicMark extends Item {
        /**
         * Builds the lore key item.auren_wending.<relic>.lore; each registration passes its own
         * item id, e.g. "neras_vessel".
         */
        public final String relic;

        public RelicMark(String relic) {
            // Every mark gets the same property set, so the EPIC rarity is fixed here rather than
            // per registration.
            super(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
            this.relic = relic;
        }

        @Override
        public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
            // Server side only, checked once every 200 ticks.
            if (!level.f_46443_ && entity instanceof ServerPlayer p && level.m_46467_() % 200 == 0) {
                // The modulo test on m_46467_ lets a report through only at an exact multiple of
                // 200, e.g. 400 but not 401; Relics gets the stack itself, not just the relic id.
                Relics.held(p, stack);
            }
        }

        @Override
        public boolean m_5812_(ItemStack stack) {
            return true;
        }

        @Override
        public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
            // Adds exactly one line per call, keyed by relic; flag is never consulted, so the line
            // does not depend on it.
            lines.add(Component.m_237115_("item.auren_wending." + relic + ".lore")
                    .m_130944_(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC));
        }
    }

    // ---- Wended fire ----------------------------------------------------------------------------------

    public static final class WendedFire extends BaseFireBlock {
        public WendedFire() {
            super(BlockBehaviour.Properties.m_60926_(Blocks.f_50083_).m_222994_(), 1.5F);
        }

        @Override
        protected boolean m_7599_(BlockState state) {
            return false; // sets nothing alight
        }

        // Survives only on a block whose top face is sturdy.
        @Override
        public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
            // Only the block directly below pos is tested, against its UP face; blocks beside or
            // above never matter.
            return level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP);
        }

        @Override
        public BlockState m_7417_(BlockState state, Direction d, BlockState other, LevelAccessor level, BlockPos pos, BlockPos otherPos) {
            // Re-runs the survival test on every neighbour change whatever the direction d, so
            // losing the block underneath turns this fire into the default state of
            // Blocks.f_50016_ on that update.
            return m_7898_(state, level, pos) ? state : Blocks.f_50016_.m_49966_();
        }
    }

    // ---- Spent torches --------------------------------------------------------------------------------

    /** A spent torch: right-click with flint & steel or a fire charge and it becomes a torch again. */
    public static final class SpentTorch extends TorchBlock {
        public SpentTorch(BlockBehaviour.Properties p) {
            super(p, ParticleTypes.f_123762_);
        }

        /**
         * Spawns at most one particle per call, only when r.m_188503_(6) is 0, centred 0.5 in on x
         * and z, 0.65 up from the block's base and drifting up by 0.01.
         */
        @Override
        public void m_214162_(BlockState s, Level l, BlockPos p, RandomSource r) {
            if (r.m_188503_(6) == 0) // a tired flicker, not a blaze
                l.m_7106_(ParticleTypes.f_123762_, p.m_123341_() + 0.5, p.m_123342_() + 0.65, p.m_123343_() + 0.5, 0, 0.01, 0);
        }

        @Override
        public InteractionResult m_6227_(BlockState s, Level l, BlockPos p, Player who, InteractionHand hand, BlockHitResult hit) {
            // Relights to the default state of Blocks.f_50081_, the block SPENT_TORCH copied its
            // properties from, so the spent and lit forms pair up.
            return AwakeningContent.relight(l, p, who, hand, Blocks.f_50081_.m_49966_());
        }
    }

    /** The wall form of a spent torch. */
    public static final class SpentWallTorch extends WallTorchBlock {
        public SpentWallTorch(BlockBehaviour.Properties p) {
            super(p, ParticleTypes.f_123762_);
        }

        @Override
        public void m_214162_(BlockState s, Level l, BlockPos p, RandomSource r) {
            // No particles.
        }

        @Override
        public InteractionResult m_6227_(BlockState s, Level l, BlockPos p, Player who, InteractionHand hand, BlockHitResult hit) {
            // Copies the f_58119_ value from the spent state s onto the lit state so the relit
            // torch keeps the spent one's placement; without it the lit block would take that
            // property's default.
            return AwakeningContent.relight(l, p, who, hand,
                    Blocks.f_50082_.m_49966_().m_61124_(WallTorchBlock.f_58119_, s.m_61143_(WallTorchBlock.f_58119_)));
        }
    }

    /** Relights a spent torch with flint & steel (damaged) or a fire charge (consumed unless creative). */
    static InteractionResult relight(Level l, BlockPos p, Player who,
                                     InteractionHand hand, BlockState lit) {
        ItemStack stack = who.m_21120_(hand);
        // For any other item PASS is returned on both sides and the block is left untouched.
        if (!stack.m_150930_(Items.f_42409_) && !stack.m_150930_(Items.f_42613_)) return InteractionResult.PASS;
        // Placing the lit state, the sound and the item cost happen only where f_46443_ is false;
        // the other side only reports the result below.
        if (!l.f_46443_) {
            l.m_46597_(p, lit);
            l.m_5594_(null, p, SoundEvents.f_11942_, SoundSource.BLOCKS, 1, 1);
            // Flint & steel is tested first, so only the fire-charge branch looks at m_7500_; the
            // lambda hands the used hand to m_21190_ on the entity it is given.
            if (stack.m_150930_(Items.f_42409_)) stack.m_41622_(1, who, s -> s.m_21190_(hand));
            else if (!who.m_7500_()) stack.m_41774_(1);
        }
        return InteractionResult.m_19078_(l.f_46443_);
    }

    /** A home station: opens its Stations screen for a character when its feature is enabled. */
    public static final class Station extends Block {
        /**
         * Screen name passed to Stations.open, e.g. "desk" for the scribe's desk.
         */
        public final String screen;
        /**
         * Config key that must be on for the station to act, e.g. "brasswork" for the artificer's
         * bench; it need not match screen.
         */
        public final String feature;

        public Station(BlockBehaviour.Properties p, String screen, String feature) {
            super(p);
            this.screen = screen;
            this.feature = feature;
        }

        @Override
        public InteractionResult m_6227_(BlockState s, Level l, BlockPos pos, Player who, InteractionHand hand, BlockHitResult hit) {
            // The f_46443_ side answers SUCCESS before any check, so it can report success where
            // the other side returns PASS.
            if (l.f_46443_) return InteractionResult.SUCCESS;
            // Each gate yields PASS: a player that is not a ServerPlayer, the feature off in
            // Config, or no character id from Mana.
            if (!(who instanceof ServerPlayer p) || !Config.on(feature) || Mana.id(p) == null)
                return InteractionResult.PASS;
            try {
                // Stations.open refuses by throwing IllegalArgumentException; its message goes to
                // the player through m_5661_ with true, and the use still ends as CONSUME.
                Stations.open(p, screen, pos);
            } catch (IllegalArgumentException e) {
                p.m_5661_(Component.m_237113_(e.getMessage()), true);
            }
            return InteractionResult.CONSUME;
        }
    }

    private AwakeningContent() {
    }

    /**
     * Calling it loads the class and so runs every register call above; bus is never read.
     */
    public static void init(IEventBus bus) {
        // referenced for class-init
    }
}

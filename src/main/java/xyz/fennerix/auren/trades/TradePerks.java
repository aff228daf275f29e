/*
 * Applies the per-skill bonuses of the trade system by listening to block-break, damage, drop,
 * tick, fishing, breeding, bonemeal, anvil, crafting and smelting events. Every handler asks has()
 * whether the player holds an active trade with the named skill unlocked, and has() answers from a
 * per-player set cached in CACHE until invalidate() or logout clears it. Some effects cannot
 * happen inside the event, so they queue Runnables on NEXT_TICK, which onServerTick drains at the
 * end of each server tick. Tiered skills are always tested highest tier first, so tiers replace
 * each other instead of adding up.
 */
package xyz.fennerix.auren.trades;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AnvilRepairEvent;
import net.minecraftforge.event.entity.player.BonemealEvent;
import net.minecraftforge.event.entity.player.ItemFishedEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.auren.AurenMod;

// All the actual effects of the perks, in one place. Fake players never get
// perks. Perks only ever act on a character that currently HOLDS the matching
// trade (and has it active) and KNOWS the matching skill.
final class TradePerks {

    /**
     * Only static members, so no instances are made.
     */
    private TradePerks() {
    }

    // ---- cache ---------------------------------------------------------
    // player uuid -> set of "trade/skill" the player has unlocked
    private static final Map<UUID, Set<String>> CACHE = new HashMap<>();
    // player uuid -> last tick's food exhaustion (for Hearty)
    private static final Map<UUID, Float> LAST_EXHAUSTION = new HashMap<>();
    // player uuid -> last tick's remaining air (for Deep Breath)
    private static final Map<UUID, Integer> LAST_AIR = new HashMap<>();
    // recursion guard for Feller
    private static final Set<UUID> FELLING = new HashSet<>();
    // Work to run at the end of the next server tick.
    static final List<Runnable> NEXT_TICK = new ArrayList<>();

    /**
     * Forge's shared ore block tag, used by Prospector to pick out ore blocks.
     */
    private static final TagKey<Block> ORES = BlockTags.create(new ResourceLocation("forge", "ores"));
    // Smelted items that Thrifty Smelter may hand out extra copies of.
    private static final TagKey<Item> SMELTED = ItemTags.create(new ResourceLocation("auren_trades", "smith_smelted"));

    // Most logs a single Feller chop walks through.
    private static final int FELL_CAP = 64;
    // looked up lazily when Quick Bite first needs it
    private static Field lureSpeed;
    /**
     * Set before the first lookup is tried, so a failed lookup is not retried and its warning is
     * logged only once.
     */
    private static boolean lureLookedUp;

    /**
     * Must run once during setup; nothing in this class fires before these listeners are added.
     */
    static void register() {
        // The LOW priority lets default-priority listeners go first, and the false flag keeps
        // canceled events from reaching these handlers.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOW, false, BlockEvent.BreakEvent.class, TradePerks::onBreak);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOW, false, LivingFallEvent.class, TradePerks::onFall);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOW, false, LivingHurtEvent.class, TradePerks::onHurt);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOW, false, LivingDropsEvent.class, TradePerks::onDrops);
        // The event type is taken from the method parameter, so these listeners use default
        // priority.
        MinecraftForge.EVENT_BUS.addListener(TradePerks::onPlayerTick);
        MinecraftForge.EVENT_BUS.addListener(TradePerks::onServerTick);
        // fishing / taming / growing
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOW, false, ItemFishedEvent.class, TradePerks::onFished);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOW, false, EntityJoinLevelEvent.class, TradePerks::onHook);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOW, false, BabyEntitySpawnEvent.class, TradePerks::onBreed);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOW, false, BonemealEvent.class, TradePerks::onBonemeal);
        // town loop: anvils + the maker's stamp
        MinecraftForge.EVENT_BUS.addListener(TradePerks::onAnvilTake);
        MinecraftForge.EVENT_BUS.addListener(TradePerks::onCrafted);
        MinecraftForge.EVENT_BUS.addListener(TradePerks::onSmelted);

        // clean up per-player caches on logout
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
                forget(e.getEntity().m_20148_()));
    }

    /** Drop a player's cached perk state — call after anything that changes it. */
    static void invalidate(ServerPlayer player) {
        // Only the perk set is dropped; the Hearty and Deep Breath trackers stay until logout, and
        // the next has() call rebuilds the set.
        CACHE.remove(player.m_20148_());
    }

    /**
     * Runs on logout, so a returning player starts with no stale baseline for exhaustion or air.
     */
    private static void forget(UUID id) {
        CACHE.remove(id);
        LAST_EXHAUSTION.remove(id);
        LAST_AIR.remove(id);
    }

    /** True if the player currently HOLDS trade {@code tradeId} and has
     *  UNLOCKED {@code skillId} in that trade's tree. */
    static boolean has(Player p, String tradeId, String skillId) {
        // The config check comes before the cache, so while perks are disabled nothing is cached
        // and every check is false.
        if (!(p instanceof ServerPlayer player) || p instanceof FakePlayer || !TradesConfig.enabled()) {
            return false;
        }
        // The first query builds the whole set at once; later queries are one hash lookup until
        // the entry is removed.
        Set<String> set = CACHE.computeIfAbsent(player.m_20148_(), k -> compute(player));
        // Keys have the form "trade/skill", matching the strings built in compute(), e.g.
        // "miner/prospector_2".
        return set.contains(tradeId + "/" + skillId);
    }

    /**
     * Collects the unlocked skills of every taken trade that is also active, giving a set such as
     * {"farmer/hearty", "farmer/green_thumb_1"}.
     */
    private static Set<String> compute(ServerPlayer player) {
        Set<String> out = new HashSet<>();
        for (String trade : Trades.taken(player)) {
            if (!Trades.active(player, trade)) {
                continue; // inactive trades give no perks
            }
            // A trade with no category adds nothing rather than failing.
            Trades.category(trade).ifPresent(c ->
                    c.streamUnlockedSkills(player).forEach(s -> out.add(trade + "/" + s.getId())));
        }
        return out;
    }

    /**
     * c works as a probability: the draw from m_217043_() is compared against it, so 0.08 pays out
     * on about 8% of calls and 0.0 never does.
     */
    private static boolean chance(ServerPlayer p, double c) {
        return p.m_217043_().m_188500_() < c;
    }

    /** Drop the block's loot again as if freshly mined by the player. */
    private static void dropAgain(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer player) {
        // The block entity is read here because the block is still in place while BreakEvent runs.
        BlockEntity be = level.m_7702_(pos);
        if (player.m_150110_().f_35937_ || !state.canHarvestBlock(level, pos, player)) {
            return;
        }
        // Loot is built with the player's held item, so that item's enchantments shape the extra
        // drop too; each stack is then spawned at pos.
        for (ItemStack s : Block.m_49874_(state, level, pos, be, player, player.m_21205_())) {
            Block.m_49840_(level, pos, s);
        }
    }

    // ---- break-triggered perks ----------------------------------------

    private static void onBreak(BlockEvent.BreakEvent event) {
        // Client levels and non-server players are ignored. Breaks made by fell() come back
        // through here as well.
        if (!(event.getPlayer() instanceof ServerPlayer player) || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        BlockState state = event.getState();
        BlockPos pos = event.getPos();
        ItemStack tool = player.m_21205_();

        // Prospector: a silk-touch pass already drops its own block.
        if (state.m_204336_(ORES) && EnchantmentHelper.m_44843_(Enchantments.f_44985_, tool) == 0) {
            // Tier 2 replaces tier 1 rather than adding to it: a player with both rolls at 0.16,
            // not 0.24.
            double c = has(player, "miner", "prospector_2") ? 0.16
                    : has(player, "miner", "prospector_1") ? 0.08 : 0.0;
            if (c > 0 && chance(player, c)) {
                dropAgain(level, pos, state, player);
            }
        }

        // Only a crop for which m_52307_ holds qualifies, so breaking a young crop gives no bonus
        // and no replant.
        if (state.m_60734_() instanceof CropBlock crop && crop.m_52307_(state)) {
            double c = has(player, "farmer", "green_thumb_2") ? 0.20
                    : has(player, "farmer", "green_thumb_1") ? 0.10 : 0.0;
            if (c > 0 && chance(player, c)) {
                dropAgain(level, pos, state, player);
            }
            // Good Harvest: a full-grown crop replants from the inventory.
            if (has(player, "farmer", "good_harvest")) {
                // Replanting is independent of the bonus roll above; both can happen on the same
                // break.
                replant(level, pos, crop, player);
            }
        }

        // Forester: natural (non-persistent) leaves drop their loot twice.
        if (state.m_204336_(BlockTags.f_13035_)
                && has(player, "woodcutter", "forester") && !state.m_61143_(LeavesBlock.f_54419_)) {
            // Leaves whose f_54419_ property is true are skipped, so this bonus only applies to
            // leaves for which that flag is false.
            dropAgain(level, pos, state, player);
        }

        // Feller + wood reeve: crouch-mine an entire natural trunk, then plant
        // one sapling on the stump when supplies allow.
        if (state.m_204336_(BlockTags.f_13106_)) {
            // Requires sneaking, an axe in the main hand, no fell already running for this player,
            // the skill, and that the broken log was not placed by a player.
            if (player.m_6144_() && tool.m_41720_() instanceof AxeItem
                    && !FELLING.contains(player.m_20148_()) && has(player, "woodcutter", "feller")
                    && !TradeXp.isPlacedLog(level, pos)) {
                // FELLING stops the breaks issued inside fell() from starting another fell for
                // each log.
                fell(level, pos, state, player);
            }
        }
    }

    private static void replant(ServerLevel level, BlockPos pos, CropBlock crop, ServerPlayer player) {
        // The seed item is read now, while the crop is still here; the later task only needs its
        // item.
        ItemStack seed = crop.m_7397_(level, pos, crop.m_49966_());
        if (seed.m_41619_()) {
            return;
        }
        // next tick, once the crop block is actually gone
        NEXT_TICK.add(() -> {
            // By the end of the tick the crop must be gone and its default state must pass
            // m_60710_ at pos; otherwise nothing is planted and no seed is taken.
            if (level.m_8055_(pos).m_60795_() && crop.m_49966_().m_60710_(level, pos)) {
                // When the f_35937_ ability flag is set, no seed is taken from the inventory.
                if (player.m_150110_().f_35937_ || takeOne(player, seed.m_41720_())) {
                    // The crop is placed in its default state.
                    level.m_46597_(pos, crop.m_49966_());
                }
            }
        });
    }

    /**
     * Takes one item from the first matching slot in slot order and returns false when no slot
     * holds it, so the caller plants nothing.
     */
    private static boolean takeOne(ServerPlayer player, Item item) {
        Inventory inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_150930_(item)) {
                s.m_41774_(1);
                return true;
            }
        }
        return false;
    }

    /**
     * Breadth-first search from the broken log that also records whether natural leaves touch any
     * log it reaches.
     */
    private static void fell(ServerLevel level, BlockPos origin, BlockState originState, ServerPlayer player) {
        // Walk the connected logs sideways and upward; only a trunk with natural
        // leaves beside it is felled (a fence post / placed pillar has none).
        List<BlockPos> logs = new ArrayList<>();
        // seen holds every position looked at, logs or not, so a block is checked once even when
        // it borders several logs.
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(origin);
        seen.add(origin);
        boolean leaves = false;
        // logs includes origin, so the walk stops at 65 entries: origin plus up to FELL_CAP
        // further logs. Anything still queued past that is left standing.
        while (!queue.isEmpty() && logs.size() < FELL_CAP + 1) {
            BlockPos p = queue.poll();
            logs.add(p);
            for (int dx = -1; dx <= 1; dx++) {
                // Each log looks at a 3×2×3 box of its own level and the one above, so the walk
                // never goes below origin's height.
                for (int dy = 0; dy <= 1; dy++) { // trunks only grow up
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos n = p.m_7918_(dx, dy, dz);
                        // seen.add returns false for a position already seen, which skips it.
                        if (seen.add(n)) {
                            BlockState s = level.m_8055_(n);
                            // A player-placed log is not part of a grown tree.
                            if (s.m_204336_(BlockTags.f_13106_) && !TradeXp.isPlacedLog(level, n)) {
                                queue.add(n);
                            } else if (s.m_60734_() instanceof LeavesBlock && !s.m_61143_(LeavesBlock.f_54419_)) {
                                // Leaves only mark the tree as natural; they are never queued or
                                // broken.
                                leaves = true;
                            }
                        }
                    }
                }
            }
        }
        // Stops when no natural leaves were found or only origin itself was found, e.g. a single
        // log or a bare pillar.
        if (!leaves || logs.size() < 2) {
            return;
        }
        // Starts from origin and keeps the first log with a strictly lower Y, so ties keep the
        // earlier one.
        BlockPos stump = origin;
        for (BlockPos p : logs) {
            if (p.m_123342_() < stump.m_123342_()) {
                stump = p;
            }
        }
        // An effectively final copy of stump, so the deferred lambda below can capture it.
        BlockPos base = stump;
        // The sapling is chosen from the state the player broke, so the whole trunk is assumed to
        // match that wood.
        Item sapling = saplingFor(originState);

        // Break the rest of the trunk with the player's own tool.
        FELLING.add(player.m_20148_());
        try {
            for (BlockPos p : logs) {
                // origin is already being broken by the event in progress.
                if (p.equals(origin)) {
                    continue; // the one block the player just mined
                }
                // Checked before every break so the walk ends once the held stack is empty.
                if (player.m_21205_().m_41619_()) {
                    break; // tool shattered mid-feller
                }
                // Each log goes through the player's own m_9280_ call, so every one raises its own
                // BreakEvent and the normal break handling for that player.
                player.f_8941_.m_9280_(p); // their tool takes the wear
            }
        } finally {
            FELLING.remove(player.m_20148_());
        }

        // Wood reeve needs a sapling; when saplingFor found none, no planting is queued.
        if (sapling != null && has(player, "woodcutter", "wood_reeve")) {
            // Queued after the breaks so the stump spot is already cleared when the task runs.
            NEXT_TICK.add(() -> {
                BlockState below = level.m_8055_(base.m_7495_());
                // Plants only if base is now air and the block below carries BlockTags.f_144274_.
                if (level.m_8055_(base).m_60795_() && below.m_204336_(BlockTags.f_144274_)) {
                    if (player.m_150110_().f_35937_ || takeOne(player, sapling)) {
                        // The cast holds because saplingFor only returns BlockItems.
                        level.m_46597_(base, ((BlockItem) sapling).m_40614_().m_49966_());
                    }
                }
            });
        }
    }

    /**
     * Derives a sapling item from a log block id; returns null when the name does not fit the
     * pattern or the result is not a BlockItem.
     */
    private static Item saplingFor(BlockState log) {
        // <ns>:[stripped_]<wood>_log or _wood -> <ns>:<wood>_sapling
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(log.m_60734_());
        // "minecraft:stripped_oak_wood" becomes path "oak_log", then "oak_sapling" below;
        // "dark_oak_log" gives "dark_oak_sapling". The namespace is kept.
        String path = id.m_135815_().replace("stripped_", "").replace("_wood", "_log");
        // Ids that do not end in "_log" after these rewrites have no matching sapling here.
        if (!path.endsWith("_log")) {
            return null;
        }
        ResourceLocation sap = new ResourceLocation(id.m_135827_(),
                path.substring(0, path.length() - 4) + "_sapling");
        Item item = BuiltInRegistries.f_257033_.m_7745_(sap);
        return item instanceof BlockItem ? item : null;
    }

    // ---- break speed (attribute, not an event) -------------------------
    // Keen Edge: a +15%/tier modifier on AttributesLib's mining_speed
    // attribute, applied only while the player holds an axe.
    private static final UUID KEEN_EDGE = UUID.fromString("6f1d3c2a-7b84-4c55-9a51-2e0f7c1a9b10");
    /**
     * Resolved on first use; while it stays null the lookup is tried again on each call.
     */
    private static Attribute miningSpeed;

    /**
     * Keeps one modifier under the KEEN_EDGE id in step with the current tier, adding, replacing
     * or removing it as the held item or unlocked skills change.
     */
    private static void keenEdge(ServerPlayer p) {
        if (miningSpeed == null) {
            miningSpeed = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("attributeslib", "mining_speed"));
            if (miningSpeed == null) {
                // Without the attribute the perk does nothing and nothing else is affected.
                return; // AttributesLib missing — harmless
            }
        }
        AttributeInstance inst = p.m_21051_(miningSpeed);
        if (inst == null) {
            return;
        }
        // Any non-axe item gives tier 0, so putting the axe away removes the modifier on the next
        // check.
        int n = (p.m_21205_().m_41720_() instanceof AxeItem)
                ? (has(p, "woodcutter", "keen_edge_3") ? 3
                : has(p, "woodcutter", "keen_edge_2") ? 2 : has(p, "woodcutter", "keen_edge_1") ? 1 : 0)
                : 0;
        AttributeModifier current = inst.m_22111_(KEEN_EDGE);
        // Tier 3 gives 0.45, which MULTIPLY_BASE turns into +45% of the attribute's base value.
        double want = 0.15 * n;
        // The same expression produces both values, so the exact comparison matches when the tier
        // is unchanged and nothing is touched.
        if (current != null && current.m_22218_() == want) {
            return; // already right — not a re-sync
        }
        if (current != null) {
            // A modifier's amount is replaced rather than edited, so the old one is removed before
            // a new one is added.
            inst.m_22120_(KEEN_EDGE); // stale tier: swap it out
        }
        // At tier 0 (no axe, no skill, or perks disabled) the modifier is only removed.
        if (n > 0) {
            inst.m_22118_(new AttributeModifier(KEEN_EDGE, "auren keen edge", want,
                    AttributeModifier.Operation.MULTIPLY_BASE));
        }
    }

    // ---- damage events -------------------------------------------------

    private static void onFall(LivingFallEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && has(p, "miner", "sure_footed")) {
            // Multiplies the current multiplier, so other listeners' changes are kept: a fall of
            // 20 damage at multiplier 1 becomes 15.
            event.setDamageMultiplier(event.getDamageMultiplier() * 0.75f);
        }
    }

    private static void onHurt(LivingHurtEvent event) {
        // The player credited by the damage source; self-damage is excluded below.
        Entity src = event.getSource().m_7639_();
        if (!(src instanceof ServerPlayer p) || event.getEntity() == p) {
            return;
        }
        // Strong Back also needs m_7640_ to be the same player and an axe in the main hand; it
        // adds a flat 1 point, e.g. 7 becomes 8.
        if (event.getSource().m_7640_() == p && p.m_21205_().m_41720_() instanceof AxeItem
                && has(p, "woodcutter", "strong_back")) {
            event.setAmount(event.getAmount() + 1.0f);
        }
        if (has(p, "hunter", "tracker")) {
            // Tracker marks any living target hit by the player: effect f_19619_ for 100 ticks at
            // amplifier 0, with the two false flags for ambient and visible.
            event.getEntity().m_7292_(new MobEffectInstance(MobEffects.f_19619_, 100, 0, false, false));
        }
    }

    // Skinner: a slain animal sometimes drops one extra copy of one of its
    // drops. Animals tagged auren_nojob never pay out.
    private static void onDrops(LivingDropsEvent event) {
        // Only animals killed with a player credited by the damage source qualify.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer p)
                || !(event.getEntity() instanceof Animal animal)) {
            return;
        }
        // The empty-drops check must come first, because the pick below draws an index bounded by
        // the drop count.
        if (!animal.m_19880_().contains("auren_nojob") && !event.getDrops().isEmpty()
                && has(p, "hunter", "skinner") && chance(p, 0.25)) {
            // random extra copy of one of this very drop
            ItemEntity pick = new ArrayList<>(event.getDrops())
                    .get(p.m_217043_().m_188503_(event.getDrops().size()));
            // Only one item is added, whatever the size of the picked stack.
            ItemStack one = pick.m_32055_().m_255036_(1);
            // The new drop appears at the animal's position in the animal's level.
            event.getDrops().add(new ItemEntity(animal.m_9236_(),
                    animal.m_20185_(), animal.m_20186_(), animal.m_20189_(), one));
        }
    }

    // ---- periodic perks ------------------------------------------------

    private static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Works once per tick, in the END phase, and only on server players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p)) {
            return;
        }
        if (p.f_19797_ % 10 == 0) {
            // Runs before the kill switch, so when perks are off has() is false, the tier falls to
            // 0 and the modifier is removed.
            keenEdge(p); // the held-axe attribute tracks every 10 ticks
        }
        if (!TradesConfig.enabled()) {
            return; // kill switch: no perk side effects (the attribute resets)
        }
        UUID id = p.m_20148_();

        // Hearty: scale accrued exhaustion back a little (food lasts longer).
        if (has(p, "farmer", "hearty")) {
            // The rise in exhaustion since the last tick is scaled by 0.85: last 1.0 and now 1.4
            // gives 1.0 + 0.4 × 0.85 = 1.34.
            FoodData food = p.m_36324_();
            float now = food.m_150380_();
            Float last = LAST_EXHAUSTION.get(id);
            // When exhaustion fell, e.g. after being spent, the new lower value simply becomes the
            // baseline.
            if (last != null && now > last) {
                now = last + (now - last) * 0.85f;
                food.m_150378_(now);
            }
            // The adjusted value is stored, so each tick compares against what was actually
            // written back.
            LAST_EXHAUSTION.put(id, now);
        }

        // Deep Breath: occasionally refund one air bubble while under water.
        if (has(p, "fisher", "deep_breath")) {
            int air = p.m_20146_();
            Integer last = LAST_AIR.get(id);
            // Refunds only when air dropped since last tick, the player is in FluidTags.f_13131_
            // and the m_188503_(3) draw is zero.
            if (last != null && air < last && p.m_204029_(FluidTags.f_13131_)
                    && p.m_217043_().m_188503_(3) == 0) {
                air += 1;
                p.m_20301_(air);
            }
            // The refunded value becomes the baseline, so the next tick measures from it.
            LAST_AIR.put(id, air);
        }

        // Checks run when f_19797_ is a multiple of 20; each effect lasts longer than that
        // interval, so the pulses overlap while the conditions hold.
        if (p.f_19797_ % 20 == 0) {
            // Requires Y below 40 and the level key Level.f_46428_; other dimensions never count
            // as deep.
            boolean deep = p.m_20186_() < 40 && p.m_9236_().m_46472_() == Level.f_46428_;
            // Lamp Eye: holding a pickaxe below Y40, a short Night Vision pulse.
            if (deep && p.m_21205_().m_41720_() instanceof PickaxeItem && has(p, "miner", "lamp_eye")) {
                // Effect f_19611_ for 300 ticks at amplifier 0, with the ambient flag set and
                // particles off.
                p.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 300, 0, true, false, true));
            }

            // Deep Delver: a short effect pulse below Y40
            if (deep && has(p, "miner", "deep_delver")) {
                // Effect f_19598_ for 60 ticks at amplifier 0, using the same flags.
                p.m_7292_(new MobEffectInstance(
                        MobEffects.f_19598_, 60, 0, true, false, true));
            }
        }

        if (p.f_19797_ % 200 == 0) {
            // Every 200 ticks the set is rebuilt on the next has() call, so a missed invalidate()
            // goes stale for at most that long.
            invalidate(p); // cheap safety net against missed invalidation hooks
        }
    }

    // ---- deferred work -------------------------------------------------

    private static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the END phase.
        if (event.phase == TickEvent.Phase.END) {
            runDeferred();
        }
    }

    /** Run and clear the pending deferred perks. A failing one is logged and
     *  the rest still run. */
    static void runDeferred() {
        // Copied and cleared before running, so a task that queues more work adds it to the next
        // tick's batch instead of changing the list being walked.
        if (!NEXT_TICK.isEmpty()) {
            List<Runnable> run = new ArrayList<>(NEXT_TICK);
            NEXT_TICK.clear();
            for (Runnable r : run) {
                try {
                    // Each task is run inside its own catch, so one failure never skips the tasks
                    // after it.
                    r.run();
                } catch (RuntimeException e) {
                    AurenMod.LOG.warn("Auren trades: a deferred perk failed", e);
                }
            }
        }
    }

    /**
     * Twin Catch: on a 15% roll, the player gets one copy of every stack in the catch.
     */
    private static void onFished(ItemFishedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        if (has(p, "fisher", "twin_catch") && chance(p, 0.15)) {
            for (ItemStack s : event.getDrops()) {
                // ItemHandlerHelper gives each copy to the player and drops it at the player when
                // it does not fit.
                ItemHandlerHelper.giveItemToPlayer(p, s.m_41777_());
            }
        }
    }

    // The FishingHook's lureSpeed field is private, so we reflect it once
    // (obfuscation-remapped) and cache the handle.
    private static void onHook(EntityJoinLevelEvent event) {
        // Only hooks are handled, and only when m_5776_ is false.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof FishingHook hook)) {
            return;
        }
        if (!(hook.m_37168_() instanceof ServerPlayer p)) {
            return; // not cast by a player -> leave vanilla timing
        }
        // Tier 2 adds 2 and tier 1 adds 1; the higher tier is checked first.
        int extra = has(p, "fisher", "quick_bite_2") ? 2
                : has(p, "fisher", "quick_bite_1") ? 1 : 0;
        if (extra == 0) {
            return;
        }
        Field field = lureField();
        if (field == null) {
            return; // reflection unavailable -> vanilla behaviour
        }
        try {
            // The sum is capped at 5: a current value of 1 with tier 2 gives 3, and 4 with tier 2
            // gives 5, not 6.
            field.setInt(hook, Math.min(5, field.getInt(hook) + extra));
        } catch (IllegalAccessException e) {
            AurenMod.LOG.warn("Auren trades: cannot set lure speed", e);
        }
    }

    /**
     * Returns the cached handle, or null forever if the single lookup failed.
     */
    private static Field lureField() {
        if (!lureLookedUp) {
            lureLookedUp = true;
            try {
                // FishingHook.lureSpeed (private int) — "f_37097_"
                lureSpeed = ObfuscationReflectionHelper.findField(FishingHook.class, "f_37097_");
            } catch (RuntimeException e) {
                AurenMod.LOG.warn("Auren trades: FishingHook.lureSpeed not found; Quick Bite does nothing", e);
            }
        }
        return lureSpeed;
    }

    /**
     * Herder: a breeding credited to a player with the skill queues a cooldown cut for both
     * parents.
     */
    private static void onBreed(BabyEntitySpawnEvent event) {
        if (!(event.getCausedByPlayer() instanceof ServerPlayer p) || !has(p, "farmer", "herder")) {
            return;
        }
        // Cut the parents' breeding cooldown to at most 3000 ticks, next tick
        // (only lowered if the parent's is longer).
        NEXT_TICK.add(() -> {
            // Each parent is checked separately; one that is not an Animal is skipped.
            for (Mob parent : List.of(event.getParentA(), event.getParentB())) {
                // At the end of the tick a value above 3000 is lowered: 6000 becomes 3000, while
                // 2000 is left as it is.
                if (parent instanceof Animal animal && animal.m_146764_() > 3000) {
                    animal.m_146762_(3000);
                }
            }
        });
    }

    /**
     * Canceled events and players with the f_35937_ flag are skipped.
     */
    private static void onBonemeal(BonemealEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer p)
                || p.m_150110_().f_35937_) {
            return;
        }
        // Thrifty Hand: a 30% roll queues a refund of one item for the end of the tick.
        if (has(p, "farmer", "thrifty_hand") && chance(p, 0.30)) {
            ItemStack stack = event.getStack();
            int before = stack.m_41613_();
            // The stack's item is read when the task runs, not now; if it is Items.f_41852_ by
            // then, one Items.f_42499_ is given instead.
            NEXT_TICK.add(() -> {
                if (stack.m_41613_() < before) {
                    ItemHandlerHelper.giveItemToPlayer(p,
                            new ItemStack(stack.m_41720_() == Items.f_41852_ ? Items.f_42499_ : stack.m_41720_()));
                }
            });
        }
    }

    // ---- town-loop perks -------------------------------------------------

    // Cheap Anvil: refund part of the level cost, always leaving at least one
    // level paid. Survival only.
    private static void onAnvilTake(AnvilRepairEvent event) {
        // Skips players with the f_35937_ ability flag, the same flag that skips seed use in
        // replant.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.m_150110_().f_35937_) {
            return;
        }
        // The cost is read from the menu the player has open, so a menu that is not an anvil gives
        // no refund.
        if (!(p.f_36096_ instanceof AnvilMenu menu)) {
            return;
        }
        // Tier 2 takes off 2 levels and tier 1 takes off 1.
        int off = has(p, "smith", "cheap_anvil_2") ? 2
                : has(p, "smith", "cheap_anvil_1") ? 1 : 0;
        // never refund more than the job actually cost
        int refund = Math.min(off, menu.m_39028_() - 1);
        if (refund > 0) {
            // The refund is returned through m_6749_.
            p.m_6749_(refund);
        }
    }

    // Maker's mark + Master's Hand. The stamp keeps an item from being
    // rolled twice.
    private static void onCrafted(PlayerEvent.ItemCraftedEvent event) {
        // Only server players are handled.
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // The crafted result; it stays unstamped unless the checks below pass.
        ItemStack s = event.getCrafting();
        // only tools, weapons and armor
        if (!(s.m_41720_() instanceof TieredItem) && !(s.m_41720_() instanceof ArmorItem)) {
            return;
        }
        // Without any smith perk that could act, the item is left unmarked.
        if (!has(p, "smith", "tempering_1") && !has(p, "smith", "smiths_mark")
                && !has(p, "smith", "masters_hand")) {
            return;
        }
        if (s.m_41619_()) {
            return;
        }
        // Result taken onto the cursor: stamp it directly.
        if (p.f_36096_.m_142621_() == s) {
            smith(p, s);
            return;
        }
        // Otherwise (shift-click) also stamp one matching, still-unstamped
        // stack in the inventory.
        ItemStack before = s.m_41777_();
        smith(p, s);
        Inventory inv = p.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack st = inv.m_8020_(i);
            // Needs a stack other than s that matches before through m_150942_ and either has no
            // tag or lacks MARK.
            if (st != s && ItemStack.m_150942_(st, before)
                    && (st.m_41783_() == null || !st.m_41783_().m_128441_(MARK))) {
                // Only the first such stack in slot order is stamped.
                smith(p, st);
                return;
            }
        }
    }

    // NBT key holding the maker's character name on a smithed item.
    private static final String MARK = "AurenSmith";

    /** Stamp {@link #MARK} with the maker's name once and roll the smith's
     *  enchantment perks (Tempering, Master's Hand) and the maker's lore line. */
    private static void smith(ServerPlayer p, ItemStack s) {
        // m_41784_ gives the stack's tag, and the MARK check makes a second call on the same stack
        // do nothing.
        CompoundTag tag = s.m_41784_();
        if (tag.m_128441_(MARK)) {
            return;
        }
        String name = Trades.characterName(p);
        // The mark is written before any roll, so even an item that wins no enchantment counts as
        // done.
        tag.m_128359_(MARK, name);
        boolean tool = s.m_41720_() instanceof TieredItem;
        // Tempering 2 always adds Enchantments.f_44986_, at level 2 on a 25% roll and level 1
        // otherwise; tier 1 adds level 1 only on a 50% roll.
        if (has(p, "smith", "tempering_2")) {
            s.m_41663_(Enchantments.f_44986_, chance(p, 0.25) ? 2 : 1);
        } else if (has(p, "smith", "tempering_1") && chance(p, 0.50)) {
            s.m_41663_(Enchantments.f_44986_, 1);
        }
        if (has(p, "smith", "masters_hand") && chance(p, 0.10)) {
            // Master's Hand picks by item kind: tools get Enchantments.f_44984_, armor gets
            // Enchantments.f_44965_.
            s.m_41663_(tool ? Enchantments.f_44984_ : Enchantments.f_44965_, 1);
        }
        // The lore line needs both the config switch and the skill; the stamp and rolls above do
        // not depend on them.
        if (TradesConfig.SMITHS_MARK.get() && has(p, "smith", "smiths_mark")) {
            CompoundTag display = s.m_41698_("display");
            // Type 8 is NBT's string tag, matching the StringTag added below; each entry holds a
            // serialized text component.
            ListTag lore = display.m_128437_("Lore", 8);
            // Non-italic gray text reading "Made by <name>", added after any lore already there.
            lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                    Component.m_237113_("Made by " + name)
                            .m_130938_(st -> st.m_131155_(false)
                                    .m_131140_(net.minecraft.ChatFormatting.GRAY)))));
            // Written back so the list ends up under "display" even when it was newly made.
            display.m_128365_("Lore", lore);
        }
    }

    // Thrifty Smelter: each smelted item has a chance to be handed out twice.
    private static void onSmelted(PlayerEvent.ItemSmeltedEvent event) {
        // Only smelts taken by a server player are handled.
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        ItemStack s = event.getSmelting();
        // Only items tagged auren_trades:smith_smelted qualify; empty stacks are skipped.
        if (s.m_41619_() || !s.m_204117_(SMELTED)) {
            return;
        }
        double c = has(p, "smith", "thrifty_smelter_2") ? 0.20
                : has(p, "smith", "thrifty_smelter_1") ? 0.10 : 0.0;
        if (c == 0.0) {
            return;
        }
        int extra = 0;
        // Each item in the taken stack rolls on its own: a stack of 8 at 0.20 gives on average 1.6
        // extra items.
        for (int i = 0; i < s.m_41613_(); i++) {
            if (chance(p, c)) {
                extra++;
            }
        }
        if (extra > 0) {
            // All extra items come as one stack of that size, given to the player or dropped when
            // the inventory is full.
            ItemHandlerHelper.giveItemToPlayer(p, s.m_255036_(extra));
        }
    }
}

/*
 * Runs kneeling rites for players: each server tick, `tick` either advances a rite the player is
 * already holding or looks for a centre block, the items laid around it and the best matching
 * recipe. A rite without steps is decided on the spot in `begin`: the unmet conditions are
 * counted, the odds of a cursed place are rolled and the way it fails is chosen, all stored in a
 * `Holding` keyed by the player's UUID. When the kneel time runs out, `finish` consumes the
 * offering, records a `Noise`, and either applies the effects or calls `fail`. Rites with steps
 * are handed to `Ritual` instead. Door pairing, noises and holdings live in static maps shared by
 * all players, which `clear` resets.
 */
package xyz.fennerix.blot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.otherworld.OwContent;

/**
 * The circles. A rite is held by crouching near an offering bowl, a lit
 * campfire or, while the Ritual system is on, a holy well, with the offering
 * laid on the ground around it. Whether the rite holds, and how it fails if it
 * does not, is decided when the kneeling begins; holding it to the end makes it
 * happen.
 */
@SuppressWarnings("PMD.GodClass")
public final class Rites {
    private Rites() {
    }

    /**
     * One player's rite in progress, fixed when the kneeling begins and read back unchanged when
     * it ends.
     */
    private static final class Holding {
        RiteData.Rite rite;
        BlockPos centre;
        /**
         * Level game time at which the kneel completes.
         */
        long endsAt;
        boolean succeeds;
        /**
         * Stays empty when the rite succeeds; otherwise "answer", "backlash" or "stain".
         */
        String failure = "";
        /**
         * UUIDs of the crouching players within 4 blocks of the centre at the start, passed on to
         * the effects.
         */
        List<UUID> company = new ArrayList<>();
    }

    /** A rite's lingering noise in the world: where it was worked, how far it
     *  carries and until which game time. */
    public record Noise(ResourceLocation dimension, BlockPos pos, int radius,
                        long untilGameTime, String rite, @Nullable String characterId) {
    }

    /**
     * At most one rite per player; entries leave when the player stops kneeling, strays too far,
     * finishes, or through `forget` and `clear`.
     */
    private static final Map<UUID, Holding> holding = new HashMap<>();
    /**
     * Appended to in `finish` and pruned only when `noises(MinecraftServer)` is called.
     */
    private static final List<Noise> noises = new ArrayList<>();
    /** Open doors: a paired spot leads to its pair until its time in
     *  {@code doorShuts} runs out. */
    private static final Map<BlockPos, BlockPos> doors = new HashMap<>();
    /**
     * Game time at which each open door spot shuts, read against the level's current game time.
     */
    private static final Map<BlockPos, Long> doorShuts = new HashMap<>();
    /**
     * A door spot that has opened but still has no pair.
     */
    @Nullable
    private static BlockPos unpairedDoor;
    /**
     * The dimension of the door spot that is still waiting for a pair.
     */
    @Nullable
    private static ResourceLocation unpairedDoorDim;

    /** Blessed players, by UUID. */
    static final Map<UUID, Long> blessed = new HashMap<>();

    static boolean on() {
        return BlotConfig.RITES.get();
    }

    /**
     * Called per player per tick; with no rite held, every call scans for a centre, so kneeling
     * starts on the first tick the player crouches beside a laid recipe.
     */
    static void tick(ServerPlayer p) {
        Holding h = holding.get(p.m_20148_());
        // Any of these drops a rite in progress, so letting go of the crouch even for one tick
        // cancels it without cost.
        if (!on() || !p.m_6144_() || !p.m_6084_() || p.m_5833_()) {
            if (h != null) {
                holding.remove(p.m_20148_());
            }
            return;
        }
        long now = p.m_9236_().m_46467_();

        if (h != null) {
            // The squared distance to the centre, so more than 4 blocks away breaks the rite.
            if (p.m_20183_().m_123331_(h.centre) > 16) { // stepped out of it
                holding.remove(p.m_20148_());
                return;
            }
            ServerLevel level = p.m_284548_();
            // Hearth rites show one particle and every other circle another, four per tick while
            // held.
            level.m_8767_(h.rite.circle.equals("hearth")
                            ? ParticleTypes.f_123744_ : ParticleTypes.f_123809_,
                    h.centre.m_123341_() + 0.5, h.centre.m_123342_() + 1, h.centre.m_123343_() + 0.5,
                    4, .5, .4, .5, .01);
            if (now >= h.endsAt) {
                // The holding is removed before `finish` runs, so the same rite can't complete
                // twice.
                holding.remove(p.m_20148_());
                finish(p, h);
            }
            return;
        }

        BlockPos centre = findCentre(p);
        if (centre == null) {
            return;
        }
        List<ItemEntity> laid = laidAt(p.m_284548_(), centre);
        if (laid.isEmpty()) {
            // Doors are only walked with nothing laid at the centre; any live item on the ground
            // there turns the tick into a recipe check instead.
            walkDoor(p, centre); // no offering: a paired door may take the player through
            return;
        }

        RiteData.Rite rite = match(p.m_284548_(), centre, laid);
        if (rite == null) {
            return; // nothing laid here is a recipe
        }
        // When the Ritual system is off, `match` has already skipped rites with steps, so reaching
        // here means it is on.
        if (!rite.steps.isEmpty()) {
            // Rites with steps are carried by the Ritual system.
            if (Ritual.on() && !Ritual.HOLDING.containsKey(p.m_20148_())) {
                // Unlike `begin`, this company need not be crouching: any living non-spectator
                // player within 4 blocks counts.
                List<ServerPlayer> company = p.m_284548_().m_6443_(
                        ServerPlayer.class, new AABB(centre).m_82400_(4),
                        e -> e.m_6084_() && !e.m_5833_());
                Ritual.begin(p, rite, centre, unmet(p, rite, centre, company));
            }
            return;
        }
        // `begin` also counts the conditions and rolls the outcome immediately, so how things
        // stand on this tick decides the rite.
        begin(p, rite, centre);
    }

    /** The spot to kneel at, or null: an offering bowl, a lit campfire, or a
     *  holy well while the Ritual system is on. */
    @Nullable
    private static BlockPos findCentre(ServerPlayer p) {
        BlockPos c = p.m_20183_();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Scans a 7×7×3 box around the player and returns the first hit in x, then z, then y
        // order, which is not necessarily the nearest centre.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    at.m_122178_(c.m_123341_() + dx, c.m_123342_() + dy, c.m_123343_() + dz);
                    BlockState st = p.m_9236_().m_8055_(at);
                    // `&&` binds tighter than `||`: any offering bowl qualifies, but a campfire
                    // only when that state property is true.
                    if (st.m_60734_() instanceof OfferingBowlBlock
                            || st.m_60734_() instanceof CampfireBlock
                            && st.m_61143_(CampfireBlock.f_51227_)) {
                        // `at` is reused across the loop, so the position handed back has to be a
                        // separate copy.
                        return at.m_7949_();
                    }
                    // The holy well is a centre only while the Ritual system is on.
                    if (Ritual.on() && st.m_60734_() == OwContent.HOLY_WELL.get()) {
                        return at.m_7949_();
                    }
                }
            }
        }
        return null;
    }

    private static List<ItemEntity> laidAt(ServerLevel level, BlockPos centre) {
        // The centre block grown by 2 on each horizontal side and 1.5 vertically, roughly 5×4×5
        // blocks; items with an empty stack are ignored.
        return level.m_6443_(ItemEntity.class,
                new AABB(centre).m_82377_(2, 1.5, 2),
                e -> e.m_6084_() && !e.m_32055_().m_41619_());
    }

    /** Match a laid item to a recipe's offering: "#" means an item tag,
     *  anything else an item id. */
    static boolean is(ItemStack stack, String want) {
        // "#forge:ingots" would test membership of the item tag forge:ingots; the text after "#"
        // must form a valid resource location.
        if (want.startsWith("#")) {
            return stack.m_204117_(TagKey.m_203882_(Registries.f_256913_,
                    new ResourceLocation(want.substring(1))));
        }
        // Plain entries must match the full registry id, namespace included, exactly.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.toString().equals(want);
    }

    /** What kind of circle the centre is: a holy well is "well", a campfire is
     *  "hearth", anything else "bowl". */
    private static String circleOf(ServerLevel level, BlockPos centre) {
        BlockState st = level.m_8055_(centre);
        if (st.m_60734_() == OwContent.HOLY_WELL.get()) return "well";
        return st.m_60734_() instanceof CampfireBlock ? "hearth" : "bowl";
    }

    /** Standing stones around the centre, counted — how many, not which. */
    private static int stones(ServerLevel level, BlockPos centre) {
        int n = 0;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // 13×13×5, or 845 blocks, per call; every standing stone adds one, so a single ring of
        // eight counts 8.
        for (int dx = -6; dx <= 6; dx++) {
            for (int dz = -6; dz <= 6; dz++) {
                for (int dy = -2; dy <= 2; dy++) {
                    at.m_122178_(centre.m_123341_() + dx, centre.m_123342_() + dy, centre.m_123343_() + dz);
                    ResourceLocation id = ForgeRegistries.BLOCKS.getKey(
                            level.m_8055_(at).m_60734_());
                    if (id != null && id.toString().equals("auren:standing_stone")) {
                        n++;
                    }
                }
            }
        }
        return n;
    }

    /** The recipe this laying answers to, or null. The largest offering wins,
     *  and on a tie a standing-stones rite beats the others. */
    @Nullable
    private static RiteData.Rite match(ServerLevel level, BlockPos centre,
                                       List<ItemEntity> laid) {
        String circle = circleOf(level, centre);
        // Only bowls can host a stones rite, so other circles skip the scan entirely.
        int stones = circle.equals("bowl") ? stones(level, centre) : 0; // counted once, not per recipe
        RiteData.Rite best = null;
        for (RiteData.Rite r : RiteData.rites.values()) {
            // Rites with steps need the Ritual system.
            if (!r.steps.isEmpty() && !Ritual.on()) continue;
            // A "stones" rite fits any bowl with at least min_stones stones around it; every other
            // rite needs its circle name to equal this centre's.
            boolean circleFits = r.circle.equals("stones")
                    ? circle.equals("bowl") && stones >= r.min_stones
                    : r.circle.equals(circle);
            if (!circleFits) continue;
            boolean all = true;
            // Each wanted entry looks for any laid item that fits, so one laid stack can answer
            // two identical entries here, while `finish` needs a separate item entity for each.
            for (String want : r.offering) {
                boolean has = false;
                for (ItemEntity e : laid) {
                    if (is(e.m_32055_(), want)) {
                        has = true;
                    }
                }
                if (!has) {
                    all = false;
                    break;
                }
            }
            // With a two-item bowl rite already best, a three-item rite replaces it, and so does a
            // two-item stones rite; an equal-sized rite of the same kind leaves the earlier one,
            // in the map's iteration order, as best.
            if (all && (best == null
                    || r.offering.size() > best.offering.size()
                    || r.offering.size() == best.offering.size()
                    && r.circle.equals("stones") && !best.circle.equals("stones"))) {
                best = r;
            }
        }
        return best;
    }

    /** Whether the time of day fits the rite's time. */
    private static boolean timeIs(ServerLevel level, String want) {
        // Time of day in the range 0 to 23999.
        long t = level.m_46468_() % 24000;
        return switch (want) {
            case "" -> true;
            // Dawn wraps past zero: 23000 and 500 both count.
            case "dawn" -> t >= 22500 || t < 1000;
            case "day" -> t >= 1000 && t < 11500;
            // Dusk and night overlap from 13000 to 13800, and night overlaps dawn from 22500 to
            // 23000, so one moment can fit two names.
            case "dusk" -> t >= 11500 && t < 13800;
            case "night" -> t >= 13000 && t < 23000;
            // An unrecognised time name never fits, so such a rite always carries one unmet
            // condition.
            default -> false;
        };
    }

    /** Whether the ground at the centre is the ground the rite asks for. */
    @SuppressWarnings("PMD.CyclomaticComplexity")
    private static boolean groundIs(ServerPlayer p, BlockPos centre, String want) {
        ServerLevel level = p.m_284548_();
        // "high" needs the centre at y 120 or above, with the block over it seeing the sky; "deep"
        // needs y 20 or below, with that block out of the sky; "ice" looks at the block under the
        // centre and the block under the player.
        return switch (want) {
            case "", "any" -> true;
            // high up under open sky
            case "high" -> centre.m_123342_() >= 120 && level.m_45527_(centre.m_7494_());
            // low down and out of the sky
            case "deep" -> centre.m_123342_() <= 20 && !level.m_45527_(centre.m_7494_());
            // ice under the centre or under the player
            case "ice" -> level.m_8055_(centre.m_7495_()).m_204336_(BlockTags.f_13047_)
                    || level.m_8055_(p.m_20183_().m_7495_()).m_204336_(BlockTags.f_13047_);
            // water near the centre
            case "mere" -> {
                boolean water = false;
                // Checks the 9×3×9 box from two blocks below up to the centre's own layer,
                // stopping at the first water fluid.
                for (BlockPos at : BlockPos.m_121940_(
                        centre.m_7918_(-4, -2, -4), centre.m_7918_(4, 0, 4))) {
                    if (level.m_6425_(at).m_205070_(FluidTags.f_13131_)) {
                        water = true;
                        break;
                    }
                }
                yield water;
            }
            // paths running off in all four directions, with a door nearby
            case "crossroads" -> {
                int ways = 0;
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    int run = 0;
                    // In each horizontal direction, the ground blocks 2 to 6 steps out are tested,
                    // five in all, and at least three of them must be path-like.
                    for (int i = 2; i <= 6; i++) {
                        BlockState st = level.m_8055_(
                                centre.m_5484_(d, i).m_7495_());
                        if (st.m_60713_(Blocks.f_152481_) || st.m_204336_(BlockTags.f_13091_)
                                || st.m_60713_(Blocks.f_49994_) || st.m_60713_(Blocks.f_50652_)) {
                            run++;
                        }
                    }
                    if (run >= 3) {
                        ways++;
                    }
                }
                boolean door = false;
                // Any door block in the 7×2×7 box at the centre's level and one above.
                for (BlockPos at : BlockPos.m_121940_(
                        centre.m_7918_(-3, 0, -3), centre.m_7918_(3, 1, 3))) {
                    if (level.m_8055_(at).m_60734_() instanceof DoorBlock) {
                        door = true;
                        break;
                    }
                }
                // All four directions are needed, so a T-junction with a door still fails.
                yield ways >= 4 && door;
            }
            // a grave marker near the centre that is an ancestor shrine for this player
            case "grave" -> {
                boolean found = false;
                for (BlockPos at : BlockPos.m_121940_(
                        centre.m_7918_(-4, -1, -4), centre.m_7918_(4, 1, 4))) {
                    ResourceLocation id = ForgeRegistries.BLOCKS.getKey(
                            level.m_8055_(at).m_60734_());
                    // Only grave markers that `Other.ancestorShrine` accepts for this player
                    // count.
                    if (id != null && id.toString().equals("auren:grave_marker")
                            && Other.ancestorShrine(p, at.m_7949_())) {
                        found = true;
                        break;
                    }
                }
                yield found;
            }
            default -> false;
        };
    }

    /** How many of the rite's conditions the moment does not meet; zero means
     *  all of them are met. */
    static int unmet(ServerPlayer p, RiteData.Rite r, BlockPos centre, List<ServerPlayer> company) {
        ServerLevel level = p.m_284548_();
        RiteData.When w = r.when;
        int n = 0;
        // Each failed condition adds exactly one, so the count is the number of distinct misses.
        if (!timeIs(level, w.time)) {
            n++;
        }
        // Moon phase 0 is full and 4 is new; any other moon value, empty included, is never
        // counted as unmet.
        if ((w.moon.equals("full") && level.m_46941_() != 0)
                || (w.moon.equals("new") && level.m_46941_() != 4)) {
            n++;
        }
        if (!w.season.isEmpty() && !Other.season(level).equals(w.season)) {
            n++;
        }
        if (!w.weather.isEmpty()) {
            // The storm stage comes from `Other` and is read only when the rite names a weather;
            // "thunder" fits at stage 2 or above, or when the level is thundering.
            int storm = Other.stormStage(p);
            boolean ok = switch (w.weather) {
                case "clear" -> storm == 0 && !level.m_46471_();
                case "rain" -> storm >= 1 || level.m_46471_();
                case "thunder" -> storm >= 2 || level.m_46470_();
                default -> false;
            };
            if (!ok) {
                n++;
            }
        }
        // Counted unmet only when there is no line at the column and the strength there is also
        // below 0.5; either one satisfies it.
        if (w.near_line && AurenApi.lineAt(level, centre.m_123341_() + .5, centre.m_123343_() + .5) == null
                && AurenApi.strengthAt(level, centre.m_123341_() + .5, centre.m_123342_(), centre.m_123343_() + .5) < .5) {
            n++;
        }
        if (!groundIs(p, centre, w.ground)) {
            n++;
        }
        // Any non-spectator player other than this one within 32 blocks spoils "alone".
        if (w.alone && level.m_5788_(p.m_20185_(), p.m_20186_(), p.m_20189_(), 32,
                e -> e != p && !e.m_5833_()) != null) {
            n++;
        }
        if (w.hidden && level.m_45527_(centre.m_7494_())) {
            n++;
        }
        // The caller builds the list; in `begin` it includes the kneeling player, so players = 1
        // can be met alone.
        if (company.size() < r.players) {
            n++;
        }
        return n;
    }

    private static void begin(ServerPlayer p, RiteData.Rite rite, BlockPos centre) {
        ServerLevel level = p.m_284548_();
        // Only crouching players count as company here, and the kneeling player always does.
        List<ServerPlayer> company = level.m_6443_(ServerPlayer.class,
                new AABB(centre).m_82400_(4), e -> e.m_6144_() && e.m_6084_() && !e.m_5833_());

        Holding h = new Holding();
        h.rite = rite;
        h.centre = centre;
        // The kneel length is read from config each time a rite begins.
        h.endsAt = level.m_46467_() + BlotConfig.KNEEL_TICKS.get();
        for (ServerPlayer c : company) {
            h.company.add(c.m_20148_());
        }

        // Only an exact count of one is forgiven; two misses still fail.
        int unmet = unmet(p, rite, centre, company);
        // A favoured player may miss one condition on an awakening rite.
        if (unmet == 1 && rite.does.has("awaken") && Other.favoured(p)) {
            unmet = 0;
        }
        // A cursed place spoils one rite in three.
        boolean cursed = "cursed".equals(Other.placeKind(level,
                centre.m_123341_(), centre.m_123343_())) && level.f_46441_.m_188503_(3) == 0;
        // The cursed roll comes after the forgiveness check, so even a fully met rite at a cursed
        // place fails about one time in three.
        h.succeeds = (unmet == 0 && !cursed);
        if (!h.succeeds) {
            // How it fails is decided now, before the kneeling ends.
            double roll = level.f_46441_.m_188500_();
            // With fails.answer at 0.4, a roll below 0.4 is "answer", below 0.7 "backlash" (half
            // of the remaining 0.6 added), and anything else "stain".
            h.failure = roll < rite.fails.answer ? "answer"
                    : roll < rite.fails.answer + (1 - rite.fails.answer) / 2 ? "backlash" : "stain";
        }

        // From here on, `tick` takes the held branch and stops searching for centres.
        holding.put(p.m_20148_(), h);
        level.m_5594_(null, centre, SoundEvents.f_276532_,
                SoundSource.BLOCKS, .8f, .6f);
        AurenBlot.LOG.info("Auren Blot: {} began {} at {} (decided: {})",
                p.m_36316_().getName(), rite.id, centre.m_123344_(),
                h.succeeds ? "held" : "fails by " + h.failure);
    }

    private static void finish(ServerPlayer p, Holding h) {
        ServerLevel level = p.m_284548_();

        // The consumed offering is spent whether the rite holds or not.
        List<ItemEntity> laid = laidAt(level, h.centre);
        List<ItemEntity> take = new ArrayList<>();
        // Each offering entry claims a distinct item entity, first come in the list order.
        for (String want : h.rite.offering) {
            ItemEntity found = null;
            for (ItemEntity e : laid) {
                if (!take.contains(e) && is(e.m_32055_(), want)) {
                    found = e;
                    break;
                }
            }
            if (found == null) {
                // Consumption happens only after every entry is found, so an early return takes
                // nothing, makes no noise and brings no failure.
                return; // the offering was taken away mid-rite; nothing lands
            }
            take.add(found);
        }
        for (ItemEntity e : take) {
            ItemStack s = e.m_32055_();
            // One item is taken from each claimed stack, whatever its size; a stack that empties
            // removes the entity.
            s.m_41774_(1);
            if (s.m_41619_()) {
                e.m_146870_();
            } else {
                e.m_32045_(s);
            }
        }

        // Noise is recorded whether the rite holds or fails, and lasts NOISE_SECONDS times 20
        // ticks.
        if (h.rite.noise > 0 && BlotConfig.NOISE_SECONDS.get() > 0) {
            noises.add(new Noise(level.m_46472_().m_135782_(), h.centre,
                    h.rite.noise, level.m_46467_() + BlotConfig.NOISE_SECONDS.get() * 20L,
                    h.rite.id, AurenApi.characterId(p)));
        }

        // A rite decided as held still fails if `Effects.apply` returns false, and is then treated
        // as a "stain" failure because no failure kind was stored.
        boolean worked = h.succeeds && Effects.apply(p, h.rite, h.centre, h.company);
        if (worked) {
            level.m_8767_(ParticleTypes.f_123810_, h.centre.m_123341_() + .5,
                    h.centre.m_123342_() + 1.2, h.centre.m_123343_() + .5, 60, .6, .8, .6, .05);
            level.m_5594_(null, h.centre, SoundEvents.f_11736_,
                    SoundSource.BLOCKS, .8f, 1.2f);
            return;
        }
        fail(p, h);
    }

    /** A failed rite: the stain is always drawn; an "answer" failure may bring
     *  a stray, a "backlash" failure turns on the player. */
    private static void fail(ServerPlayer p, Holding h) {
        ServerLevel level = p.m_284548_();
        // An empty failure, from a held rite whose effects did not apply, falls back to "stain".
        String how = h.failure.isEmpty() ? "stain" : h.failure;
        // Both stain calls run for every failure kind, before any answer or backlash.
        AurenApi.draw(p, h.rite.fails.stain, 0);
        AurenApi.stain(p, h.rite.fails.stain);
        level.m_5594_(null, h.centre, SoundEvents.f_11937_,
                SoundSource.BLOCKS, 1f, .5f);
        level.m_8767_(ParticleTypes.f_123755_, h.centre.m_123341_() + .5,
                h.centre.m_123342_() + 1, h.centre.m_123343_() + .5, 30, .5, .5, .5, .02);

        switch (how) {
            case "answer" -> {
                // Something answers: a stray set on the player, unless a wight
                // is already there.
                if (!Other.wight(level, h.centre.m_7494_())) {
                    // Spawned above the centre and aimed at the player; if creating the entity
                    // gives null, nothing answers.
                    Stray stray = EntityType.f_20481_.m_20615_(level);
                    if (stray != null) {
                        stray.m_20219_(Vec3.m_82539_(h.centre.m_7494_()));
                        stray.m_6710_(p);
                        level.m_7967_(stray);
                    }
                }
            }
            case "backlash" -> backlash(p, level, h.rite.fails.backlash);
            default -> { }
        }
    }

    /** The shapes a backlash takes. */
    private static void backlash(ServerPlayer p, ServerLevel level, String shape) {
        // An unknown or empty shape does nothing beyond the stain already drawn.
        switch (shape) {
            case "burn" -> {
                // Sets the player on fire and deals 4 damage.
                p.m_20254_(6);
                p.m_6469_(p.m_269291_().m_269425_(), 4);
            }
            case "freeze" -> {
                // 400 ticks of freezing plus an effect of the same length at amplifier 2, then 4
                // damage.
                p.m_146917_(400);
                p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 400, 2));
                p.m_6469_(p.m_269291_().m_269109_(), 4);
            }
            case "poison" -> p.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 300, 1));
            case "dark" -> {
                p.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 600, 0));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 600, 1));
            }
            case "lost" -> {
                // Up to 16 tries at a surface spot within 32 blocks each way;
                // only in the overworld.
                for (int i = 0; i < 16; i++) {
                    // Each offset is a random value in [-32, 32) around the player.
                    double x = p.m_20185_() + (level.f_46441_.m_188500_() - .5) * 64;
                    double z = p.m_20189_() + (level.f_46441_.m_188500_() - .5) * 64;
                    int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) x, (int) z);
                    // The dimension check holds for every try, so outside the overworld all 16
                    // fail and the player stays put.
                    if (level.m_6857_().m_156093_(x, z) && y > level.m_141937_() + 1
                            && level.m_46472_() == Level.f_46428_) {
                        p.m_6021_(x, y, z);
                        break;
                    }
                }
                // This effect is applied whether or not a spot was found.
                p.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 200, 0));
            }
            case "lightning" -> {
                // The bolt is spawned at the player; the 8 damage below is dealt directly, whether
                // or not a bolt appeared.
                LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
                if (bolt != null) {
                    bolt.m_20219_(p.m_20182_());
                    bolt.m_20874_(true);
                    level.m_7967_(bolt);
                }
                p.m_6469_(p.m_269291_().m_269548_(), 8);
            }
            default -> { }
        }
    }

    /** Opens a door at the centre for the given seconds. It pairs with the
     *  last unpaired door that is still open, or else waits for a pair. */
    static boolean openDoor(ServerLevel level, BlockPos centre, int seconds) {
        // Seconds are turned into game ticks at 20 per second.
        long shuts = level.m_46467_() + seconds * 20L;
        // Door A opened at time 1000 for 30 s waits until 1600; if B opens at 1200 for 10 s, both
        // pair and shut at 1400, B's time overwriting A's; if A had already shut, B becomes the
        // new waiting door.
        if (unpairedDoor == null || unpairedDoor.equals(centre)
                || !level.m_46472_().m_135782_().equals(unpairedDoorDim)
                || doorShuts.getOrDefault(unpairedDoor, 0L) <= level.m_46467_()) {
            unpairedDoor = centre;
            unpairedDoorDim = level.m_46472_().m_135782_();
            doorShuts.put(centre, shuts);
        } else {
            // Pairing is written both ways, so either door leads to the other.
            doors.put(unpairedDoor, centre);
            doors.put(centre, unpairedDoor);
            doorShuts.put(centre, shuts);
            doorShuts.put(unpairedDoor, shuts);
            unpairedDoor = null;
        }
        // It always reports success.
        return true;
    }

    /** Takes a kneeling player through a paired door to its pair, at most once
     *  every 100 ticks; a shut pair is forgotten. */
    private static void walkDoor(ServerPlayer p, BlockPos centre) {
        // Only a centre already paired has an entry; a door still waiting does nothing.
        BlockPos other = doors.get(centre);
        if (other == null) {
            return;
        }
        // A shut pair is removed from both maps for both ends, so neither side works again.
        if (doorShuts.getOrDefault(centre, 0L) <= p.m_9236_().m_46467_()) {
            doors.remove(centre);
            doors.remove(other);
            doorShuts.remove(centre);
            doorShuts.remove(other);
            return;
        }
        // The cooldown is kept in the player's persistent data as a game time, so it carries
        // across this class's own state and `clear`.
        if (p.getPersistentData().m_128454_("auren_blot_door") > p.m_9236_().m_46467_()) {
            return;
        }
        p.getPersistentData().m_128356_("auren_blot_door", p.m_9236_().m_46467_() + 100);
        p.m_284548_().m_8767_(ParticleTypes.f_123760_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 30, .3, .6, .3, .1);
        // Lands one block up over the block beside the paired centre on the +z side, centred in x.
        p.m_6021_(other.m_123341_() + .5, other.m_123342_() + 1, other.m_123343_() + 1.5);
        p.m_9236_().m_5594_(null, other, SoundEvents.f_12627_,
                SoundSource.PLAYERS, .8f, .7f);
    }

    /** The noises still sounding, measured against overworld time; expired
     *  ones are dropped. */
    public static List<Noise> noises(MinecraftServer server) {
        // Expiry is measured against the overworld's game time, while `finish` set the end time
        // from the time of the level where the rite was worked.
        long now = server.m_129783_().m_46467_();
        Iterator<Noise> it = noises.iterator();
        while (it.hasNext()) {
            if (it.next().untilGameTime() <= now) {
                it.remove();
            }
        }
        // Callers get a fixed snapshot, so later additions or pruning won't change a returned
        // list.
        return List.copyOf(noises);
    }

    /**
     * Drops this player's rite in progress and blessing; noises and doors stay.
     */
    static void forget(ServerPlayer p) {
        holding.remove(p.m_20148_());
        blessed.remove(p.m_20148_());
    }

    /**
     * Resets every piece of shared state, including any door waiting for a pair.
     */
    static void clear() {
        holding.clear();
        noises.clear();
        doors.clear();
        doorShuts.clear();
        blessed.clear();
        unpairedDoor = null;
    }

    /** Works a specific rite where the player stands, with no offering and no
     *  conditions. */
    static boolean force(ServerPlayer p, String id) {
        // Skips centre, offering, conditions, kneel and company checks; the player is the only
        // company and their own position the centre.
        RiteData.Rite r = RiteData.rites.get(id);
        if (r == null) {
            return false;
        }
        return Outcomes.apply(p, r, p.m_20183_(), 1.0, List.of(p));
    }
}

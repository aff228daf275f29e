/*
 * Loads weighted tables of wild consequences from JSON under wyrd/wild, checks them, and applies a
 * picked consequence to a caster. On reload, the three-argument apply validates every file and
 * swaps the whole table at once, and validate() then checks the table's coverage. At cast time
 * maybe() settles the cause (given, or found by causeAt), rolls the configured chance, filters the
 * table by magic and cause, picks by weight, and hands the entry to apply(player, entry, target).
 * That method either changes the world or returns multipliers in a Result. Echoes and doors are
 * kept in static state that echoing() and doors() read on later calls.
 */
package xyz.fennerix.auren.otherworld;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.frog.Frog;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.auren.aedre.Aedre;
import xyz.fennerix.auren.aedre.Lines;
import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.show.Show;
import xyz.fennerix.auren.show.ShowTemp;

/**
 * The wild tables, loaded from wyrd/wild. When a working goes wild, a weighted
 * pick chooses a consequence from the entries for its kind of magic and cause.
 */
public final class Wild extends SimpleJsonResourceReloadListener {

    /**
     * Closed vocabularies: every entry's category, magic and causes must come from these sets, and
     * an entry that omits causes gets all three of CAUSES.
     */
    public static final Set<String> CATEGORIES = Set.of("harmless", "useful", "costly", "strange");
    public static final Set<String> MAGIC = Set.of("wending", "galdor", "rites", "ars", "irons");
    public static final Set<String> CAUSES = Set.of("surge", "knot", "botch");

    /** Every effect the dispatch below understands. */
    public static final Map<String, String> EFFECTS = Map.ofEntries(
            // Harmless.
            Map.entry("bloom", "harmless"), Map.entry("shadow_lag", "harmless"),
            Map.entry("candles", "harmless"), Map.entry("frogs", "harmless"),
            Map.entry("echo", "harmless"), Map.entry("fx", "harmless"),
            // Useful.
            Map.entry("free", "useful"), Map.entry("double", "useful"),
            Map.entry("longer", "useful"), Map.entry("boon", "useful"),
            // Costly.
            Map.entry("double_draw", "costly"), Map.entry("stain", "costly"),
            Map.entry("noticed", "costly"), Map.entry("bane", "costly"),
            // Strange.
            Map.entry("swap", "strange"), Map.entry("wisp", "strange"),
            Map.entry("door", "strange"), Map.entry("float", "strange"),
            Map.entry("unseen", "strange"), Map.entry("glow", "strange"));

    /** One consequence waiting on the table. */
    public record Entry(String id, String category, String effect, int weight, Set<String> magic,
                        Set<String> causes, String mobEffect, int seconds, int amplifier,
                        double amount, String sign) {}

    /** What befell. */
    public record Result(String id, String category, boolean free, double power, double duration,
                         boolean doubleDraw) {
        /**
         * The neutral result has multipliers of 1.0 and no flags, so a caller can apply it
         * unconditionally and the working runs as cast.
         */
        public static final Result NONE = new Result("", "", false, 1.0, 1.0, false);
    }

    /**
     * Each reload replaces this list wholesale and never mutates it, so readers see either the old
     * table or the new one; its order, sorted by file location, decides which entry a weighted
     * pick index lands on.
     */
    private static List<Entry> all = List.of();

    /** Handlers bound elsewhere, each called with the caster. */
    public static final List<Consumer<ServerPlayer>> NOTICED = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write lists let dispatch iterate a snapshot, so handlers may be registered while an
     * effect runs; with none registered, noticed and wisp do nothing.
     */
    public static final List<Consumer<ServerPlayer>> WISP = new CopyOnWriteArrayList<>();

    /** Active echoes: who, until when. */
    private static final Map<UUID, Long> ECHO = new HashMap<>();
    /** Active doors: dimension, from, to, until. */
    private static final List<Door> DOORS = new ArrayList<>();

    /**
     * Reads every JSON file under the wyrd/wild resource path, parsed with a plain Gson.
     */
    public Wild() {
        super(new Gson(), "wyrd/wild");
    }

    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager,
                         ProfilerFiller profiler) {
        // Entries are built into a fresh list first; if any file fails a check, the exception
        // leaves all holding the previous table.
        List<Entry> next = new ArrayList<>();
        // Sorting by location fixes the entry order, so the same files always give the same list
        // and the same weighted pick index.
        for (var entry : new TreeMap<>(files).entrySet()) {
            JsonObject j = entry.getValue().getAsJsonObject();
            String id = entry.getKey().m_135815_();
            String category = j.get("category").getAsString();
            String effect = j.get("effect").getAsString();
            int weight = j.get("weight").getAsInt();
            Set<String> magic = set(j, "magic");
            // A missing magic array becomes an empty set and is rejected below, while missing
            // causes default to every cause.
            Set<String> causes = j.has("causes") ? set(j, "causes") : CAUSES;
            // Rejects unknown categories or effects, an effect paired with the wrong category,
            // weights outside 1 to 100, and magic or causes outside the known sets.
            if (!CATEGORIES.contains(category) || !EFFECTS.containsKey(effect)
                    || !EFFECTS.get(effect).equals(category) || weight < 1 || weight > 100
                    || magic.isEmpty() || !MAGIC.containsAll(magic) || !CAUSES.containsAll(causes)) {
                throw new IllegalArgumentException("[Auren] Invalid wild working " + entry.getKey());
            }
            // Seconds default to 10 and must lie in 1 to 600; amount defaults to 1.0 and must lie
            // in 0 to 4.
            int seconds = j.has("seconds") ? j.get("seconds").getAsInt() : 10;
            double amount = j.has("amount") ? j.get("amount").getAsDouble() : 1.0;
            if (seconds < 1 || seconds > 600 || amount < 0 || amount > 4) {
                throw new IllegalArgumentException("[Auren] Wild working " + entry.getKey() + " is out of bounds");
            }
            String mobEffect = j.has("mob_effect") ? j.get("mob_effect").getAsString() : "";
            // A named mob effect must exist in the Forge registry at load time, so a misspelled
            // name fails the reload instead of doing nothing later.
            if (!mobEffect.isEmpty() && ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(mobEffect)) == null) {
                throw new IllegalArgumentException("[Auren] Wild working " + entry.getKey()
                        + " names unknown effect " + mobEffect);
            }
            // Amplifier defaults to 0, and anything below 0 or above 2 is rejected.
            int amplifier = j.has("amplifier") ? j.get("amplifier").getAsInt() : 0;
            if (amplifier < 0 || amplifier > 2) {
                throw new IllegalArgumentException("[Auren] Wild working " + entry.getKey() + " amplifier above 2");
            }
            // The sign defaults to the entry's own id when the file gives none.
            next.add(new Entry(id, category, effect, weight, magic, causes, mobEffect, seconds,
                    amplifier, amount, j.has("sign") ? j.get("sign").getAsString() : id));
        }
        all = List.copyOf(next);
    }

    /**
     * Collects a JSON string array into a sorted set, dropping duplicates; a missing key gives an
     * empty set.
     */
    static Set<String> set(JsonObject j, String k) {
        Set<String> out = new TreeSet<>();
        if (j.has(k)) for (JsonElement e : j.getAsJsonArray(k)) out.add(e.getAsString());
        return out;
    }

    public static List<Entry> all() { return all; }

    /** Startup bar: a real table, and every magic and every category reachable. */
    public static void validate() {
        // Requires at least 40 entries, then checks that each magic appears on some entry and each
        // category is used; causes are not checked here.
        if (all.size() < 40) {
            throw new IllegalStateException("[Auren] The wild table needs at least 40 entries, has " + all.size());
        }
        for (String m : MAGIC) {
            if (all.stream().noneMatch(e -> e.magic().contains(m))) {
                throw new IllegalStateException("[Auren] No wild working attaches to " + m);
            }
        }
        for (String c : CATEGORIES) {
            if (all.stream().noneMatch(e -> e.category().equals(c))) {
                throw new IllegalStateException("[Auren] No wild working is " + c);
            }
        }
    }

    /** The cause, if where this sorcerer stands says the working is at risk:
     *  a surge on the nearby line, or a knot underfoot. Empty otherwise. */
    public static String causeAt(ServerPlayer p) {
        // Only the dimension Level.f_46428_ carries risk; anywhere else the result is empty.
        if (p.m_9236_().m_46472_() != Level.f_46428_) return "";
        Lines.Near near = Lines.felt(p.m_20185_(), p.m_20189_());
        // A surge on the felt line is checked first, so it wins when the player also stands on a
        // knot; knots count only while the lines.knots switch is on.
        if (near != null && Wyrd.tide(p.f_8924_, near.line()).state() == Wyrd.State.SURGE) {
            return "surge";
        }
        if (Ow.on("lines.knots") && Knots.at(p.f_8924_, p.m_20185_(), p.m_20189_()) != null) {
            return "knot";
        }
        return "";
    }

    /** Returns the working's result, NONE when nothing happened. */
    public static Result maybe(ServerPlayer p, String magic, String cause, LivingEntity target) {
        // Returns NONE when wild workings are switched off or the magic is unknown.
        if (!Ow.on("wyrd.wild") || !MAGIC.contains(magic)) {
            return Result.NONE;
        }
        // A cause given by the caller, such as botch, is used as is; only a null or empty one is
        // looked up from the player's position.
        if (cause == null || cause.isEmpty()) cause = causeAt(p);
        if (cause.isEmpty()) {
            return Result.NONE;
        }
        // Any cause other than surge or knot uses the botch chance; an unknown cause then matches
        // no entry's causes, and the empty pool returns NONE.
        int chance = switch (cause) {
            case "surge" -> OtherworldConfig.WILD_CHANCE_SURGE.get();
            case "knot" -> OtherworldConfig.WILD_CHANCE_KNOT.get();
            default -> OtherworldConfig.WILD_CHANCE_BOTCH.get();
        };
        String who = String.valueOf(AurenApi.characterId(p));
        // The roll key includes the cause and the character id, so each cause has its own chance
        // roll per character.
        if (!Rolls.chance(p.f_8924_, "wild.chance:" + cause, who, chance)) {
            return Result.NONE;
        }
        String c = cause;
        // The pool keeps table order, and the weights array is built from it entry for entry, so
        // the index from Rolls.weighted picks the matching pool entry.
        List<Entry> pool = all.stream()
                .filter(e -> e.magic().contains(magic) && e.causes().contains(c))
                .toList();
        if (pool.isEmpty()) return Result.NONE;
        int[] weights = pool.stream().mapToInt(Entry::weight).toArray();
        Entry e = pool.get(Rolls.weighted(p.f_8924_, "wild.pick:" + magic + ":" + cause, who, weights));
        // The audit line is written before the effect runs.
        AurenAudit.line(p.f_8924_, "wild " + e.id + " character=" + who
                + " magic=" + magic + " cause=" + cause);
        return apply(p, e, target);
    }

    /**
     * Power and duration start at the neutral 1.0 and the flags at false; only free, double,
     * longer and double_draw change them, while every other effect acts on the world and returns
     * neutral values.
     */
    static Result apply(ServerPlayer p, Entry e, LivingEntity target) {
        ServerLevel level = p.m_284548_();
        boolean free = false, dd = false;
        double power = 1.0, duration = 1.0;
        switch (e.effect) {
            case "bloom" -> {
                List<Block> flowers = List.of(
                        Blocks.f_50112_, Blocks.f_50111_, Blocks.f_50121_,
                        Blocks.f_50120_, Blocks.f_50115_, Blocks.f_50071_);
                // Eight placement tries cycle through the six flowers by i modulo 6, so the first
                // two kinds get two tries each; a spot is used only when m_60710_ passes for it,
                // and ShowTemp.place gets the entry's seconds and a key made from the player's
                // UUID.
                for (int i = 0; i < 8; i++) {
                    BlockPos at = p.m_20183_().m_7918_(
                            Rolls.roll(p.f_8924_, "wild.bloom", "", 5) - 2, 0,
                            Rolls.roll(p.f_8924_, "wild.bloom", "", 5) - 2);
                    BlockState flower = flowers.get(i % flowers.size()).m_49966_();
                    if (flower.m_60710_(level, at)) {
                        ShowTemp.place(level, at, flower, e.seconds, "wild:" + p.m_20148_());
                    }
                }
            }
            case "candles" -> {
                // Scans a box 17 blocks wide and deep and 7 high around the player, 2023
                // positions, setting CandleBlock.f_152791_ to true on candles and candle cakes
                // where it is present and false.
                for (BlockPos pos : BlockPos.m_121940_(
                        p.m_20183_().m_7918_(-8, -3, -8), p.m_20183_().m_7918_(8, 3, 8))) {
                    BlockState s = level.m_8055_(pos);
                    if ((s.m_60734_() instanceof CandleBlock
                            || s.m_60734_() instanceof CandleCakeBlock)
                            && s.m_61138_(CandleBlock.f_152791_)
                            && !s.m_61143_(CandleBlock.f_152791_)) {
                        level.m_46597_(pos, s.m_61124_(CandleBlock.f_152791_, true));
                    }
                }
            }
            case "frogs" -> {
                // Six frogs appear 6 to 11 blocks above the player, spread from -2.1 to 1.4 blocks
                // on x and alternating 0 and 0.8 on z; a null from the entity type is skipped.
                for (int i = 0; i < 6; i++) {
                    Frog frog = EntityType.f_217012_.m_20615_(level);
                    if (frog == null) continue;
                    frog.m_7678_(p.m_20185_() + (i - 3) * 0.7, p.m_20186_() + 6 + i,
                            p.m_20189_() + (i % 2) * 0.8, 0, 0);
                    // The expiry is the level clock plus seconds times 20, matching the tick count
                    // handed to Vanish.add: 10 seconds gives 200 ticks.
                    frog.getPersistentData().m_128356_("auren_wild_until",
                            level.m_46467_() + e.seconds * 20L);
                    frog.m_21557_(false);
                    level.m_7967_(frog);
                    Vanish.add(frog, e.seconds * 20);
                }
            }
            case "echo" -> {
                // Stores the tick at which the echo ends; echoing() compares the same clock
                // against it, and a new echo overwrites an older one.
                ECHO.put(p.m_20148_(), level.m_46467_() + e.seconds * 20L);
            }
            case "free" -> free = true;
            // Power is capped at double: amount 0.5 gives 1.5 and amount 4 gives 2.0.
            case "double" -> power = 1.0 + Math.min(1.0, e.amount);
            // Duration is capped at triple: amount 1 gives 2.0 and amount 4 gives 3.0.
            case "longer" -> duration = 1.0 + Math.min(2.0, e.amount);
            // These effects share one path, applying the entry's mob effect for seconds times 20
            // ticks at its amplifier; if the registry lookup returns null, nothing is applied.
            case "boon", "bane", "float", "unseen", "glow" -> {
                MobEffect mob = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(e.mobEffect));
                if (mob != null) {
                    p.m_7292_(new MobEffectInstance(mob, e.seconds * 20, e.amplifier, false, false, true));
                }
            }
            case "double_draw" -> dd = true;
            // The stain amount is the entry amount times ten with a floor of 1, so amount 0.3
            // gives 3 and amount 0 gives 1.
            case "stain" -> Aedre.drawAt(p, 0, Math.max(1, e.amount * 10));
            case "noticed" -> NOTICED.forEach(c -> c.accept(p));
            case "wisp" -> WISP.forEach(c -> c.accept(p));
            case "swap" -> {
                // Swaps only with a target that passes m_6084_, is in the same level and is not a
                // ServerPlayer for which m_5833_ is true; with no target nothing moves.
                if (target != null && target.m_6084_() && target.m_9236_() == level
                        && !(target instanceof ServerPlayer tp && tp.m_5833_())) {
                    // Both positions are captured before either move, so the second teleport uses
                    // the player's old position.
                    Vec3 a = p.m_20182_(), b = target.m_20182_();
                    p.m_6021_(b.f_82479_, b.f_82480_, b.f_82481_);
                    target.m_6021_(a.f_82479_, a.f_82480_, a.f_82481_);
                }
            }
            case "door" -> {
                // With no felt line, no door is made.
                var near = Lines.felt(p.m_20185_(), p.m_20189_());
                if (near != null) {
                    Lines.Line line = near.line();
                    // Picks a segment and a fraction t in hundredths, then interpolates between
                    // the segment's two points, using the point itself when no next point exists.
                    // From points (0,0) and (100,40) with t 0.25, the target is x 25, z 10.
                    int seg = Rolls.roll(p.f_8924_, "wild.door", "",
                            Math.max(1, line.points.size() - 1));
                    double t = Rolls.roll(p.f_8924_, "wild.door.t", "", 100) / 100.0;
                    double x = line.points.get(seg)[0]
                            + (line.points.get(seg + 1 < line.points.size() ? seg + 1 : seg)[0]
                            - line.points.get(seg)[0]) * t;
                    double z = line.points.get(seg)[1]
                            + (line.points.get(seg + 1 < line.points.size() ? seg + 1 : seg)[1]
                            - line.points.get(seg)[1]) * t;
                    level.m_46745_(BlockPos.m_274561_(x, 0, z));
                    // The destination height comes from the MOTION_BLOCKING_NO_LEAVES heightmap at
                    // that column, whose chunk is loaded first.
                    BlockPos ground = level.m_5452_(
                            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            BlockPos.m_274561_(x, 0, z));
                    // The doorway is placed relative to the player's position and facing and lasts
                    // 1200 ticks on the level clock; the dimension is stored as text so doors()
                    // can match it.
                    Vec3 at = p.m_20182_().m_82549_(p.m_20154_().m_82542_(2, 0, 2));
                    // Writes to DOORS hold its own monitor, the same one doors() holds while
                    // pruning and searching.
                    synchronized (DOORS) {
                        DOORS.add(new Door(level.m_46472_().m_135782_().toString(), at,
                                Vec3.m_82539_(ground), level.m_46467_() + 1200));
                    }
                }
            }
            default -> {}
        }
        // Everyone nearby sees a wild working.
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("fx", "wild");
        tag.m_128359_("id", e.id);
        tag.m_128359_("category", e.category);
        tag.m_128359_("effect", e.effect);
        tag.m_128359_("sign", e.sign);
        tag.m_128362_("who", p.m_20148_());
        // The duration is sent in ticks, seconds times 20, matching the effects above.
        tag.m_128405_("ticks", e.seconds * 20);
        Show.near(level, p.m_20182_(), 48, tag);
        // The sound is looked up per category, as wild.harmless, wild.useful, wild.costly or
        // wild.strange.
        level.m_5594_(null, p.m_20183_(), OwSounds.get("wild." + e.category),
                SoundSource.PLAYERS, 0.8f, 1.0f);
        // Effects that act only on the world return the neutral multipliers set at the start.
        return new Result(e.id, e.category, free, power, duration, dd);
    }

    /** Whether this player has an active echo. */
    public static boolean echoing(ServerPlayer p) {
        // A player with no echo, or whose stored end tick has passed, is not echoing.
        Long until = ECHO.get(p.m_20148_());
        return until != null && p.m_9236_().m_46467_() < until;
    }

    /**
     * A doorway in one dimension: at is where it is entered, to is where it leads, and until is
     * the tick after which it is dropped.
     */
    record Door(String dim, Vec3 at, Vec3 to, long until) {}

    /** Drops expired doors and steps the player through the first one they stand at. */
    public static void doors(ServerPlayer p) {
        // Returns early when no doors exist, before taking the lock.
        if (DOORS.isEmpty()) return;
        long now = p.m_9236_().m_46467_();
        synchronized (DOORS) {
            // Expired doors are pruned on every call, so after any call the list holds only live
            // doors.
            DOORS.removeIf(d -> d.until < now);
            for (Door d : DOORS) {
                if (!d.dim.equals(p.m_9236_().m_46472_().m_135782_().toString())) continue;
                // Stepping through needs the player within 1.5 blocks, compared as a squared
                // distance of 2.25; only the first matching door is used, and it stays open for
                // others until it expires.
                if (p.m_20182_().m_82557_(d.at) < 1.5 * 1.5) {
                    p.m_6021_(d.to.f_82479_, d.to.f_82480_, d.to.f_82481_);
                    break;
                }
            }
        }
    }

    /**
     * The reload hook forwards the parsed files to the loader above.
     */
    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager,
                           ProfilerFiller profiler) {
        apply(files, manager, profiler);
    }
}

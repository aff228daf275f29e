/*
 * Loads boss definitions from the "bosses" data folder into an immutable map, checking each file
 * so strictly that any bad file aborts the reload, and then drives each fight built from them.
 * spawn builds the boss from a Def and the arena record, scales it to the party and hands it to
 * its Brain; defeated closes the fight once, with drops, rewards, bestiary and chronicle entries,
 * and a vanish timer. Player actions reach a live boss through static entry points that find it by
 * arena: workings, item rituals, freeing captives and answering Odravan's offer. Behaviour for
 * each boss lives in a Brain chosen by boss id. Brains keep fight state in the boss's memo map and
 * pace their moves with its ready timers, and every brain tick starts with tickVanish.
 */
package xyz.fennerix.wending;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.roster.RosterCharacter;
import xyz.fennerix.wending.core.FormulaSpec;
import xyz.fennerix.wending.core.Grammar;
import xyz.fennerix.wending.core.Matter;

/** Boss definitions loaded from data, and the per-boss brains that run each fight. */
public final class Bosses extends SimpleJsonResourceReloadListener {

    /**
     * Damage type in the auren_wending namespace; onWorking resolves it from the level's registry
     * to build the damage source when a stilling working strikes the Mother's fragments.
     */
    public static final ResourceKey<DamageType> STILLED =
            ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("auren_wending", "stilled"));

    /**
     * Replaced as a whole on each reload and never changed in place, so a caller holding the old
     * map keeps a consistent set; it stays empty until the first reload has run.
     */
    private static Map<String, Def> all = Map.of();

    /**
     * The "bosses" directory passed here is the data folder whose JSON files reach apply, keyed by
     * resource location.
     */
    public Bosses() { super(new Gson(), "bosses"); }

    /**
     * item is a registry id string, and count is kept within 1..16 by apply.
     */
    public record Drop(String item, int count) {}

    /**
     * phases holds health fractions strictly falling between 1 and 0, perPlayer is the extra scale
     * per additional player, rooms defaults to 1, and every list is an immutable copy.
     */
    public record Def(String id, String feature, double health, double damage, double perPlayer,
                      List<Float> phases, String bar, String music, List<Drop> drops,
                      List<String> relics, List<String> fragments, List<String> hunchKinds,
                      List<String> teaches, List<String> witness, int rooms) {}

    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        // Definitions are collected here and published only at the end, so a file that fails
        // partway leaves the previously loaded set in place.
        Map<String, Def> next = new TreeMap<>();
        for (var file : files.entrySet()) {
            // Files in other namespaces are ignored; the path of the resource location becomes the
            // boss id, which must also be a registered boss entity.
            if (!file.getKey().m_135827_().equals("auren_wending")) continue;
            String id = file.getKey().m_135815_();
            try {
                JsonObject j = file.getValue().getAsJsonObject();
                if (!Mobs.BOSSES.contains(id))
                    throw new IllegalArgumentException("no entity for boss");
                // A required key that is absent makes get return null, so the call that follows
                // throws; that lands in the catch below and is reported under the boss id.
                String feature = j.get("switch").getAsString();
                if (!Config.FEATURES.containsKey(feature))
                    throw new IllegalArgumentException("unknown switch " + feature);
                List<Float> phases = new ArrayList<>();
                // prev starts at 1, so each threshold must sit below the one before it: [0.66,
                // 0.33] passes, [0.5, 0.6] fails at 0.6, and 0 or 1 are rejected. An empty array
                // is allowed and gives a fight with no phase thresholds.
                float prev = 1f;
                for (JsonElement e : j.getAsJsonArray("phases")) {
                    float f = e.getAsFloat();
                    if (f <= 0 || f >= prev) throw new IllegalArgumentException("phase thresholds must fall from 1 to 0");
                    phases.add(f); prev = f;
                }
                List<Drop> drops = new ArrayList<>();
                for (JsonElement e : j.getAsJsonArray("drops")) {
                    JsonObject o = e.getAsJsonObject();
                    String item = o.get("item").getAsString();
                    // Items that Matter.excluded flags are refused, unless the id lies in this
                    // mod's own namespace.
                    if (Matter.excluded(item) && !item.startsWith("auren_wending:"))
                        throw new IllegalArgumentException("bosses never drop coin or currency: " + item);
                    // The lookup result is compared with Items.f_41852_ to reject ids that the
                    // item registry does not resolve to a real item.
                    if (ForgeRegistries.ITEMS.getValue(new ResourceLocation(item))
                            == Items.f_41852_) throw new IllegalArgumentException("unknown drop " + item);
                    // count is optional and defaults to 1. A value outside 1..16 fails the whole
                    // boss file.
                    int count = o.has("count") ? o.get("count").getAsInt() : 1;
                    if (count < 1 || count > 16) throw new IllegalArgumentException("drop count 1..16");
                    drops.add(new Drop(item, count));
                }
                double health = j.get("health").getAsDouble(), damage = j.get("damage").getAsDouble(),
                       per = j.get("perPlayer").getAsDouble();
                // The bounds are inclusive: health 20..4000, damage 1..40, perPlayer 0..2.
                if (health < 20 || health > 4000 || damage < 1 || damage > 40 || per < 0 || per > 2)
                    throw new IllegalArgumentException("health/damage out of bounds");
                String bar = j.get("bar").getAsString();
                // The bar style must be one of six fixed names, and any other value fails the
                // load.
                if (!Set.of("stone", "flesh", "flame", "water", "gold", "crown").contains(bar))
                    throw new IllegalArgumentException("unknown bar " + bar);
                // The optional lists fall back to empty through strings. rooms falls back to 1
                // when the key is absent.
                next.put(id, new Def(id, feature, health, damage, per, List.copyOf(phases), bar,
                        j.get("music").getAsString(), List.copyOf(drops),
                        strings(j, "relics"), strings(j, "fragments"), strings(j, "hunchKinds"),
                        strings(j, "teaches"), strings(j, "witness"),
                        j.has("rooms") ? j.get("rooms").getAsInt() : 1));
            } catch (RuntimeException e) {
                // Rethrowing aborts the whole reload with the boss id in the message. Because next
                // is thrown away, all keeps its earlier contents.
                throw new IllegalArgumentException("[Wending] Invalid boss " + id + ": " + e.getMessage(), e);
            }
        }
        // Published in one assignment, so readers never see a half-filled map.
        all = Map.copyOf(next);
    }

    /**
     * A missing key gives an empty immutable list. A non-string element throws, and apply reports
     * that under the boss id.
     */
    static List<String> strings(JsonObject j, String k) {
        List<String> out = new ArrayList<>();
        if (j.has(k)) for (JsonElement e : j.getAsJsonArray(k)) out.add(e.getAsString());
        return List.copyOf(out);
    }

    /** Checks that every fragment a boss names exists. */
    public static void validate() {
        // Every name is looked up in Fragments.all(), so this check means something only after the
        // fragments have loaded. It stops at the first unknown name.
        for (Def d : all.values())
            for (String f : d.fragments)
                if (!Fragments.all().containsKey(f))
                    throw new IllegalArgumentException("[Wending] Boss " + d.id + " names unknown fragment " + f);
    }

    /** Checks that every relic a boss names exists. */
    public static void validateRelics() {
        // Same check as validate, against Relics.all(); it holds only once the relics have loaded.
        for (Def d : all.values())
            for (String r : d.relics)
                if (!Relics.all().containsKey(r))
                    throw new IllegalArgumentException("[Wending] Boss " + d.id + " names unknown relic " + r);
    }

    /**
     * Returns null for an id that was not loaded.
     */
    public static Def def(String id) { return all.get(id); }
    public static Map<String, Def> all() { return all; }

    /**
     * The player count is capped by ARENA_SCALE_CAP. For example, perPlayer 0.5 with 3 players
     * under a cap of 4 gives 1 + 0.5 × 2 = 2.0, and a lone player gives exactly 1.
     */
    static double scale(Def def, int players) {
        return 1 + def.perPlayer * (Math.min(players, Config.ARENA_SCALE_CAP.get()) - 1);
    }

    /* ===== spawning ===== */

    static void spawn(ServerLevel level, String arena, CompoundTag rec, Def def, List<ServerPlayer> inside) {
        // The entity type is looked up by the def's id, and the boss is not spawned if creation
        // yields null.
        WendingBoss b = Mobs.BOSS.get(def.id).get().m_20615_(level);
        if (b == null) return;
        // The arena origin is stored in the record as a packed long.
        BlockPos o = BlockPos.m_122022_(rec.m_128454_("origin"));
        // centred in the first room when the arena is split into rooms
        int sx = rec.m_128451_("sx") / Math.max(1, rec.m_128451_("rooms"));
        // The boss is placed 1.1 above the origin floor, centred in z by sz / 2, facing yaw 180.
        b.m_7678_(o.m_123341_() + sx / 2.0, o.m_123342_() + 1.1, o.m_123343_() + rec.m_128451_("sz") / 2.0, 180f, 0f);
        double s = scale(def, inside.size());
        // Max health and current health both take the scaled value, so the boss starts full;
        // health 400 at scale 2 gives 800. Attack damage is scaled by the same factor, and dmg
        // later multiplies it.
        b.m_21051_(Attributes.f_22276_).m_22100_(def.health * s);
        b.m_21153_((float) (def.health * s));
        b.m_21051_(Attributes.f_22281_).m_22100_(def.damage * s);
        // arena must be set before makeBar and before the brain runs, because the brains read the
        // arena record through it.
        b.arena = arena; b.makeBar();
        // The boss's UUID is stored in the arena record so the arena can find its boss again.
        rec.m_128362_("boss_uuid", b.m_20148_());
        level.m_7967_(b);
        // The brain's spawned hook runs after the entity is in the world. Ignis and Wyrdwright
        // scan the arena box there, and Wyrdwright spawns its captives.
        brain(b).spawned(b, inside);
        if (Config.on("cinematics"))
            for (ServerPlayer p : inside) Cinematics.play(p, def.id + "_intro", Map.of());
        music(level, b, def.music);
    }

    static void music(ServerLevel level, WendingBoss b, String music) {
        // Plays at the boss's block position under the records sound category, at volume 2 and
        // pitch 1, with no player excluded.
        level.m_5594_(null, b.m_20183_(), Sounds.byName(music), SoundSource.RECORDS, 2f, 1f);
    }

    /* ===== endings ===== */

    /** Ends the fight once: drops, rewards, the bestiary entry and the chronicle, then the body vanishes. */
    public static void defeated(WendingBoss b, ServerPlayer by, String ending) {
        // The ending flag makes this run only once. Later calls from hurt rules, timers or the
        // Odravan choice return at once, and every brain tick stops at it.
        if (b.ending) return;
        b.ending = true; b.m_21557_(true);
        ServerLevel level = (ServerLevel) b.m_9236_();
        Def def = b.def();
        CompoundTag rec = Arenas.record(level.m_7654_(), b.arena);
        // Marks the arena record as cooling.
        rec.m_128379_("cooling", true); xyz.fennerix.auren.show.ShowData.get(level.m_7654_()).m_77762_();
        List<ServerPlayer> party = Arenas.players(level.m_7654_(), b.arena);
        // With no named finisher, the first player in the arena takes the credit for relics, the
        // bestiary and the chronicle. With an empty arena, by stays null and those steps are
        // skipped.
        if (by == null && !party.isEmpty()) by = party.get(0);
        Cinematics.playNear(level, b.m_20182_(), 48, def.id + "_death", Map.of("ending", ending));
        // An "escaped" ending gives no drops, fragments, relics or rewards, but still plays the
        // death cinematic and sets the vanish timer.
        if (!ending.equals("escaped")) {
            for (Drop d : def.drops)
                b.m_19983_(new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(d.item)), d.count));
            for (String f : def.fragments) b.m_19983_(PageItem.fragment(f));
            // Relics are issued only to the credited player. Relics.issue may hand back an empty
            // stack, and that is not dropped.
            if (by != null) for (String r : def.relics) {
                ItemStack relic = Relics.issue(by, r, def.id);
                if (!relic.m_41619_()) b.m_19983_(relic);
            }
            for (ServerPlayer p : party) reward(p, def, ending);
        }
        CompoundTag bestiary = State.get(level.m_7654_()).world("bestiary");
        // Only the first ending that is not "escaped" for each boss id is written to the world
        // bestiary. An empty string stands in for a missing character id or roster name.
        if (!bestiary.m_128441_(def.id) && !ending.equals("escaped") && by != null) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("by", Mana.id(by) == null ? "" : Mana.id(by));
            RosterCharacter who = AurenApi.character(by);
            t.m_128359_("name", who == null ? "" : who.name);
            t.m_128356_("at", System.currentTimeMillis());
            t.m_128359_("ending", ending);
            bestiary.m_128365_(def.id, t);
            // Marks the saved world state as changed so the new bestiary entry is written out.
            State.get(level.m_7654_()).m_77762_();
        }
        if (by != null) {
            Chronicle.event(level.m_7654_(), "boss", Mana.id(by), Map.of("boss", def.id, "ending", ending));
            Hooks.post(new Hooks.BossDefeated(by, def.id, ending));
        }
        Wending.LOG.info("[Wending] Boss {} ended ({}) in arena {}", def.id, ending, b.arena);
        // the body is removed 60 ticks later by tickVanish
        b.timers.put("vanish", level.m_46467_() + 60);
    }

    /** Pays a party member out: grammar tokens, hunches from the boss's kinds, and its witnessings. */
    static void reward(ServerPlayer p, Def def, String ending) {
        // A player without a Mana id gets nothing at all, not even witnessings.
        if (Mana.id(p) == null) return;
        CompoundTag state = Mana.state(p);
        for (String token : def.teaches) State.add(state, "grammar", token);
        List<String> pool = new ArrayList<>();
        Set<String> known = Formulas.known(state);
        // The pool holds formulas whose kind is in the boss's hunchKinds, that the player does not
        // know yet, and that are neither fragmentOnly nor margins.
        Formulas.all().forEach((id, f) -> {
            if (def.hunchKinds.contains(f.kind()) && !known.contains(id)
                    && !f.fragmentOnly() && !f.margins()) pool.add(id);
        });
        // "trial" and "let_go" endings give two hunches, every other ending one. Picks are not
        // removed from the pool, so the same formula can be drawn twice.
        int hunches = (ending.equals("trial") || ending.equals("let_go")) ? 2 : 1;
        for (int i = 0; i < hunches && !pool.isEmpty(); i++) {
            String text = Formulas.hunch(p, state, pool.get(p.m_217043_().m_188503_(pool.size())));
            // An empty hunch text writes no book note.
            if (!text.isEmpty()) Book.note(p, state, "hunch", "", "HUNCH", text, false);
        }
        for (String hook : def.witness) Witnessings.keep(p, hook);
        // The "let_go" ending adds the morveth_rite witnessing on top of the boss's own list.
        if (ending.equals("let_go")) Witnessings.keep(p, "morveth_rite");
        // Saved once, after every change to the player's state above.
        State.get(p.f_8924_).changed(state);
    }

    /* ===== summons ===== */

    public static void spawnFoe(WendingBoss b, String kind, Vec3 at, String name) {
        ServerLevel level = (ServerLevel) b.m_9236_();
        LesserFoe f = Mobs.FOE.get(kind).get().m_20615_(level);
        if (f == null) return;
        // summoned and arena must be set before countFoes can count this foe toward the limits the
        // brains use.
        f.summoned = true; f.arena = b.arena;
        // The foe gets a random yaw and level pitch. A null name leaves it unnamed.
        f.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, level.f_46441_.m_188501_() * 360, 0f);
        if (name != null) f.m_6593_(Component.m_237113_(name));
        level.m_7967_(f);
        level.m_8767_(ParticleTypes.f_123746_, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, 12, 0.3, 0.5, 0.3, 0.02);
    }

    static long countFoes(WendingBoss b, String kind) {
        // Counts only summoned foes of this kind in the boss's arena, within 40 blocks of his
        // bounding box. Foes farther out do not count toward a cap.
        return b.m_9236_().m_6443_(LesserFoe.class, b.m_20191_().m_82400_(40),
                f -> f.summoned && f.kind().equals(kind) && f.arena.equals(b.arena)).size();
    }

    /* ===== the player acts on the boss through the working ===== */

    /** Bosses in the caster's arena react to fitting workings. */
    public static void onWorking(ServerPlayer p, FormulaSpec f) {
        // With the "bosses" feature off, workings never affect any boss.
        if (!Config.on("bosses")) return;
        String arena = Arenas.at(p);
        // An empty arena id means the caster is not inside any arena.
        if (arena.isEmpty()) return;
        // Searches within 48 blocks of the caster for bosses of that arena that are not already
        // ending.
        for (WendingBoss b : p.m_284548_().m_6443_(WendingBoss.class,
                p.m_20191_().m_82400_(48), b -> b.arena.equals(arena) && !b.ending)) {
            switch (b.bossId()) {
                case "vharuk" -> {
                    // from phase 2 on, mending wounds him
                    if (f.verb() == Grammar.Verb.MEND && b.phase() >= 2) {
                        // For example, a tier 2 mend removes 20 health, clamped at 0. Health is
                        // set directly, so Vharuk's phase-2 halving in hurt does not apply.
                        b.m_21153_(Math.max(0, b.m_21223_() - 10f * f.tier()));
                        b.act("phase");
                        p.m_284548_().m_8767_(ParticleTypes.f_175828_, b.m_20185_(), b.m_20186_() + 3, b.m_20189_(),
                                30, 0.8, 1.5, 0.8, 0.1);
                        // When this drops him to 0, the death path runs with a damage source built
                        // from the caster.
                        if (b.m_21223_() <= 0) b.m_6667_(b.m_269291_().m_269075_(p));
                    }
                }
                case "mother" -> {
                    // stilling strikes her fragments around the caster
                    if (f.verb() == Grammar.Verb.STILL) {
                        // The damage source uses the STILLED type and names the caster as its
                        // cause.
                        DamageSource src = new DamageSource(
                                p.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                                        .m_246971_(STILLED), p);
                        // The search centres on the caster, not the boss, with a radius of max(6,
                        // cast range). It hits any mother_fragment there for 20, without checking
                        // its arena.
                        for (LesserFoe frag : p.m_284548_().m_6443_(LesserFoe.class,
                                p.m_20191_().m_82400_(Math.max(6, Casting.range(f))),
                                x -> x.kind().equals("mother_fragment")))
                            frag.m_6469_(src, 20f);
                    }
                }
                case "odravan_echo" -> {
                    // Only the formula with the id unmake_bindings resets the caster's binding
                    // meter.
                    if (f.id().equals("unmake_bindings")) unbind(b, p);
                }
            }
        }
    }

    /** Resets one player's binding meter. */
    public static void unbind(WendingBoss b, ServerPlayer p) {
        // Creates the map if it is missing, so unbinding works even before Odravan's spawned hook
        // has run.
        Map<UUID, Integer> meters = (Map<UUID, Integer>) b.memo.computeIfAbsent("binding", k -> new HashMap<UUID, Integer>());
        // The meter is set back to 0 rather than removed, so it climbs again from nothing.
        meters.put(p.m_20148_(), 0);
        p.m_5661_(Component.m_237115_("auren_wending.odravan.unbound"), true);
    }

    /** Boss-specific item rituals: a wended item opens Vharuk's trial, a candle lets the Mother go. */
    public static boolean interact(WendingBoss b, ServerPlayer p, InteractionHand hand) {
        ItemStack stack = p.m_21120_(hand);
        switch (b.bossId()) {
            case "vharuk" -> {
                // a wended item offered before his first phase turn opens the trial
                if (b.phase() == 0 && stack.m_41782_() && stack.m_41783_().m_128471_("auren_wending_wended")
                        && !b.memo.containsKey("trial")) {
                    // One item of the offered stack is used up.
                    stack.m_41774_(1);
                    // Vharuk.hurt reads this flag and makes him yield at half health instead of
                    // dying.
                    b.memo.put("trial", true);
                    Arenas.announce(p.f_8924_, b.arena, Component.m_237115_("auren_wending.vharuk.trial"));
                    b.act("roar");
                    // Returning true tells the caller the interaction was handled. Cases that do
                    // not qualify fall through to false.
                    return true;
                }
            }
            case "mother" -> {
                // in her last phase a candle lets her go
                if (b.phase() >= 2 && stack.m_204117_(ItemTags.CANDLES_TAG)) {
                    defeated(b, p, "let_go");
                    return true;
                }
            }
        }
        return false;
    }

    /** Frees a captive and counts it for the Wyrdwright in its arena. */
    public static void freeCaptive(LesserFoe captive, ServerPlayer p) {
        // Counts the freeing for every Wyrdwright within 48 blocks of the captive that shares its
        // arena. merge starts from 1 if spawned never set the counter.
        for (WendingBoss b : p.m_284548_().m_6443_(WendingBoss.class,
                captive.m_20191_().m_82400_(48),
                b -> b.bossId().equals("wyrdwright") && b.arena.equals(captive.arena)))
            b.memo.merge("freed", 1, (x, y) -> (Integer) x + (Integer) y);
        p.m_284548_().m_8767_(ParticleTypes.f_123810_, captive.m_20185_(), captive.m_20186_() + 1,
                captive.m_20189_(), 20, 0.3, 0.6, 0.3, 0.05);
        p.m_5661_(Component.m_237115_("auren_wending.wyrdwright.freed"), true);
        // The captive is removed after it is counted, and no death happens.
        captive.m_146870_();
    }

    /* ===== Odravan's offer ===== */

    /** A player's answer to Odravan's offer. Accepting binds them to the crown and sends them out;
     *  once the whole party has answered, refusers are marked and the fight ends. */
    public static void choice(ServerPlayer p, boolean accept) {
        String arena = Arenas.at(p);
        for (WendingBoss b : p.m_284548_().m_6443_(WendingBoss.class,
                p.m_20191_().m_82400_(64),
                    x -> x.bossId().equals("odravan_echo") && x.arena.equals(arena))) {
            // The answers map exists only while Odravan's phase-2 offer is open. A player who
            // answers a second time is ignored.
            Map<UUID, Boolean> answers = (Map<UUID, Boolean>) b.memo.get("answers");
            if (answers == null || answers.containsKey(p.m_20148_())) return;
            answers.put(p.m_20148_(), accept);
            if (accept) {
                CompoundTag state = Mana.state(p);
                // Accepting adds the crown_bound mark. The gift goes to the inventory, or is
                // dropped at the player when it will not fit. The player is then sent out of the
                // arena.
                State.add(state, "marks", "crown_bound");
                State.get(p.f_8924_).changed(state);
                ItemStack gift = new ItemStack(AwakeningContent.CROWN_GIFT.get());
                if (!p.m_150109_().m_36054_(gift)) p.m_36176_(gift, false);
                Chronicle.audit(p.f_8924_, "odravan accept character=" + Mana.id(p));
                expel(b, p);
            } else {
                CompoundTag state = Mana.state(p);
                state.m_128379_("refusedKing", true);
                State.get(p.f_8924_).changed(state);
            }
            List<ServerPlayer> party = Arenas.players(p.f_8924_, b.arena);
            // Tested against the players in the arena right now, so the outcome is decided once
            // every present player has an answer recorded.
            if (party.stream().allMatch(x -> answers.containsKey(x.m_20148_()))) {
                List<UUID> refusers = answers.entrySet().stream()
                        .filter(e -> !e.getValue()).map(Map.Entry::getKey).toList();
                if (refusers.isEmpty()) {
                    // everyone accepted: the echo simply leaves
                    b.ending = true; b.m_146870_();
                    return;
                }
                // refusers get the wound gate and the confession, and the fight ends as refused
                for (UUID u : refusers) {
                    // Refusers who are offline are skipped and get no wound gate or page.
                    ServerPlayer r = p.f_8924_.m_6846_().m_11259_(u);
                    if (r == null) continue;
                    CompoundTag st = Mana.state(r);
                    st.m_128379_("woundGate", true);
                    State.get(r.f_8924_).changed(st);
                    ItemStack page = new ItemStack(AwakeningContent.KINGS_CONFESSION.get());
                    if (!r.m_150109_().m_36054_(page)) r.m_36176_(page, false);
                }
                // The first refuser in the map's iteration order is credited with the "refused"
                // ending.
                defeated(b, p.f_8924_.m_6846_().m_11259_(refusers.get(0)), "refused");
            }
        }
    }

    static void expel(WendingBoss b, ServerPlayer p) {
        CompoundTag rec = Arenas.record(p.f_8924_, b.arena);
        BlockPos o = BlockPos.m_122022_(rec.m_128454_("origin"));
        // Teleports the player to a point 2.5 blocks before the arena origin on both x and z, one
        // block above it.
        p.m_6021_(o.m_123341_() - 2.5, o.m_123342_() + 1, o.m_123343_() - 2.5);
    }

    /* ===== the brains ===== */

    public static Brain brain(WendingBoss b) { return BRAINS.getOrDefault(b.bossId(), new Brain() {}); }

    /**
     * Each hook has a default, so a boss overrides only what it needs. Overrides of phase call the
     * default first to keep the shared feedback.
     */
    public interface Brain {
        default boolean melee() { return true; }
        default void spawned(WendingBoss b, List<ServerPlayer> party) {}
        /**
         * Plays the phase animation and a few particles, and, when "effects" is on, a nearby
         * cinematic named after the boss id and phase, for example "vharuk_phase2".
         */
        default void phase(WendingBoss b, int phase) {
            b.act("phase");
            ((ServerLevel) b.m_9236_()).m_8767_(ParticleTypes.f_123813_,
                    b.m_20185_(), b.m_20186_() + 1, b.m_20189_(), 3, 0.5, 0.5, 0.5, 0);
            if (Config.on("effects"))
                Cinematics.playNear((ServerLevel) b.m_9236_(), b.m_20182_(), 48,
                        b.bossId() + "_phase" + phase, Map.of());
        }
        default void tick(WendingBoss b) {}
        /** Damage after the boss's own rules; unchanged by default. */
        default float hurt(WendingBoss b, DamageSource s, float a) { return a; }
    }

    /**
     * Immutable map from boss id to its brain. Each brain is a single shared instance, so all of a
     * fight's state lives on the boss, never in the brain.
     */
    private static final Map<String, Brain> BRAINS = Map.of(
            "vharuk", new Vharuk(),
            "mother", new Mother(),
            "magister_ignis", new Ignis(),
            "drowned_archivist", new Archivist(),
            "wyrdwright", new Wyrdwright(),
            "odravan_echo", new Odravan());

    /* ----- Odravan's Echo — shifts everyone between rooms, binds those who stay close,
            and makes his offer at phase 2 ----- */

    static final class Odravan implements Brain {
        @Override public void spawned(WendingBoss b, List<ServerPlayer> party) {
            // Every brain tick below reads this map, so it has to exist before the first tick.
            b.memo.put("binding", new HashMap<UUID, Integer>()); // UUID -> binding meter, expelled at 20
        }
        @Override public void phase(WendingBoss b, int phase) {
            Brain.super.phase(b, phase);
            if (phase == 2) {
                // the offer: every player in the arena is asked to choose
                b.memo.put("answers", new HashMap<UUID, Boolean>());
                b.m_21557_(true);
                // Every player in the arena is sent the choice screen together with their
                // character id, or an empty string.
                for (ServerPlayer p : Arenas.players(b.m_20194_(), b.arena)) {
                    CompoundTag t = new CompoundTag();
                    t.m_128359_("screen", "choice");
                    t.m_128359_("character", Mana.id(p) == null ? "" : Mana.id(p));
                    Network.send(p, t);
                }
                Arenas.announce(b.m_20194_(), b.arena, Component.m_237115_("auren_wending.odravan.offer"));
            }
        }

        @Override public void tick(WendingBoss b) {
            Bosses.tickVanish(b);
            if (b.ending) return;
            MinecraftServer server = b.m_20194_();
            CompoundTag rec = Arenas.record(server, b.arena);
            // nothing happens while the offer stands
            if (b.memo.containsKey("answers")) return;
            Map<UUID, Integer> meters = (Map<UUID, Integer>) b.memo.get("binding");
            // in a multi-room arena everyone shifts one room along
            int rooms = Math.max(1, rec.m_128451_("rooms"));
            // With sx 30 and 3 rooms, w is 10. An entity whose new x reaches the box's max x is
            // moved back 30, into the first room, so the rooms turn as a loop.
            if (rooms > 1 && b.ready("swap", 400)) {
                int w = rec.m_128451_("sx") / rooms;
                AABB box = Arenas.box(rec);
                // Moves players, bosses and lesser foes alike; other entities in the box stay
                // where they are.
                for (Entity e : b.m_9236_().m_6443_(Entity.class, box,
                        e -> e instanceof Player || e instanceof WendingBoss || e instanceof LesserFoe)) {
                    double nx = e.m_20185_() + w;
                    if (nx >= box.f_82291_) nx -= w * rooms; // the far end loops to the first room
                    e.m_6021_(nx, e.m_20186_(), e.m_20189_());
                }
                Arenas.announce(server, b.arena, Component.m_237115_("auren_wending.odravan.swap"));
            }
            // standing near him fills a player's binding meter; when it is full they are cast out
            if (b.ready("bind", 20)) {
                for (ServerPlayer p : Arenas.players(server, b.arena)) {
                    // A squared distance under 36 means within 6 blocks, which adds 1 per bind
                    // pass. Twenty such passes, or fewer once chain hits add 3 each, reach the
                    // limit.
                    int m = meters.getOrDefault(p.m_20148_(), 0) + (p.m_20280_(b) < 36 ? 1 : 0);
                    meters.put(p.m_20148_(), m);
                    if (m >= 20) {
                        // The meter is zeroed before the player is expelled, so they come back
                        // with an empty meter.
                        meters.put(p.m_20148_(), 0);
                        Bosses.expel(b, p);
                        p.m_5661_(Component.m_237115_("auren_wending.odravan.bound"), false);
                    }
                }
            }
            ServerPlayer t = Bosses.target(b);
            // The chain needs the target in line of sight and is paced separately from binding.
            if (t != null && b.ready("chain", 100) && b.m_142582_(t)) {
                b.act("cast");
                Bosses.bolt(b, t, Bosses.dmg(b, 0.5), ParticleTypes.f_123808_);
                // Adds a 60-tick effect at amplifier 2 to the struck player.
                t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 2));
                meters.merge(t.m_20148_(), 3, Integer::sum); // a struck player's meter fills faster
                b.m_5496_(Sounds.ODRAVAN_VOICE.get(), 1f, 0.7f);
            }
        }

        @Override public float hurt(WendingBoss b, DamageSource s, float a) {
            // untouchable while the offer stands
            return b.memo.containsKey("answers") ? 0 : a;
        }
    }

    /* ----- Vharuk — bolts at range and, from phase 1, shakes the ground around him;
             a wended offering turns the fight into a trial ----- */

    static final class Vharuk implements Brain {
        public void tick(WendingBoss b) {
            Bosses.tickVanish(b);
            if (b.ending) return;
            ServerPlayer t = Bosses.target(b);
            if (t == null) return;
            // The shot interval drops from 80 to 50 once Vharuk reaches phase 1.
            if (b.ready("shot", b.phase() >= 1 ? 50 : 80) && b.m_142582_(t)) {
                b.act("cast");
                Bosses.bolt(b, t, Bosses.dmg(b, 0.75), ParticleTypes.f_123797_);
                // Knocks the target back from him with strength 0.7.
                t.m_147240_(0.7, b.m_20185_() - t.m_20185_(), b.m_20189_() - t.m_20189_());
                b.m_5496_(Sounds.VHARUK_VOICE.get(), 1f, 0.8f);
            }
            // From phase 1 a ground strike comes every 120, or every 100 in phase 2. It hits every
            // arena player within 7 blocks (squared distance under 49) and then throws them back.
            if (b.phase() >= 1 && b.ready("fault", b.phase() >= 2 ? 100 : 120)) {
                b.act("attack");
                for (ServerPlayer p : Arenas.players(b.m_20194_(), b.arena))
                    if (p.m_20280_(b) < 49) {
                        p.m_6469_(b.m_269291_().m_269333_(b), Bosses.dmg(b, 0.6));
                        p.m_147240_(1.2, b.m_20185_() - p.m_20185_(), b.m_20189_() - p.m_20189_());
                    }
                ((ServerLevel) b.m_9236_()).m_8767_(
                        new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50069_.m_49966_()),
                    b.m_20185_(), b.m_20186_() + 0.2, b.m_20189_(), 80, 3, 0.2, 3, 0.2);
            }
        }
        public float hurt(WendingBoss b, DamageSource s, float a) {
            // This runs the halving ahead of time to test the trial threshold. For example, with
            // max 800, health 420 and a 30-point hit in phase 0, after is 390, at or below 400, so
            // health is set to 400, the trial ending runs, and the hit deals 0.
            float after = b.m_21223_() - (b.phase() >= 2 ? a * 0.5f : a);
            // in a trial he yields at half health instead of dying
            if (Boolean.TRUE.equals(b.memo.get("trial")) && after <= b.m_21233_() * 0.5f) {
                b.m_21153_(b.m_21233_() * 0.5f);
                Bosses.defeated(b, s.m_7639_() instanceof ServerPlayer p ? p : null, "trial");
                return 0;
            }
            // Outside a trial yield he takes half damage from phase 2 on.
            return b.phase() >= 2 ? a * 0.5f : a;
        }
    }

    /* ----- the Mother — rooted in place; calls the named dead, hides behind her fragments,
             and can be let go ----- */

    static final class Mother implements Brain {
        /**
         * Turns off the default melee behaviour, so her attacks come only from her tick.
         */
        public boolean melee() { return false; }
        @Override public void spawned(WendingBoss b, List<ServerPlayer> party) {
            b.m_21051_(Attributes.f_22279_).m_22100_(0); // she never moves
        }
        public void phase(WendingBoss b, int phase) {
            Brain.super.phase(b, phase);
            if (phase == 1)
                for (int i = 0; i < 4; i++) { // four fragments in a ring around her
                    double a = i * Math.PI / 2;
                    Bosses.spawnFoe(b, "mother_fragment", b.m_20182_().m_82520_(Math.cos(a) * 5, 0, Math.sin(a) * 5), null);
                }
            if (phase == 2) Arenas.announce(b.m_20194_(), b.arena, Component.m_237115_("auren_wending.mother.let_go"));
        }
        public void tick(WendingBoss b) {
            Bosses.tickVanish(b);
            if (b.ending) return;
            // calls up to six miswrought, each named after a grave when there is one
            if (b.phase() == 0 && b.ready("birth", 160) && Bosses.countFoes(b, "miswrought") < 6) {
                List<AurenApi.Grave> graves = AurenApi.graves(b.m_20194_());
                // Picks a random grave name. With no graves, the foe is unnamed and nothing is
                // announced.
                String name = graves.isEmpty() ? null : graves.get(b.m_217043_().m_188503_(graves.size())).name();
                b.act("summon");
                Bosses.spawnFoe(b, "miswrought", b.m_20182_().m_82520_(b.m_217043_().m_188583_() * 3, 0,
                        b.m_217043_().m_188583_() * 3), name);
                if (name != null) Arenas.announce(b.m_20194_(), b.arena,
                        Component.m_237110_("auren_wending.mother.calls", name));
                b.m_5496_(Sounds.MOTHER_VOICE.get(), 1.5f, 0.6f);
            }
            ServerPlayer t = Bosses.target(b);
            // The lash works only before phase 2 and within 8 blocks, and hits directly with no
            // line-of-sight check.
            if (t != null && b.phase() < 2 && b.ready("lash", 70) && t.m_20280_(b) < 64) {
                b.act("attack");
                t.m_6469_(b.m_269291_().m_269333_(b), Bosses.dmg(b, 0.7));
            }
        }
        public float hurt(WendingBoss b, DamageSource s, float a) {
            // untouchable in phase 1 while any fragment stands
            return b.phase() == 1 && Bosses.countFoes(b, "mother_fragment") > 0 ? 0 : a;
        }
    }

    /* ----- Magister Ignis — spends fuel on his attacks and draws more by snuffing the
             lit campfires in his arena ----- */

    static final class Ignis implements Brain {
        @Override public void spawned(WendingBoss b, List<ServerPlayer> party) {
            CompoundTag rec = Arenas.record(b.m_20194_(), b.arena);
            AABB box = Arenas.box(rec);
            List<BlockPos> braziers = new ArrayList<>();
            // Scans the arena box once, at spawn. A campfire placed later is never fed on, and a
            // broken one is skipped by the state check in tick.
            for (BlockPos pos : BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
                    BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_)))
                if (b.m_9236_().m_8055_(pos).m_60734_() instanceof CampfireBlock)
                    braziers.add(pos.m_7949_());
            b.memo.put("braziers", braziers);
            // Starting fuel of 10 pays for five bolts, or two fan rings and a bolt.
            b.memo.put("fuel", 10);
        }
        /**
         * Missing fuel reads as 0.
         */
        int fuel(WendingBoss b) { return (int) b.memo.getOrDefault("fuel", 0); }
        public void tick(WendingBoss b) {
            Bosses.tickVanish(b);
            if (b.ending) return;
            ServerLevel level = (ServerLevel) b.m_9236_();
            List<BlockPos> braziers = (List<BlockPos>) b.memo.getOrDefault("braziers", List.of());
            // feeding: now and then he snuffs one lit brazier and takes its fire
            if (fuel(b) < 20 && b.ready("draw", 100))
                for (BlockPos pos : braziers) {
                    BlockState st = level.m_8055_(pos);
                    if (st.m_60734_() instanceof CampfireBlock && st.m_61143_(CampfireBlock.f_51227_)) {
                        level.m_46597_(pos, st.m_61124_(CampfireBlock.f_51227_, false));
                        b.memo.put("fuel", fuel(b) + 8);
                        b.m_5634_(b.m_21233_() * 0.03f);
                        // the fire streams from the brazier to him
                        for (int i = 0; i <= 12; i++) {
                            // Thirteen points from the brazier's centre to his chest height trace
                            // the stream of fire.
                            Vec3 v = Vec3.m_82512_(pos).m_165921_(b.m_20182_().m_82520_(0, 1.2, 0), i / 12.0);
                            level.m_8767_(ParticleTypes.f_123744_, v.f_82479_, v.f_82480_, v.f_82481_, 2, 0.05, 0.05, 0.05, 0);
                        }
                        b.act("cast");
                        // Only one brazier is taken per draw.
                        break;
                    }
                }
            ServerPlayer t = Bosses.target(b);
            if (t == null) return;
            // Each attack reads fuel fresh and pays for itself, so a bolt, a ring and a step can
            // all spend in the same tick if the fuel lasts. The bolt costs 2 and needs the target
            // within 16 blocks and in sight.
            if (fuel(b) >= 2 && b.ready("bolt", 50) && b.m_142582_(t) && t.m_20280_(b) < 256) {
                b.memo.put("fuel", fuel(b) - 2); b.act("cast");
                Bosses.bolt(b, t, Bosses.dmg(b, 0.7), ParticleTypes.f_123744_);
                t.m_20254_(4);
                b.m_5496_(Sounds.KINDLE_WHOOSH.get(), 1f, 1f);
            }
            // The ring costs 4 and needs the target within 7 blocks. It then hits every arena
            // player within that range, not only the target.
            if (fuel(b) >= 4 && b.ready("fan", 140) && t.m_20280_(b) < 49) { // a ring of fire around him
                b.memo.put("fuel", fuel(b) - 4); b.act("attack");
                for (ServerPlayer p : Arenas.players(b.m_20194_(), b.arena))
                    if (p.m_20280_(b) < 49) {
                        p.m_6469_(b.m_269291_().m_269333_(b), Bosses.dmg(b, 0.5));
                        p.m_20254_(3);
                    }
                level.m_8767_(ParticleTypes.f_123744_, b.m_20185_(), b.m_20186_() + 1, b.m_20189_(), 120, 3, 0.5, 3, 0.05);
            }
            if (fuel(b) >= 2 && b.ready("step", 200) && t.m_20280_(b) > 36) { // steps behind a distant target
                b.memo.put("fuel", fuel(b) - 2);
                // The step lands at the target's own height, behind where the target faces, and
                // costs 2 fuel.
                Vec3 behind = t.m_20182_().m_82546_(t.m_20154_().m_82542_(2, 0, 2));
                level.m_8767_(ParticleTypes.f_123756_, b.m_20185_(), b.m_20186_(), b.m_20189_(), 10, 0.3, 0.3, 0.3, 0);
                b.m_6021_(behind.f_82479_, t.m_20186_(), behind.f_82481_);
            }
        }
        public void phase(WendingBoss b, int phase) {
            Brain.super.phase(b, phase);
            if (phase == 2) {
                // phase 2: he heals, refuels and starts to move
                b.m_5634_(b.m_21233_() * 0.2f);
                b.memo.put("fuel", 40);
                b.m_21051_(Attributes.f_22279_).m_22100_(0.32D);
                Arenas.announce(b.m_20194_(), b.arena, Component.m_237115_("auren_wending.ignis.faces"));
                ((ServerLevel) b.m_9236_()).m_8767_(ParticleTypes.f_123746_, b.m_20185_(), b.m_20186_() + 2, b.m_20189_(),
                        200, 6, 3, 6, 0.02);
            }
        }
        public float hurt(WendingBoss b, DamageSource s, float a) {
            // This applies only at exactly 0 fuel, so a hit of 20 becomes 30; with even 1 fuel he
            // takes normal damage.
            return fuel(b) == 0 ? a * 1.5f : a; // without fuel he takes half again
        }
    }

    /* ----- the Drowned Archivist — changes the arena's rule every so often; under the
             rising-water rule the floor floods ----- */

    static final class Archivist implements Brain {
        /**
         * Order matters: phase 0 draws only from the first two rules, so rising water first
         * appears in phase 1.
         */
        static final List<String> RULES = List.of("no_flame", "heavy_stone", "rising_water");

        public void tick(WendingBoss b) {
            Bosses.tickVanish(b);
            if (b.ending) return;
            MinecraftServer server = b.m_20194_();
            CompoundTag rec = Arenas.record(server, b.arena);
            if (b.ready("rule", 400)) {
                String old = rec.m_128461_("rule");
                // The current rule is removed from the choices, so a rule never repeats. For
                // example, old "no_flame" in phase 0 leaves only "heavy_stone".
                List<String> choices = new ArrayList<>(b.phase() == 0 ? RULES.subList(0, 2) : RULES);
                choices.remove(old);
                String next = choices.get(b.m_217043_().m_188503_(choices.size()));
                // the flood drains when its rule moves on
                if (old.equals("rising_water"))
                    TempBlocks.clearOwner(server, "arena:" + b.arena);
                rec.m_128359_("rule", next);
                // The rule lives in the saved arena record, so the show data holding it is marked
                // changed.
                xyz.fennerix.auren.show.ShowData.get(server).m_77762_();
                Arenas.announce(server, b.arena, Component.m_237115_("auren_wending.archivist.rule." + next));
                b.act("cast");
                // The flood is one layer deep, or two from phase 2.
                if (next.equals("rising_water")) Archivist.flood(b, rec, b.phase() >= 2 ? 2 : 1);
            }
            ServerPlayer t = Bosses.target(b);
            if (t != null && b.ready("lance", 60) && b.m_142582_(t)) {
                b.act("attack");
                Bosses.bolt(b, t, Bosses.dmg(b, 0.6), ParticleTypes.f_123769_);
                t.m_147240_(1.0, b.m_20185_() - t.m_20185_(), b.m_20189_() - t.m_20189_());
            }
            // Up to three wraiths, spawned 2 blocks above him, every 240 at most.
            if (b.ready("wraith", 240) && Bosses.countFoes(b, "glyph_wraith") < 3) {
                b.act("summon");
                Bosses.spawnFoe(b, "glyph_wraith", b.m_20182_().m_82520_(0, 2, 0), null);
            }
        }
        // fills the air just above the arena floor, layer by layer up to the given depth, with
        // temporary water owned by the arena; at most 3000 blocks
        static void flood(WendingBoss b, CompoundTag rec, int depth) {
            ServerLevel level = (ServerLevel) b.m_9236_();
            BlockPos o = BlockPos.m_122022_(rec.m_128454_("origin"));
            // placed caps the whole flood at 3000 across all layers. The loops skip the outer
            // ring, so sx 20 by sz 20 gives 18 × 18 = 324 cells per layer.
            int placed = 0;
            for (int dy = 1; dy <= depth; dy++)
                for (int x = 1; x < rec.m_128451_("sx") - 1 && placed < 3000; x++)
                    for (int z = 1; z < rec.m_128451_("sz") - 1 && placed < 3000; z++) {
                        BlockPos pos = o.m_7918_(x, dy, z);
                        // Only cells that are currently air are filled. Only placements TempBlocks
                        // accepts count toward the cap.
                        if (!level.m_8055_(pos).m_60795_()) continue;
                        if (TempBlocks.place(level, pos, Blocks.f_49990_.m_49966_(), 60, "arena:" + b.arena))
                            placed++;
                    }
        }
    }

    /* ----- the Wyrdwright — charging lines shield him and drain his captives; in the last
             phase the party races a timer before he escapes ----- */

    static final class Wyrdwright implements Brain {
        public void spawned(WendingBoss b, List<ServerPlayer> party) {
            CompoundTag rec = Arenas.record(b.m_20194_(), b.arena);
            AABB box = Arenas.box(rec);
            List<BlockPos> lines = new ArrayList<>();
            // Charging lines are found once, at spawn; lines later counts how many of these
            // positions still hold the block.
            for (BlockPos pos : BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
                    BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_)))
                if (b.m_9236_().m_8055_(pos).m_60713_(AwakeningContent.CHARGING_LINE.get())) lines.add(pos.m_7949_());
            b.memo.put("lines", lines);
            // a captive near each corner of the room
            BlockPos o = BlockPos.m_122022_(rec.m_128454_("origin"));
            int sx = rec.m_128451_("sx"), sz = rec.m_128451_("sz");
            // With sx 20, the captives stand at x 3 and 16, and likewise in z, three blocks in
            // from each wall.
            int[][] corners = {{3, 3}, {sx - 4, 3}, {3, sz - 4}, {sx - 4, sz - 4}};
            for (int[] c : corners)
                Bosses.spawnFoe(b, "captive", Vec3.m_82539_(o.m_7918_(c[0], 1, c[1])), null);
            // Counts captives freed through freeCaptive and captives lost to draining.
            b.memo.put("freed", 0); b.memo.put("lost", 0);
        }
        int lines(WendingBoss b) {
            List<BlockPos> lines = (List<BlockPos>) b.memo.getOrDefault("lines", List.of());
            int n = 0;
            // Breaking a line block lowers the count. Once none remain, draining stops and the
            // damage cut in hurt ends.
            for (BlockPos pos : lines) if (b.m_9236_().m_8055_(pos).m_60713_(AwakeningContent.CHARGING_LINE.get())) n++;
            return n;
        }
        public void tick(WendingBoss b) {
            Bosses.tickVanish(b);
            if (b.ending) return;
            ServerLevel level = (ServerLevel) b.m_9236_();
            int lines = lines(b);
            // while lines are charging, captives are drained; each one lost heals him
            if (lines > 0 && b.ready("drain", 60))
                for (LesserFoe c : level.m_6443_(LesserFoe.class, b.m_20191_().m_82400_(40),
                        f -> f.kind().equals("captive") && f.arena.equals(b.arena))) {
                    c.m_21153_(c.m_21223_() - 1);
                    level.m_8767_(ParticleTypes.f_123745_, c.m_20185_(), c.m_20186_() + 1, c.m_20189_(), 4, 0.2, 0.4, 0.2, 0.01);
                    if (c.m_21223_() <= 0) {
                        c.m_146870_();
                        b.memo.merge("lost", 1, (x, y) -> (Integer) x + (Integer) y);
                        b.m_5634_(b.m_21233_() * 0.1f);
                        Arenas.announce(b.m_20194_(), b.arena, Component.m_237115_("auren_wending.wyrdwright.lost"));
                    }
                }
            // Up to four chalk hounds, every 200 at most.
            if (b.ready("hound", 200) && Bosses.countFoes(b, "chalk_hound") < 4) {
                b.act("summon");
                Bosses.spawnFoe(b, "chalk_hound", b.m_20182_().m_82520_(b.m_217043_().m_188583_() * 2, 0,
                        b.m_217043_().m_188583_() * 2), null);
            }
            // last phase: the party has 600 ticks before he escapes
            if (b.phase() >= 2) {
                // The deadline is set on the first phase-2 tick and kept in memo, so it does not
                // move. When game time passes it, the fight ends as "escaped", which gives no loot
                // and no rewards.
                long end = (long) b.memo.computeIfAbsent("raceEnd", k -> level.m_46467_() + 600);
                level.m_8767_(ParticleTypes.f_123809_, b.m_20185_(), b.m_20186_() + 1, b.m_20189_(), 20, 1, 1, 1, 0.5);
                if (level.m_46467_() > end) {
                    Arenas.announce(b.m_20194_(), b.arena, Component.m_237115_("auren_wending.wyrdwright.stone"));
                    Bosses.defeated(b, null, "escaped");
                }
            }
        }
        public void phase(WendingBoss b, int phase) {
            Brain.super.phase(b, phase);
            if (phase == 2) {
                // Speed set to 0, so he stays in place for the race.
                b.m_21051_(Attributes.f_22279_).m_22100_(0);
                Arenas.announce(b.m_20194_(), b.arena, Component.m_237115_("auren_wending.wyrdwright.race"));
            }
        }
        public float hurt(WendingBoss b, DamageSource s, float a) {
            // while lines are charging he takes only 15% of the damage
            return lines(b) > 0 ? a * 0.15f : a;
        }
    }

    /* ===== helpers ===== */

    /** Removes the body once the vanish timer set on defeat has run out. */
    static void tickVanish(WendingBoss b) {
        Long at = b.timers.get("vanish");
        // The vanish time is set only by defeated. Before that, the missing key leaves the body
        // alone.
        if (at != null && b.m_9236_().m_46467_() >= at) b.m_146870_();
    }

    static ServerPlayer target(WendingBoss b) {
        // Returns the current target only if it is a ServerPlayer still inside this boss's arena,
        // otherwise null. Brains that get null skip their targeted attacks.
        return b.m_5448_() instanceof ServerPlayer p && Arenas.inside(b.arena, p) ? p : null;
    }

    static void bolt(WendingBoss b, LivingEntity t, float damage, ParticleOptions particle) {
        ServerLevel level = (ServerLevel) b.m_9236_();
        // The beam runs from 70% of the boss's height to the middle of the target, drawn as 17
        // points.
        Vec3 a = b.m_20182_().m_82520_(0, b.m_20206_() * 0.7, 0), c = t.m_20182_().m_82520_(0, t.m_20206_() / 2, 0);
        for (int i = 0; i <= 16; i++) {
            Vec3 v = a.m_165921_(c, i / 16.0);
            level.m_8767_(particle, v.f_82479_, v.f_82480_, v.f_82481_, 1, 0, 0, 0, 0);
        }
        // The damage lands whatever lies between them; callers that need line of sight check it
        // first.
        t.m_6469_(b.m_269291_().m_269104_(b, b), damage);
    }

    static float dmg(WendingBoss b, double factor) {
        // The attack attribute already carries the spawn scale. For example, base damage 10 at
        // scale 2 gives 20, and a factor of 0.75 gives 15.
        return (float) (b.m_21133_(Attributes.f_22281_) * factor);
    }

    /**
     * This nested class takes the name ItemTags within Bosses, so the candle tag has to be reached
     * by its fully qualified name.
     */
    static final class ItemTags {
        static final TagKey<Item> CANDLES_TAG =
                net.minecraft.tags.ItemTags.f_144319_;
    }
}

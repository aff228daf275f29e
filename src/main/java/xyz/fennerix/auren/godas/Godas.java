/*
 * Loads god definitions from a JSON config and keeps every placed siphon in the shared AedreData
 * map, which goes from position to a "line<tab>name" record. placed and removed keep that map in
 * step with the blocks, and drain takes one sixtieth of the hourly rate per call. onBreak,
 * onAttack, blesses and boonCast answer game events. godOf and abilities tie a tagged entity to
 * its god and to the siphons still standing. All god data sits in the one static file field, which
 * load replaces whole, so a failed reload keeps the gods already in use.
 */
package xyz.fennerix.auren.godas;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;

import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.aedre.Aedre;
import xyz.fennerix.auren.aedre.AedreData;
import xyz.fennerix.auren.aedre.Lines;

/**
 * The Godas. A siphon is placed on a line and drains it while it stands; when
 * one is broken, nearby crops grow, the breaker's character is marked defiant
 * and operators are told.
 *
 * A god's avatar is any entity tagged auren_god_&lt;id&gt;. It cannot be harmed
 * while one of its siphons stands, and each standing siphon gives it one
 * ability to answer with; break them all and it can be fought.
 *
 * Names and abilities come from config/auren/godas.json.
 */
public final class Godas {

    /**
     * Everything after this prefix must equal a god id exactly; for id "famae" the tag is
     * auren_god_famae.
     */
    public static final String AVATAR = "auren_god_";

    private Godas() {
    }

    /**
     * siphons and abilities are parallel lists: the ability at index i belongs to the siphon named
     * at index i.
     */
    public static final class God {
        public String id = "";
        public String name = "";
        public List<String> siphons = new ArrayList<>();
        public List<String> abilities = new ArrayList<>();
        public String boss = "";
    }

    /**
     * Gson builds this through its no-argument constructor, so any key missing from the JSON keeps
     * the default written here.
     */
    private static final class File {
        double siphonWylmPerHour = 6.0;
        double boonRadius = 32.0;
        double boonStain = 3.0;
        int restoreRadius = 24;
        List<God> gods = new ArrayList<>();
    }

    /**
     * The naming policy maps siphonWylmPerHour to siphon_wylm_per_hour, matching the template's
     * keys. Keys with no matching field, such as "_" and "_placeholder", are ignored on read.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    /**
     * Written only when the config file is absent, then parsed like any other file. Each god lists
     * three siphons and three abilities in matching order.
     */
    private static final String TEMPLATE = "{\n" + "  \"_\": [\n"
            + "    \"Gods and their siphons. A siphon (auren:siphon) is hand-placed on a line and drains it while it stands.\",\n"
            + "    \"Its name is the name of the item it was placed from, or the next unused name in a god's list.\",\n"
            + "    \"A god's avatar is any entity tagged auren_god_<id>; it cannot be harmed while one of its siphons stands.\",\n"
            + "    \"abilities line up with siphons: chill, smite, storm. Names and assignments are placeholders.\"\n  ],\n"
            + "  \"siphon_wylm_per_hour\": 6,\n" + "  \"boon_radius\": 32,\n" + "  \"boon_stain\": 3.0,\n"
            + "  \"restore_radius\": 24,\n" + "  \"gods\": [\n"
            + "    { \"id\": \"brigantis\", \"name\": \"Numen Brigantium\",\n"
            + "      \"siphons\": [\"Sacellum Hiemis\", \"Sacellum Messis\", \"Sacellum Viae\"],\n"
            + "      \"abilities\": [\"chill\", \"smite\", \"storm\"], \"boss\": \"\" },\n"
            + "    { \"id\": \"vigilans\", \"name\": \"Numen Vigilans\", \"_placeholder\": \"Otherworld: the Watcher, for Wren to keep, rename or replace\",\n"
            + "      \"siphons\": [\"Oculus Primus\", \"Oculus Secundus\", \"Oculus Tertius\"], \"abilities\": [\"smite\", \"chill\", \"storm\"], \"boss\": \"vigilans\" },\n"
            + "    { \"id\": \"famae\", \"name\": \"Numen Famae\", \"_placeholder\": \"Otherworld: the Rumour\",\n"
            + "      \"siphons\": [\"Vox Prima\", \"Vox Secunda\", \"Vox Tertia\"], \"abilities\": [\"storm\", \"smite\", \"chill\"], \"boss\": \"famae\" },\n"
            + "    { \"id\": \"aviditatis\", \"name\": \"Numen Aviditatis\", \"_placeholder\": \"Otherworld: the Hoard\",\n"
            + "      \"siphons\": [\"Horreum Primum\", \"Horreum Secundum\", \"Horreum Tertium\"], \"abilities\": [\"chill\", \"storm\", \"smite\"], \"boss\": \"aviditatis\" }\n"
            + "  ]\n}\n";

    /**
     * Until a load succeeds this holds the defaults and no gods, so godOf finds nothing and no
     * avatar is protected.
     */
    private static File file = new File();

    public static List<God> gods() {
        // Returns the live list, not a copy, so a caller's change is seen by every other method
        // here.
        return file.gods;
    }

    /** The god owning a siphon within the given radius of a position, or null. **/
    @Nullable
    public static String godNear(ServerLevel level, BlockPos at, int r) {
        // Siphon records store a name, not a god, so ownership is found by looking the name up in
        // each god's list. The first match found while iterating wins, and a siphon named in no
        // god's list is skipped.
        xyz.fennerix.auren.aedre.AedreData data = xyz.fennerix.auren.aedre.AedreData.get(level.m_7654_());
        for (Map.Entry<BlockPos, String> e : data.siphons.entrySet()) {
            if (!e.getKey().m_123314_(at, r))
                continue;
            String name = nameOf(e.getValue());
            for (God g : file.gods)
                if (g.siphons.contains(name)) {
                    return g.id;
                }
        }
        return null;
    }

    public static Path configFile() {
        return FMLPaths.CONFIGDIR.get().resolve("auren").resolve("godas.json");
    }

    public static String load() {
        Path path = configFile();
        try {
            // On first run the folders and the template are written, then read back below like any
            // other file.
            if (!Files.exists(path)) {
                Files.createDirectories(path.getParent());
                Files.writeString(path, TEMPLATE, StandardCharsets.UTF_8);
            }
            File read = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), File.class);
            if (read == null) {
                // An empty file makes Gson return null; throwing here sends that case through the
                // same catch, which keeps the old gods.
                throw new JsonParseException("empty file");
            }
            if (read.gods == null) {
                read.gods = new ArrayList<>();
            }
            // The id ends up in the avatar's entity tag: invalid ids are
            // dropped, not replaced.
            read.gods.removeIf(god -> god == null || god.id == null || !god.id.matches("[a-z0-9_]{1,32}"));
            // A blank name falls back to the id, and null lists become empty, so later loops need
            // no null checks.
            for (God g : read.gods) {
                if (g.name == null || g.name.isBlank()) {
                    g.name = g.id;
                }
                if (g.siphons == null) {
                    g.siphons = new ArrayList<>();
                }
                if (g.abilities == null) {
                    g.abilities = new ArrayList<>();
                }
            }
            // Swapped in only after all the clean-up, so a throw above leaves the previous file in
            // place.
            file = read;
            // With the template this reads "4 god(s), 12 tether(s) named".
            return read.gods.size() + " god(s), " + read.gods.stream().mapToInt(god -> god.siphons.size()).sum()
                    + " tether(s) named";
        } catch (IOException | JsonParseException e) {
            AurenMod.LOG.warn("Auren: {} could not be read ({}); keeping the gods already loaded", path,
                    e.toString());
            return "NOT reloaded: " + e.getMessage();
        }
    }

    // A siphon record is "<line>\t<siphon name>"; the line is empty when the
    // siphon stands on none.
    private static String lineOf(String record) {
        // With no tab, indexOf gives -1, which is clamped to 0, so the line is empty;
        // "north\tSacellum 1" gives "north".
        return record.substring(0, Math.max(0, record.indexOf('\t')));
    }

    private static String nameOf(String record) {
        // With no tab, -1 + 1 is 0, so the whole record is the name; "\tOculus Primus" gives
        // "Oculus Primus".
        return record.substring(record.indexOf('\t') + 1);
    }

    public static void placed(ServerLevel level, BlockPos pos, @Nullable String given) {
        AedreData data = AedreData.get(level.m_7654_());
        // A position that already has a record keeps it, so placing again never renames a siphon
        // or moves it to another line.
        if (data.siphons.containsKey(pos)) {
            return;
        }
        // A line is sought at the block's horizontal centre; null means none is near, and that is
        // recorded as an empty line part.
        Lines.Near near = Lines.felt(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5);
        // The names in use are gathered from every record, so siphon names stay unique across all
        // gods.
        Set<String> used = new HashSet<>();
        for (String r : data.siphons.values())
            used.add(nameOf(r));
        String name = given;
        // The given name wins if it is not blank and not in use. Otherwise the first unused name
        // across the gods, in config order, is taken; failing that, "Sacellum n" with the lowest
        // free n. With every template name used and "Sacellum 1" taken, the result is "Sacellum
        // 2".
        if (name == null || name.isBlank() || used.contains(name)) {
            name = null;
            for (God g : file.gods)
                for (String s : g.siphons)
                    if (name == null && !used.contains(s)) {
                        name = s;
                    }
            // This ends because the used set is finite, so some n is always free.
            for (int n = 1; name == null; n++)
                if (!used.contains("Sacellum " + n)) {
                    name = "Sacellum " + n;
                }
        }
        // The record is the line name, a tab, then the siphon name; an empty line part marks a
        // siphon that drains nothing.
        data.siphons.put(pos.m_7949_(), (near == null ? "" : near.line().name) + "\t" + name);
        data.m_77762_();
        AurenMod.LOG.info("Auren: siphon {} stands at {}{}", name, pos.m_123344_(),
                near == null ? " (on no line: it drains nothing)" : ", draining " + near.line().name);
    }

    public static void removed(ServerLevel level, BlockPos pos) {
        AedreData data = AedreData.get(level.m_7654_());
        // The data is marked only when a record really existed at that position.
        if (data.siphons.remove(pos) != null) {
            data.m_77762_();
        }
    }

    /** Each standing siphon on a line draws a sixtieth of its hourly due from it. */
    public static void drain(MinecraftServer server) {
        AedreData data = AedreData.get(server);
        // Lines are looked up by name on every call, so a siphon with an empty line part, or one
        // whose line is no longer known, draws nothing. At the default of 6 an hour, each call
        // draws 0.1.
        for (String record : data.siphons.values()) {
            Lines.Line line = Lines.byName(lineOf(record));
            if (line != null) {
                Aedre.draw(server, line, "", file.siphonWylmPerHour / 60.0, 0.0);
            }
        }
    }

    /** A siphon broken by a player: the defiance, shown. */
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Only the siphon block, broken in a server level by a server player, goes on; anything
        // else returns before any side effect.
        if (!event.getState().m_60713_(xyz.fennerix.auren.wede.WedeRegistry.SIPHON.get())
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        BlockPos pos = event.getPos();
        AedreData data = AedreData.get(level.m_7654_());
        String record = data.siphons.get(pos);
        // A siphon block with no record is still handled, and is called "a siphon" in every
        // message.
        String name = record == null ? "a siphon" : nameOf(record);
        // Grow up to 96 still-growing crops in the zone by one bonemeal each:
        // the visible half of the defiance.
        int restored = 0;
        int r = file.restoreRadius;
        // The box reaches restoreRadius out in x and z and 4 blocks up and down; at the default of
        // 24 that is 49 × 9 × 49 = 21,609 positions, cut short once 96 crops have grown.
        for (BlockPos p : BlockPos.m_121940_(pos.m_7918_(-r, -4, -r), pos.m_7918_(r, 4, r))) {
            if (restored >= 96) {
                break;
            }
            BlockState state = level.m_8055_(p);
            if (!(state.m_60734_() instanceof net.minecraft.world.level.block.CropBlock crop)) {
                continue;
            }
            if (crop.m_52307_(state) || !crop.m_7370_(level, p, state, false)) {
                continue;
            }
            crop.m_214148_(level, level.f_46441_, p.m_7949_(), state);
            level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123748_, p.m_123341_() + 0.5,
                    p.m_123342_() + 0.5, p.m_123343_() + 0.5, 3, 0.2, 0.2, 0.2, 0.0);
            // The count rises only for a crop that passed both checks and was grown.
            restored++;
        }
        level.m_5594_(null, pos, SoundEvents.f_11700_, SoundSource.BLOCKS, 16.0f, 0.6f);
        // The effect lasts 20 × 300 = 6,000 ticks, which is 300 seconds at 20 ticks a second.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 20 * 300, 0, false, false));
        // The breaker's active character, if any, is marked defiant in the Census.
        Optional<String> id = xyz.fennerix.auren.character.CharacterService.activeCharacterId(player.m_20148_());
        // The Census is edited only when the player has an active character; with none, the log
        // shows "no character" and the chronicle gets an empty id.
        id.ifPresent(c -> xyz.fennerix.auren.census.CensusRecords.get(level.m_7654_()).edit(c).defiant = true);
        // tetherFell is handed to the server's executor instead of being run inside this event
        // handler.
        level.m_7654_().execute(() -> xyz.fennerix.auren.otherworld.CrownBodies.tetherFell(level, pos));
        xyz.fennerix.auren.otherworld.OwHooks.chronicle(level.m_7654_(), "siphon_broken",
                id.orElse(""), name);
        AurenMod.LOG.warn("Auren: {} ({}) broke the siphon {} at {}; {} crop(s) restored. The Crown knows.",
                player.m_36316_().getName(), id.orElse("no character"), name, pos.m_123344_(), restored);
        for (ServerPlayer op : level.m_7654_().m_6846_().m_11314_()) {
            if (op.m_20310_(2)) {
                op.m_213846_(Component.m_237113_(name + " has been broken at " + pos.m_123344_() + " by "
                        + player.m_36316_().getName() + ".").m_130940_(ChatFormatting.DARK_RED));
            }
        }
    }

    /** The god an entity is the avatar of, found by its tag, or null. */
    @Nullable
    public static God godOf(LivingEntity entity) {
        // The first avatar tag whose suffix names a loaded god wins; a tag for an unknown id is
        // passed over.
        for (String tag : entity.m_19880_()) {
            if (!tag.startsWith(AVATAR))
                continue;
            for (God g : file.gods)
                if (g.id.equals(tag.substring(AVATAR.length())))
                    return g;
        }
        return null;
    }

    /** The abilities available NOW: one per siphon still standing. */
    public static List<String> abilities(MinecraftServer server, God god) {
        // Standing is judged by siphon name, not position. For siphons [A, B, C] and abilities
        // [chill, smite] with B and C standing, the result is [smite, none].
        Set<String> standing = new HashSet<>();
        for (String r : AedreData.get(server).siphons.values())
            standing.add(nameOf(r));
        List<String> left = new ArrayList<>();
        for (int i = 0; i < god.siphons.size(); i++)
            if (standing.contains(god.siphons.get(i)))
                left.add(i < god.abilities.size() ? god.abilities.get(i) : "none");
        return left;
    }

    /** An avatar cannot be harmed while one of its siphons stands: a player's
     *  hit is answered with the abilities left, at most once every 60 ticks. **/
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity target = event.getEntity();
        // An entity with no tags cannot be an avatar, so it leaves before the god lookup.
        if (target.m_19880_().isEmpty() || !(target.m_9236_() instanceof ServerLevel level))
            return;
        God god = godOf(target);
        if (god == null)
            return;
        List<String> left = abilities(level.m_7654_(), god);
        // With no siphon standing, the hit is left alone and the avatar can be fought.
        if (left.isEmpty())
            return;
        // The hit is cancelled whatever its source; only a player attacker is answered.
        event.setCanceled(true);   // not harmed
        if (!(event.getSource().m_7639_() instanceof ServerPlayer attacker))
            return;
        Integer last = lastAnswer.get(target);
        // For example, after an answer at tick 100, a hit at tick 130 is cancelled but unanswered,
        // while a hit at tick 160 is answered.
        if (last != null && target.f_19797_ - last < 60)
            return; // a breath between answers
        lastAnswer.put(target, target.f_19797_);
        // Each remaining ability answers once, so an ability listed twice answers twice.
        for (String ability : left)
            answer(level, attacker, ability);
    }

    private static void answer(ServerLevel level, ServerPlayer attacker, String ability) {
        switch (ability) {
            case "chill" -> {
                // The first call never lowers its value, only raises it to at least 20 × 15 = 300;
                // the effect that follows lasts 200 ticks at amplifier 2.
                attacker.m_146917_(Math.max(attacker.m_146888_(), 20 * 15));
                attacker.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20 * 10, 2));
            }
            case "smite" -> {
                net.minecraft.world.entity.LightningBolt bolt = net.minecraft.world.entity.EntityType.f_20465_
                        .m_20615_(level);
                // If no bolt could be made, the 8 damage and the call after it still apply to the
                // attacker.
                if (bolt != null) {
                    bolt.m_6027_(attacker.m_20185_(), attacker.m_20186_(), attacker.m_20189_());
                    bolt.m_20874_(true);
                    level.m_7967_(bolt);
                }
                attacker.m_6469_(level.m_269111_().m_269548_(), 8.0f);
                attacker.m_20254_(3);
            }
            case "storm" -> xyz.fennerix.auren.aedre.AedreStorms.bring(level, attacker.m_20185_(), attacker.m_20189_());
            default -> {
                // "none" and unknown abilities: no answer.
            }
        }
    }

    /**
     * Both maps hold their keys weakly, so an entry goes once its entity or player is no longer
     * referenced elsewhere.
     */
    private static final Map<LivingEntity, Integer> lastAnswer = new WeakHashMap<>();
    private static final Map<ServerPlayer, Integer> lastBoon = new WeakHashMap<>();

    /** Blessed means within boonRadius of a standing siphon, playing an
     *  active character not marked defiant. **/
    public static boolean blesses(ServerPlayer player) {
        // Any siphon counts, on a line or not, whatever its god.
        AedreData data = AedreData.get(player.f_8924_);
        if (data.siphons.isEmpty())
            return false;
        // The squared radius is compared with a squared distance; the default of 32 gives 1,024.
        double r2 = file.boonRadius * file.boonRadius;
        boolean near = false;
        for (BlockPos siphon : data.siphons.keySet())
            if (siphon.m_203193_(player.m_20182_()) <= r2) {
                near = true;
                break;
            }
        if (!near)
            return false;
        // No active character means false. A character with no Census entry counts as not defiant,
        // so it is blessed.
        return xyz.fennerix.auren.character.CharacterService.activeCharacterId(player.m_20148_())
                .map(id -> !xyz.fennerix.auren.census.CensusRecords.get(player.f_8924_).find(id).map(e -> e.defiant)
                        .orElse(false))
                .orElse(false);
    }

    /** A blessed cast is charged the boon's stain, at most once per tick. */
    public static void boonCast(ServerPlayer player, double wouldHaveCost) {
        // Two casts in the same tick are charged the stain once; the comparison unboxes the stored
        // tick.
        Integer last = lastBoon.get(player);
        if (last != null && last == player.f_19797_)
            return; // one stain per tick, not one per cast
        lastBoon.put(player, player.f_19797_);
        Aedre.spent(player, wouldHaveCost, 1.0, file.boonStain);
    }

    /** The standing of the Godas, line by line. */
    public static List<String> describe(MinecraftServer server) {
        // The output is one summary line, one indented line per siphon, then one line per god.
        List<String> out = new ArrayList<>();
        AedreData data = AedreData.get(server);
        out.add(data.siphons.size() + " siphon(s) standing, each draining " + file.siphonWylmPerHour + " an hour");
        data.siphons
                .forEach((pos, record) -> out.add("  " + nameOf(record) + " at " + pos.m_123344_() + ", on "
                        + (lineOf(record).isEmpty() ? "no line" : lineOf(record))));
        for (God g : file.gods) {
            List<String> left = abilities(server, g);
            // For example, with only Vox Prima standing: "Numen Famae (famae): 1 of 3 tether(s)
            // stand; it cannot be harmed; it answers with storm".
            out.add(g.name + " (" + g.id + "): " + left.size() + " of " + g.siphons.size() + " tether(s) stand; "
                    + (left.isEmpty() ? "it can be fought" : "it cannot be harmed; it answers with " + String.join(", ", left)));
        }
        return out;
    }
}

/*
 * Loads a JSON config of magic traditions, decides which tradition a player's active character
 * belongs to and which others it has learned, and turns a spell cast into multipliers for cost,
 * line draw and stain. load() must run before the other methods read anything useful; until then
 * they read the built-in defaults. judge() looks up the character's House origin town through
 * ownOf() and adds learned entries from CensusRecords, then picks the own or other factors and
 * caches the result per player for lastCast(). onUseBlock() feeds ritual-brazier lighting through
 * the same judgement into Aedre.drawAt.
 */
package xyz.fennerix.auren.aedre;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.census.CensusRecords;
import xyz.fennerix.auren.character.CharacterService;
import xyz.fennerix.auren.roster.RosterCharacter;
import xyz.fennerix.auren.roster.RosterService;

/**
 * Traditions: a House's tradition is the one whose towns include the town its House was founded
 * in. School strings: {@code irons_spellbooks:&lt;school&gt;}, the generic {@code ars_nouveau:glyphs}
 * (any Ars Nouveau spell) and {@code ars_nouveau:ritual} (lighting a ritual brazier). Traditions
 * only mean something while at least one of them lists a town.
 */
public final class Traditions {
    private Traditions() {}

    /**
     * Multipliers applied to a spell's cost, the Wylm it takes from the line and the stain it
     * leaves; PLAIN leaves all three unchanged.
     */
    public record Cast(double costFactor, double drawFactor, double stainFactor) {
        static final Cast PLAIN = new Cast(1.0, 1.0, 1.0);
    }

    /**
     * Filled by Gson from one entry of the traditions array; id is kept unique by nothing, so byId
     * returns the first match.
     */
    public static final class Tradition {
        public String id = "";
        public String name = "";
        public List<String> towns = new ArrayList<>();
        public List<String> schools = new ArrayList<>();
        public boolean shrine;
    }

    private static final class Factors {
        double cost = 1.0;
        double draw = 1.0;
        double stain = 1.0;

        Factors(double cost, double draw, double stain) {
            this.cost = cost;
            this.draw = draw;
            this.stain = stain;
        }
    }

    /**
     * Mirror of the JSON root; Gson's underscore naming policy maps keys like shrine_cost and
     * write_cooldown_hours onto these camel-case fields.
     */
    private static final class File {
        Factors own = new Factors(1.0, 1.0, 1.0);
        Factors other = new Factors(1.0, 1.5, 2.0);
        double shrineCost = 0.5;
        double shrineRadius = 24;
        /**
         * Each entry should be an [x, y, z] triple; nearShrine skips null entries and any of
         * another length.
         */
        List<double[]> shrines = new ArrayList<>();
        double ritualWylm = 3.0;  // Wylm a lit ritual draws, before judging
        int writeCooldownHours = 168;
        int maxLearned = 1;
        int bookReaders = 3;
        List<Tradition> traditions = new ArrayList<>();
    }

    private static final Gson GSON =
            new GsonBuilder().setPrettyPrinting().disableHtmlEscaping()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .create();

    /**
     * Written to disk only when no config file exists yet, so later edits to this text never reach
     * an existing file.
     */
    private static final String TEMPLATE = """
            {
              "_": [
                "Traditions. A House's tradition is the one whose towns include the town the House was founded in",
                "(as the web app has it). While no tradition lists a town, traditions are off.",
                "schools: irons_spellbooks:<school> (fire, ice, lightning, holy, ender, blood, evocation, nature, eldritch),",
                "ars_nouveau:glyphs (any Ars Nouveau spell) and ars_nouveau:ritual (lighting a ritual brazier).",
                "own / other: what a cast in a school you know, or do not, costs (cost), takes from the line (draw)",
                "and leaves on you (stain), as multiples. shrine: cheaper within shrine_radius of a shrine [x, y, z] or a siphon.",
                "The names, the pairings and the towns are placeholders for the owner to set."
              ],
              "own": { "cost": 1.0, "draw": 1.0, "stain": 1.0 },
              "other": { "cost": 1.0, "draw": 1.5, "stain": 2.0 },
              "shrine_cost": 0.5,
              "shrine_radius": 24,
              "shrines": [],
              "ritual_wylm": 3,
              "write_cooldown_hours": 168,
              "max_learned": 1,
              "book_readers": 3,
              "traditions": [
                { "id": "hedgecraft", "name": "Wyrtcr\u00e6ft", "towns": [], "schools": ["irons_spellbooks:nature"] },
                { "id": "sanctioned", "name": "Ritus Probati", "towns": [], "schools": ["irons_spellbooks:fire", "irons_spellbooks:holy"], "shrine": true },
                { "id": "old_rites", "name": "Ealdriht", "towns": [], "schools": ["ars_nouveau:ritual"] },
                { "id": "glyphcraft", "name": "R\u016bncr\u00e6ft", "towns": [], "schools": ["ars_nouveau:glyphs"] },
                { "id": "endurance", "name": "\u00cds\u00feol", "towns": [], "schools": ["irons_spellbooks:ice"] }
              ]
            }
            """;

    /**
     * Replaced as a whole by load() on success; readers take the current reference, so a failed
     * reload leaves the previous settings in force.
     */
    private static File file = new File();

    /** Each player's last judged cast and the tick it was judged at. Weak keys, so leaving clears. */
    private static final Map<ServerPlayer, Cast> last = new WeakHashMap<>();
    /**
     * Holds the value judge() stored; lastCast() compares it with the player's current value to
     * decide freshness.
     */
    private static final Map<ServerPlayer, Integer> lastTick = new WeakHashMap<>();

    public static Path configFile() {
        return FMLPaths.CONFIGDIR.get().resolve("auren").resolve("traditions.json");
    }

    /** Reload; returns a status line. Keeps what was loaded if the file is broken. */
    public static String load() {
        Path path = configFile();
        try {
            // First run: create the auren directory and seed it with TEMPLATE, then read it back
            // like any other file.
            if (!Files.exists(path)) {
                Files.createDirectories(path.getParent());
                Files.writeString(path, TEMPLATE, StandardCharsets.UTF_8);
            }
            var read = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), File.class);
            // Gson returns null for an empty document; turning that into a parse error sends it
            // down the keep-the-old-settings path.
            if (read == null) throw new JsonParseException("empty file");
            // Null collections and factor objects become the same defaults the field initializers
            // use, so later code never null-checks them.
            if (read.traditions == null) read.traditions = new ArrayList<>();
            if (read.shrines == null) read.shrines = new ArrayList<>();
            if (read.own == null) read.own = new Factors(1, 1, 1);
            if (read.other == null) read.other = new Factors(1, 1.5, 2);
            // Entries with no id or an id outside 1 to 32 lowercase letters, digits and
            // underscores are dropped silently rather than failing the load.
            read.traditions.removeIf(t -> t == null || t.id == null || !t.id.matches("[a-z0-9_]{1,32}"));
            for (var t : read.traditions) {
                // A blank name falls back to the id, so namesKnownTo always has something to show.
                if (t.name == null || t.name.isBlank()) t.name = t.id;
                if (t.towns == null) t.towns = new ArrayList<>();
                if (t.schools == null) t.schools = new ArrayList<>();
            }
            // Only assigned after every check above, so a half-cleaned object is never published.
            file = read;
            return active()
                    ? file.traditions.size() + " tradition(s), " + file.traditions.stream()
                            .mapToInt(t -> t.towns.size()).sum() + " town(s) placed"
                    : "off (no tradition lists a town)";
        } catch (IOException | JsonParseException e) {
            AurenMod.LOG.warn("Auren: {} could not be read ({}); keeping the traditions already loaded", path, e.toString());
            return "NOT reloaded: " + e.getMessage();
        }
    }

    /** Traditions are off while no tradition lists a town. */
    public static boolean active() {
        // A tradition with an empty towns list can still be learned, but nothing is judged until
        // some tradition lists at least one town.
        return file.traditions.stream().anyMatch(t -> !t.towns.isEmpty());
    }

    @Nullable
    public static Tradition byId(String id) {
        for (var t : file.traditions) if (t.id.equals(id)) return t;
        return null;
    }

    public static int maxLearned() { return file.maxLearned; }
    public static int bookReaders() { return file.bookReaders; }
    /**
     * Multiplied as a long so large hour counts cannot overflow int; the default 168 hours gives
     * 604800 seconds.
     */
    public static long writeCooldownSeconds() { return file.writeCooldownHours * 3600L; }

    /** The active character's roster record, or null. */
    @Nullable
    private static RosterCharacter character(ServerPlayer player) {
        // Null when there is no active character or when that id is not among the player's roster
        // characters.
        var charId = CharacterService.activeCharacterId(player.m_20148_());
        if (charId.isEmpty()) return null;
        return RosterService.charactersOf(player.m_20148_()).stream()
                .filter(c -> c.id.equals(charId.get())).findFirst().orElse(null);
    }

    /** The tradition whose towns include the town the character's House was founded in, if any. */
    @Nullable
    public static Tradition ownOf(ServerPlayer player) {
        var c = character(player);
        if (c == null || c.house == null || c.house.originTown == null) return null;
        // Towns compare case-insensitively, and traditions are scanned in file order, so a town
        // listed under two traditions belongs to the first.
        for (var t : file.traditions) {
            for (var town : t.towns) {
                if (town.equalsIgnoreCase(c.house.originTown)) return t;
            }
        }
        return null;
    }

    /** Their own tradition plus every one their character has learned. */
    public static Set<String> knownTo(ServerPlayer player) {
        // Insertion order keeps the own tradition first, and the set drops a learned id that
        // repeats the own one.
        var known = new LinkedHashSet<String>();
        var own = ownOf(player);
        if (own != null) known.add(own.id);
        // Learned traditions come from the census record of the active character; with no active
        // character or no record only the own tradition counts.
        CharacterService.activeCharacterId(player.m_20148_())
                .flatMap(id -> CensusRecords.get(player.f_8924_).find(id))
                .ifPresent(e -> known.addAll(e.learned));
        return known;
    }

    public static List<String> namesKnownTo(ServerPlayer player) {
        var names = new ArrayList<String>();
        for (var id : knownTo(player)) {
            var t = byId(id);
            if (t != null) names.add(t.name);
        }
        return names;
    }

    /**
     * Judge a cast in a school: the own factors if a known tradition covers the school (with the
     * cost cut near a shrine for shrine traditions), otherwise the other factors. The result is
     * remembered for {@link #lastCast}.
     */
    public static Cast judge(ServerPlayer player, String school, String spell) {
        // While traditions are off, every cast is PLAIN, but it is still recorded so lastCast
        // stays consistent.
        Cast cast = Cast.PLAIN;
        if (active()) {
            var known = knownTo(player);
            Tradition match = null;
            // The first tradition in file order that is both known and lists the school wins; its
            // shrine flag alone decides the shrine discount.
            for (var t : file.traditions) {
                if (known.contains(t.id) && t.schools.contains(school)) {
                    match = t;
                    break;
                }
            }
            var f = match != null ? file.own : file.other;
            double cost = f.cost;
            // Only cost gets the shrine cut; with defaults a known fire cast near a shrine costs
            // 1.0 × 0.5 = 0.5 while draw and stain stay 1.0.
            if (match != null && match.shrine && nearShrine(player)) cost *= file.shrineCost;
            cast = new Cast(cost, f.draw, f.stain);
        }
        last.put(player, cast);
        lastTick.put(player, player.f_19797_);
        return cast;
    }

    /** The last judged cast if it was judged within the last 100 ticks, else the plain one. */
    public static Cast lastCast(ServerPlayer player) {
        var at = lastTick.get(player);
        // Judged at tick 1000, the cast is still returned at 1100 but PLAIN from 1101 on; a player
        // never judged also gets PLAIN.
        return at != null && player.f_19797_ - at <= 100 ? last.getOrDefault(player, Cast.PLAIN) : Cast.PLAIN;
    }

    public static boolean nearShrine(ServerPlayer player) {
        // Distances are compared squared; the default radius 24 gives 576, so no square root is
        // taken.
        double r2 = file.shrineRadius * file.shrineRadius;
        for (var s : file.shrines) {
            // Shrine coordinates are block positions, so 0.5 is added on each axis to measure to
            // the block centre.
            if (s != null && s.length == 3 && player.m_20275_(s[0] + 0.5, s[1] + 0.5, s[2] + 0.5) <= r2) return true;
        }
        // Every siphon recorded in AedreData for the player's level counts as a shrine with the
        // same radius.
        for (BlockPos siphon : AedreData.get(player.f_8924_).siphons.keySet()) {
            if (siphon.m_203193_(player.m_20182_()) <= r2) return true;
        }
        return false;
    }

    public enum Taught { LEARNED, KNOWN, FULL, NOBODY, UNKNOWN }

    /** Add a tradition to the active character's learned list, up to max_learned. */
    public static Taught teach(ServerPlayer player, String traditionId) {
        // Checks run in a fixed order: no active character, unknown id, already known (own or
        // learned), then the learned limit.
        var charId = CharacterService.activeCharacterId(player.m_20148_());
        if (charId.isEmpty()) return Taught.NOBODY;
        if (byId(traditionId) == null) return Taught.UNKNOWN;
        if (knownTo(player).contains(traditionId)) return Taught.KNOWN;
        var records = CensusRecords.get(player.f_8924_);
        // Only learned entries count toward max_learned; the own tradition is free, so with the
        // default 1 a character may hold its own plus one more.
        if (records.find(charId.get()).map(e -> e.learned.size()).orElse(0) >= file.maxLearned) {
            return Taught.FULL;
        }
        records.edit(charId.get()).learned.add(traditionId);
        AurenMod.LOG.info("Auren: {} ({}) has learned {}", player.m_36316_().getName(), charId.get(), traditionId);
        return Taught.LEARNED;
    }

    /** Lighting an Ars Nouveau ritual brazier with a ritual item draws Wylm as a cast in the ritual school. */
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        // The event fires once for each hand, so only the main-hand pass is judged and a click
        // draws once.
        if (!active() || !Lines.active() || event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        var block = ForgeRegistries.BLOCKS
                .getKey(event.getLevel().m_8055_(event.getPos()).m_60734_());
        if (block == null || !block.toString().equals("ars_nouveau:ritual_brazier")) return;
        var held = event.getItemStack();
        var item = ForgeRegistries.ITEMS.getKey(held.m_41720_());
        // The held item must come from the ars_nouveau namespace and have a path starting with
        // ritual_.
        if (item == null || !item.m_135827_().equals("ars_nouveau") || !item.m_135815_().startsWith("ritual_")) return;
        var cast = judge(player, "ars_nouveau:ritual", item.toString());
        // Base ritual_wylm scaled by the judged factors: with defaults an unknown ritual draws 3.0
        // × 1.5 = 4.5 and stains 3.0 × 2.0 = 6.0, a known one 3.0 and 3.0.
        Aedre.drawAt(player, file.ritualWylm * cast.drawFactor(), file.ritualWylm * cast.stainFactor());
    }

}

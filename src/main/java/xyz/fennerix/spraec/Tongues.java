/*
 * Loads a language book from a JSON config and turns chat text into per-tongue gibberish. load,
 * run lazily by book() or called directly, parses the file into a Book held in a volatile field,
 * and every lookup goes through book(), so a reload takes effect at once. known(player) combines
 * the character's origin town, House, race and the taught tongues from SpraecData into an ordered
 * map that speaking falls back on. scramble splits text into words and replaces each with
 * syllables drawn by a random source seeded from the book seed, the tongue id and the lowercased
 * word.
 */
package xyz.fennerix.spraec;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SplittableRandom;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.roster.RosterCharacter;

/**
 * The tongues a character speaks, read from a config file.
 *
 * <p>Each tongue is a list of syllables, and a word comes out as a
 * deterministic pick from that list: the same real word in the same tongue
 * is the same cipher every time, and everyone hearing it hears the same thing.
 */
public final class Tongues {

    /**
     * aliases are lowercased on parse so find can compare them against its lowercased input;
     * syllables always holds at least one entry, since parse rejects a tongue without any.
     */
    public record Tongue(String id, String name, List<String> aliases, List<String> syllables) {}

    /**
     * Town, house and race keys are lowercased on parse, and every list value holds only ids
     * present in tongues, without repeats, in first-seen order; islandOfTown keeps island names as
     * written, and seed is 0 when the file has none.
     */
    private record Book(
            Map<String, Tongue> tongues,
            Map<String, List<String>> towns,
            Map<String, String> islandOfTown,
            Map<String, List<String>> houses,
            Map<String, List<String>> races,
            List<String> unhoused,
            long seed) {}

    /**
     * Replaced whole by load rather than edited, and volatile so a thread calling book() sees the
     * Book that another thread's load published.
     */
    @Nullable
    private static volatile Book book;

    private Tongues() {}

    static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("auren").resolve("spraec").resolve("tongues.json");
    }

    /**
     * Reads the field once into a local so a concurrent reload cannot swap the Book partway
     * through; load always leaves a non-null Book, parsed or an empty fallback, so this never
     * returns null.
     */
    private static Book book() {
        Book current = book;
        if (current == null) {
            load();
            current = book;
        }
        return current;
    }

    /** Copies the default the first time, then reloads; a bad file keeps the last good book. */
    public static synchronized String load() {
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            // The default is written to a .tmp sibling and then moved atomically, so an
            // interrupted copy cannot leave a half-written tongues.json in place.
            if (!Files.exists(file)) {
                try (InputStream in = Tongues.class.getResourceAsStream("/defaults/tongues.json")) {
                    Path tmp = file.resolveSibling("tongues.json.tmp");
                    Files.write(tmp, in.readAllBytes());
                    Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE);
                }
            }
            // The field is assigned only after parse returns, so any exception from reading or
            // parsing leaves the previous book in use.
            Book read = parse(new Gson().fromJson(
                    Files.readString(file, StandardCharsets.UTF_8), JsonObject.class));
            book = read;
            // Example: tongues aldic and veln with three towns give "2 tongues (aldic, veln), 3
            // towns", with ids in file order because parse fills a LinkedHashMap.
            String msg = read.tongues().size() + " tongues ("
                    + String.join(", ", read.tongues().keySet()) + "), "
                    + read.towns().size() + " towns";
            AurenSpraec.LOG.info("[tongues] {} from {}", msg, file);
            return msg;
        } catch (Exception e) {
            AurenSpraec.LOG.error("[tongues] could not read {}: {}", file, e.toString());
            // With no earlier good book, an empty one with seed 0 is installed so callers find no
            // tongues rather than a null; the "last good file" note is added only when the kept
            // book actually has tongues.
            if (book == null) {
                book = new Book(Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), List.of(), 0);
            }
            return "could not read " + file + ": " + e.getMessage()
                    + (book.tongues().isEmpty() ? "" : " (the last good file is still in use)");
        }
    }

    private static Book parse(JsonObject root) {
        Map<String, Tongue> tongues = new LinkedHashMap<>();
        // The tongues object is required; its absence, a bad id or an empty syllable list throws
        // and aborts the whole parse.
        JsonObject t = root.getAsJsonObject("tongues");
        for (var e : t.entrySet()) {
            String id = e.getKey().toLowerCase(Locale.ROOT);
            // After lowercasing, an id must be a letter followed by up to 23 letters, digits or
            // underscores, 1 to 24 characters in all: "Old_Tongue" passes as "old_tongue", while
            // "9x" is rejected.
            if (!id.matches("[a-z][a-z0-9_]{0,23}")) {
                throw new IllegalArgumentException("a tongue's id must be a short lowercase word: " + e.getKey());
            }
            JsonObject data = e.getValue().getAsJsonObject();
            List<String> syllables = strings(data.getAsJsonArray("syllables"));
            // word() picks with nextInt(syllables.size()), which needs at least one syllable.
            if (syllables.isEmpty()) {
                throw new IllegalArgumentException(id + " has no syllables");
            }
            tongues.put(id, new Tongue(id,
                    data.has("name") ? data.get("name").getAsString() : id,
                    strings(data.getAsJsonArray("aliases")).stream()
                            .map(s -> s.toLowerCase(Locale.ROOT)).toList(),
                    syllables));
        }
        // Built after tongues because known() checks each island's ids against them; each town
        // gets the island's whole tongue list and its island name, and a town listed under two
        // islands ends with the later island's entry.
        Map<String, List<String>> towns = new LinkedHashMap<>();
        Map<String, String> islandOfTown = new LinkedHashMap<>();
        if (root.has("islands")) {
            for (var e : root.getAsJsonObject("islands").entrySet()) {
                JsonObject island = e.getValue().getAsJsonObject();
                List<String> spoken = known(tongues, strings(island.getAsJsonArray("tongues")),
                        "island " + e.getKey());
                for (String town : strings(island.getAsJsonArray("towns"))) {
                    towns.put(town.toLowerCase(Locale.ROOT), spoken);
                    islandOfTown.put(town.toLowerCase(Locale.ROOT), e.getKey());
                }
            }
        }
        return new Book(tongues, towns, islandOfTown,
                lists(tongues, root, "houses"),
                lists(tongues, root, "races"),
                known(tongues, strings(root.getAsJsonArray("unhoused")), "unhoused"),
                root.has("seed") ? root.get("seed").getAsLong() : 0);
    }

    /**
     * Reads an optional object mapping names to arrays of tongue ids, lowercasing the names and
     * checking the arrays; a missing key gives an empty map, so houses and races may be left out.
     */
    private static Map<String, List<String>> lists(Map<String, Tongue> tongues, JsonObject root, String key) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (!root.has(key)) return out;
        for (var e : root.getAsJsonObject(key).entrySet()) {
            out.put(e.getKey().toLowerCase(Locale.ROOT),
                    known(tongues, strings(e.getValue().getAsJsonArray()), key + " " + e.getKey()));
        }
        return out;
    }

    /**
     * Lowercases each id, throws for any id not defined as a tongue with where in the message,
     * drops repeats while keeping first positions, and returns an unmodifiable copy: ["Veln",
     * "veln", "aldic"] becomes [veln, aldic].
     */
    private static List<String> known(Map<String, Tongue> tongues, List<String> ids, String where) {
        List<String> out = new ArrayList<>();
        for (String id : ids) {
            String k = id.toLowerCase(Locale.ROOT);
            if (!tongues.containsKey(k)) {
                throw new IllegalArgumentException(where + " names a tongue there is no entry for: " + id);
            }
            if (!out.contains(k)) out.add(k);
        }
        return List.copyOf(out);
    }

    /**
     * An absent key makes getAsJsonArray return null, which reads here as an empty list, so
     * aliases, towns and unhoused are optional.
     */
    private static List<String> strings(@Nullable JsonArray array) {
        List<String> out = new ArrayList<>();
        if (array != null) for (JsonElement e : array) out.add(e.getAsString());
        return out;
    }

    public static Collection<Tongue> all() {
        return book().tongues().values();
    }

    @Nullable
    public static Tongue get(@Nullable String id) {
        return id == null ? null : book().tongues().get(id);
    }

    /** By id, name, or alias. */
    @Nullable
    public static Tongue find(String s) {
        // The input is stripped and lowercased; the first tongue in file order whose id,
        // lowercased name or alias equals it wins, so a name shared by two tongues resolves to the
        // earlier one.
        String k = s.strip().toLowerCase(Locale.ROOT);
        for (Tongue t : all()) {
            if (t.id().equals(k) || t.name().toLowerCase(Locale.ROOT).equals(k) || t.aliases().contains(k)) {
                return t;
            }
        }
        return null;
    }

    /**
     * The tongues a character knows, with where each came from.
     *
     * <p>A character of no House gets the unhoused tongues; otherwise the
     * origin town's tongues come first, then the House's. Then come the
     * tongues of the character's race, and last those taught, in the order
     * they were given.
     */
    public static Map<String, String> known(ServerPlayer player) {
        // putIfAbsent on a LinkedHashMap lets the first source that grants a tongue keep it and
        // its label, and insertion order becomes speaking's fallback order: if the town grants
        // veln and the House also lists veln, veln stays labelled with the town.
        Map<String, String> out = new LinkedHashMap<>();
        String id = AurenApi.characterId(player);
        // With no character selected the map is empty, which speaking treats as speaking nothing.
        if (id == null) return out;
        Book b = book();
        RosterCharacter c = AurenApi.character(player);
        RosterCharacter.House house = c == null ? null : c.house;

        if (house == null) {
            for (String t : b.unhoused()) out.putIfAbsent(t, "of no House");
        } else {
            if (house.originTown != null) {
                String town = house.originTown.toLowerCase(Locale.ROOT);
                String island = b.islandOfTown().get(town);
                for (String t : b.towns().getOrDefault(town, List.of())) {
                    // The island is named only when it differs from the town, ignoring case: town
                    // Brae on island Hallow reads "Brae, on Hallow", while a town sharing its
                    // island's name reads as the town alone.
                    out.putIfAbsent(t, house.originTown
                            + (island != null && !island.equalsIgnoreCase(town) ? ", on " + island : ""));
                }
            }
            if (house.id != null) {
                // House ids are lowercased to match the keys parse lowercased; the label uses the
                // House's display name.
                for (String t : b.houses().getOrDefault(house.id.toLowerCase(Locale.ROOT), List.of())) {
                    out.putIfAbsent(t, "House " + house.name);
                }
            }
        }
        if (c != null && c.race != null) {
            for (String t : b.races().getOrDefault(c.race.toLowerCase(Locale.ROOT), List.of())) {
                out.putIfAbsent(t, "the " + c.race);
            }
        }
        // Taught ids whose tongue is gone from the current config are skipped, so every key
        // returned names a tongue in book b.
        for (String t : SpraecData.get(player.f_8924_).taught(id)) {
            if (b.tongues().containsKey(t)) out.putIfAbsent(t, "taught");
        }
        return out;
    }

    /** Whether the character knows this tongue at all, from birth or by teaching. */
    public static boolean knows(ServerPlayer player, String tongue) {
        // Builds the full map on every call; tongue must be a lowercase id, not a name or alias,
        // since only ids are keys.
        return known(player).containsKey(tongue);
    }

    /** The tongue a character is speaking, or null when they speak none. */
    @Nullable
    public static Tongue speaking(ServerPlayer player) {
        Map<String, String> known = known(player);
        if (known.isEmpty()) return null;
        String id = AurenApi.characterId(player);
        String chosen = id == null ? null : SpraecData.get(player.f_8924_).speaking.get(id);
        // A stored choice counts only while the character still knows it; otherwise the first key
        // in known's order is used.
        return get(chosen != null && known.containsKey(chosen) ? chosen : known.keySet().iterator().next());
    }

    /**
     * Text rewritten in the given tongue.
     *
     * <p>Deterministic per word and tongue. Each word's length stays within a
     * letter of the original at least, anything that is not a letter passes
     * through intact, and capitals survive as capitals.
     */
    public static String scramble(Tongue tongue, String text) {
        // The seed comes from the current book, so reloading with a different seed changes every
        // cipher.
        long seed = book().seed();
        StringBuilder out = new StringBuilder(text.length() + 8);
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            // Non-letters such as spaces, digits and punctuation are copied unchanged, one whole
            // code point at a time so surrogate pairs stay intact.
            if (!Character.isLetter(cp)) {
                out.appendCodePoint(cp);
                i += Character.charCount(cp);
                continue;
            }
            int j = i;
            // A word starts at a letter and runs on through letters and apostrophes, so "don't" is
            // one word whose apostrophe is replaced along with it, while a leading apostrophe
            // passes through as a non-letter; "Hi, Bo!" becomes word("Hi"), ",", " ", word("Bo"),
            // "!".
            while (j < text.length()) {
                int c = text.codePointAt(j);
                if (!Character.isLetter(c) && c != '\'') break;
                j += Character.charCount(c);
            }
            out.append(word(tongue, text.substring(i, j), seed));
            i = j;
        }
        return out.toString();
    }

    private static String word(Tongue tongue, String word, long seed) {
        String lower = word.toLowerCase(Locale.ROOT);
        // The seed hashes only the book seed, tongue id and lowercased word, joined by NUL, so
        // every hearer and every restart gets the same cipher, and "Hello" and "hello" differ only
        // in capitals.
        SplittableRandom random = new SplittableRandom(fnv(seed + "\0" + tongue.id() + "\0" + lower));
        // Counts code points, so apostrophes count toward the length.
        int letters = lower.codePointCount(0, lower.length());
        // nextInt(-1, 2) yields -1, 0 or 1: "cat" has 3 letters, and an offset of -1 makes the
        // target 2, while Math.max keeps a one-letter word's target at 1 or more.
        int target = Math.max(1, letters + random.nextInt(-1, 2));
        StringBuilder w = new StringBuilder();
        // Whole syllables are appended until the target is reached, so the result can overshoot:
        // with target 2, a first pick of "ka" stops at "ka", but a first pick of "dun" stops at
        // three letters.
        while (w.codePointCount(0, w.length()) < target) {
            w.append(tongue.syllables().get(random.nextInt(tongue.syllables().size())));
        }
        String s = w.toString();
        // All caps needs more than one letter and at least one cased character, so "I" takes the
        // first-capital branch while "NO" gives a fully uppercased cipher.
        boolean allCaps = letters > 1 && word.equals(word.toUpperCase(Locale.ROOT))
                && !word.equals(lower);
        if (allCaps) return s.toUpperCase(Locale.ROOT);
        // Only the first code point is uppercased; the other letters keep the casing they have in
        // the syllable list.
        if (Character.isUpperCase(word.codePointAt(0))) {
            int first = s.codePointAt(0);
            return new StringBuilder().appendCodePoint(Character.toUpperCase(first))
                    .append(s.substring(Character.charCount(first))).toString();
        }
        return s;
    }

    private static long fnv(String s) {
        // 64-bit FNV-1a over the UTF-8 bytes: each unsigned byte is xored in and the result
        // multiplied, with the long wrapping on overflow.
        long h = 0xcbf29ce484222325L;
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            h = (h ^ (b & 0xff)) * 0x100000001b3L;
        }
        return h;
    }
}

/*
 * Loads creature specs from JSON on each resource reload, validates them, and publishes them as
 * one immutable map that callers read through all and get. apply fills a sorted map and checks
 * each spec's words against PLACES, TIMES, RULES and ENTRANCES and its numbers against fixed
 * ranges. Only after every entry passes does it replace the shared map, so a bad entry throws and
 * the previous specs stay in place.
 */
package xyz.fennerix.wiht.folk;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * The bestiary — creature specs as data from {@code data/auren_wiht/bestiary/*.json}. Only the
 * auren_wiht namespace is read. Each id must also name an entity type to be spawnable.
 */
public final class Lore extends SimpleJsonResourceReloadListener {
	public static final Set<String> PLACES = Set.of("any", "water", "ford", "river", "pond", "sea",
			"waterfall", "road", "old_road", "ruin", "mine", "forest", "fells", "mountain", "stones", "house",
			"barrow", "crossroads", "grave", "field");
	public static final Set<String> TIMES = Set.of("any", "night", "dusk", "day", "dawn");
	public static final Set<String> RULES = Set.of("offering", "flee_item", "ward", "indoors", "eyes",
			"name", "gold", "running_water", "never_mount", "follow", "unseen", "warning", "wake",
			"never_repay", "herbs", "lure_song", "scripture", "turn_coat", "courtesy", "never_answer",
			"feed_never_look", "thursday", "keep_above", "one_question", "finish_song", "song_tame",
			"forbidden_day", "asleep", "lambton", "sovereignty", "news", "laid", "hearth_kept",
			"beheading", "season", "ride");
	public static final Set<String> ENTRANCES = Set.of("knock", "bark3", "wash", "keen", "song",
			"hooves", "laugh", "dance", "bells", "silence", "splash", "howl", "fiddle",
			"call_name", "wind");

	/**
	 * id is the file's path inside the bestiary folder, and every other field comes from the JSON
	 * key of the same sense or from its default in apply.
	 */
	public record Spec(String id, String name, String region, String place, String time, String season,
					   boolean hostile, boolean boss, boolean mini, double health, double damage,
					   double speed, String rule, String item, String ward, String entrance,
					   String entranceSound, List<String> drops, String relic, String kin, int cap,
					   int weight, double tideBonus) {
	}

	/**
	 * Replaced whole on each successful reload and never edited in place, so a caller holding the
	 * old map keeps a consistent view.
	 */
	private static Map<String, Spec> all = Map.of();

	public Lore() {
		super(new Gson(), "bestiary");
	}

	protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager mgr, ProfilerFiller p) {
		Map<String, Spec> next = new TreeMap<>();
		for (var e : files.entrySet()) {
			if (!e.getKey().m_135827_().equals("auren_wiht")) {
				continue;
			}
			JsonObject j = e.getValue().getAsJsonObject();
			// The id is the file's path within the folder without its extension, so
			// data/auren_wiht/bestiary/mare.json gives mare.
			String id = e.getKey().m_135815_();
			List<String> drops = new ArrayList<>();
			if (j.has("drops")) {
				for (JsonElement d : j.getAsJsonArray("drops")) {
					drops.add(d.getAsString());
				}
			}
			// rule defaults to an empty string, which RULES lacks, so every entry must name a
			// rule; entrance defaults to silence and place to any, which both pass.
			Spec spec = new Spec(id, str(j, "name", id), str(j, "region", "britain"),
					str(j, "place", "any"), str(j, "time", "night"), str(j, "season", ""),
					flag(j, "hostile"), flag(j, "boss"), flag(j, "mini"),
					num(j, "health", 20), num(j, "damage", 3), num(j, "speed", 0.25),
					str(j, "rule", ""), str(j, "item", ""), str(j, "ward", ""),
					str(j, "entrance", "silence"), str(j, "entrance_sound", ""), drops,
					str(j, "relic", ""), str(j, "kin", ""), (int) num(j, "cap", 1),
					(int) num(j, "weight", 10), num(j, "tide_bonus", 1.0));
			// Bounds are health 1 to 1200, damage 0 to 30, speed 0 to 0.6 and cap 1 to 8; cap is
			// truncated to a whole number first, so 8.9 reads as 8.
			boolean ok = PLACES.contains(spec.place()) && TIMES.contains(spec.time())
					&& RULES.contains(spec.rule()) && ENTRANCES.contains(spec.entrance())
					&& !(spec.health() < 1) && !(spec.health() > 1200) && !(spec.damage() < 0)
					&& !(spec.damage() > 30) && !(spec.speed() < 0) && !(spec.speed() > 0.6)
					&& spec.cap() >= 1 && spec.cap() <= 8;
			if (!ok) {
				throw new IllegalArgumentException("[Wiht] Invalid bestiary entry " + id);
			}
			for (String drop : drops) {
				// This is a case-sensitive substring test, so any item id containing coin or
				// renown is refused.
				if (drop.contains("coin") || drop.contains("renown")) {
					throw new IllegalArgumentException(
							"[Wiht] " + id + ": creatures never drop coin or Renown");
				}
			}
			next.put(id, spec);
		}
		all = Map.copyOf(next);
	}

	static String str(JsonObject j, String k, String def) {
		return j.has(k) ? j.get(k).getAsString() : def;
	}

	static boolean flag(JsonObject j, String k) {
		return j.has(k) && j.get(k).getAsBoolean();
	}

	static double num(JsonObject j, String k, double def) {
		return j.has(k) ? j.get(k).getAsDouble() : def;
	}

	public static Map<String, Spec> all() {
		return all;
	}

	public static Spec get(String id) {
		return all.get(id);
	}

	@Override
	protected void m_5787_(Map<ResourceLocation, JsonElement> o, ResourceManager manager, ProfilerFiller filler) {
		// Receives the prepared file map and passes it to apply.
		apply(o, manager, filler);
	}
}

/*
 * Loads data files that map items to a Matter Kind, a weight and an optional skill requirement,
 * and answers lookups from those maps. A data reload parses explicit item lists right away but
 * keeps tag rules aside. tags then expands those rules once the server's item tags exist, rebuilds
 * the maps and checks recipes. Readers see immutable maps that are swapped whole, and ready
 * reports whether the tag step has finished since the last reload.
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

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.tags.ITagManager;

import xyz.fennerix.wending.core.Matter;

/** Server-reloaded item/tag Kind map. */
public final class Kinds extends SimpleJsonResourceReloadListener {
	public Kinds() { super(new Gson(), "kinds"); }

	/**
	 * Cleared at the start of each reload and set only at the very end of a successful tags pass.
	 */
	private static boolean ready;
	/** Whether tag rules have been resolved since the last data reload. */
	public static boolean ready() { return ready; }
	private record Rule(TagKey<Item> tag, Matter.Entry entry, String skill) {}
	/**
	 * The explicit maps and rules come from the last reload; entries and requirements are what
	 * lookups see, and they start as the explicit maps until tags merges in the tag rules.
	 */
	private static Map<Item, Matter.Entry> explicit = Map.of();
	private static Map<Item, Matter.Entry> entries = Map.of();
	private static Map<Item, String> explicitSkills = Map.of();
	private static Map<Item, String> requirements = Map.of();
	private static List<Rule> rules = List.of();

	public static Matter.Entry of(ItemStack stack) {
		// A stack gets no Kind if it is empty, if it carries tag keys other than damage and the
		// two wending markers, or if it is currency or a quest item.
		if (stack.m_41619_() || stack.m_41782_() && !Set.of("Damage", "auren_wending_wended", "auren_wending_origin")
				.containsAll(stack.m_41783_().m_128431_())
				|| stack.m_204117_(ItemTags.create(new ResourceLocation("auren", "currency")))
				|| stack.m_204117_(ItemTags.create(new ResourceLocation("auren", "quest_items")))) return null;
		ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
		// Items on the Matter exclusion list never resolve, even when a map entry exists.
		return id == null || Matter.excluded(id.toString()) ? null : entries.get(stack.m_41720_());
	}

	public static Matter.Entry forMend(ItemStack stack) {
		// Only stacks that pass the check are looked up, and as a fresh single stack, so their
		// damage and other tag data don't block the lookup.
		return stack.m_41763_() ? of(new ItemStack(stack.m_41720_())) : null;
	}

	public static boolean allowed(ServerPlayer p, Item item) {
		// Items with no requirement, or an empty one, are always allowed; otherwise skills must be
		// on and the player must hold that skill.
		String node = requirements.getOrDefault(item, "");
		return node.isEmpty() || Config.on("skills") && State.strings(Mana.state(p), "skills").contains(node);
	}
	/** Immutable list of all items that have a Kind. */
	public static List<Item> items() { return List.copyOf(entries.keySet()); }

	@Override protected void m_5787_(Map<ResourceLocation, JsonElement> gameFiles, ResourceManager manager, ProfilerFiller filler) {
		// Lookups fall back to explicit entries and ready stays false until tags runs again.
		ready = false;
		Map<Item, Matter.Entry> seen = new HashMap<>();
		Map<Item, String> skills = new HashMap<>();
		List<Rule> nextTags = new ArrayList<>();
		for (Map.Entry<ResourceLocation,JsonElement> file : gameFiles.entrySet()) {
			// Only files in the auren_wending namespace are read.
			if (!file.getKey().m_135827_().equals("auren_wending")) continue;
			try {
				JsonObject j = file.getValue().getAsJsonObject();
				// A file that names a mod which isn't loaded is skipped completely.
				if (j.has("requiresMod") && !ModList.get().isLoaded(j.get("requiresMod").getAsString())) continue;
				// The weight must be a whole number that fits in a long; for example 2.5 throws,
				// and the error aborts the reload.
				Matter.Entry entry = new Matter.Entry(Matter.Kind.valueOf(j.get("kind").getAsString()),
						j.get("weight").getAsBigDecimal().longValueExact());
				String skill = j.has("skill") ? j.get("skill").getAsString() : "";
				if (!skill.isEmpty() && !skill.matches("[a-z_]{1,48}")) throw new IllegalArgumentException("invalid skill requirement");
				for (JsonElement v : j.getAsJsonArray("items")) {
					ResourceLocation id = new ResourceLocation(v.getAsString());
					if (!ForgeRegistries.ITEMS.containsKey(id)) throw new IllegalArgumentException("unknown item " + id);
					Item item = ForgeRegistries.ITEMS.getValue(id);
					add(seen, item, entry);
					skills.put(item, skill);
				}
				// Tag rules can't be resolved yet, so they are stored with their entry and skill
				// for tags to expand.
				for (JsonElement v : j.getAsJsonArray("tags")) {
					nextTags.add(new Rule(TagKey.m_203882_(Registries.f_256913_,
						new ResourceLocation(v.getAsString())), entry, skill));
				}
			} catch (RuntimeException error) {
				// Any malformed field is rethrown with the file name, which fails the whole reload
				// instead of skipping that file.
				throw new IllegalArgumentException("[Wending] invalid Kind file " + file.getKey() + ": " + error.getMessage(), error);
			}
		}
		explicit = Map.copyOf(seen);
		explicitSkills = Map.copyOf(skills);
		rules = List.copyOf(nextTags);
		entries = explicit;
		requirements = explicitSkills;
		Wending.LOG.info("[Wending] Loaded {} explicit Kind items and {} tag rules", entries.size(), rules.size());
	}

	/** Resolves tag rules once the server's data tags have loaded. */
	public static void tags(TagsUpdatedEvent event) {
		// Tag updates caused by anything other than a server data load are ignored.
		if (event.getUpdateCause() != TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD) return;
		// Explicit entries are the starting point, so an item that is both listed and tagged, or
		// covered by two rules, is rejected as a duplicate.
		Map<Item, Matter.Entry> merged = new HashMap<>(explicit);
		Map<Item, String> mergedSkills = new HashMap<>(explicitSkills);
		ITagManager<Item> tags = ForgeRegistries.ITEMS.tags();
		for (Rule rule : rules) {
			// Unknown tags are rejected outright.
			if (!tags.isKnownTagName(rule.tag)) throw new IllegalArgumentException("[Wending] unknown Kind tag " + rule.tag.f_203868_());
			for (Item item : tags.getTag(rule.tag)) {
				add(merged, item, rule.entry);
				mergedSkills.put(item, rule.skill);
			}
		}
		entries = Map.copyOf(merged);
		requirements = Map.copyOf(mergedSkills);
		// Skill names are checked only after merging, so requirements coming from tag rules are
		// checked as well.
		for (String skill : requirements.values()) {
			if (!skill.isEmpty() && !Skills.known(skill)) throw new IllegalArgumentException("[Wending] unknown Kind skill " + skill);
		}
		// When the config isn't loaded yet, a loss of 0.10 is passed to recipe validation.
		Recipes.validate(Config.SPEC.isLoaded() ? Config.LOSS.get() : 0.10);
		// It is reached only if every check above passed; any exception leaves ready false.
		ready = true;
	}

	/**
	 * Rejects items on the exclusion list and any second Kind for the same item, so the same Kind
	 * twice also counts as a duplicate.
	 */
	private static void add(Map<Item, Matter.Entry> map, Item item, Matter.Entry entry) {
		String id = ForgeRegistries.ITEMS.getKey(item).toString();
		if (Matter.excluded(id)) throw new IllegalArgumentException("locked exclusion " + id);
		if (map.putIfAbsent(item, entry) != null) throw new IllegalArgumentException("duplicate Kind for " + id);
	}
}

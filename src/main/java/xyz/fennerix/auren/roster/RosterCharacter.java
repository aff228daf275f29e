/*
 * Turns a wire character into a checked cache entry. fromApi rejects the whole character when its
 * id or name is missing, malformed or reserved. Otherwise it copies each optional field only if
 * that field passes its own check, clipping text and clamping or dropping numbers. isValid repeats
 * the id and name checks for entries read back from the cache. houseName and houseColour give
 * display values with fallbacks when there is no House.
 */
package xyz.fennerix.auren.roster;

import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

import xyz.fennerix.auren.net.ApiModels;
import xyz.fennerix.auren.util.Chat;

/**
 * One character from a player's roster, validated. Every field is optional
 * except the {@code id} and the {@code name}.
 */
public final class RosterCharacter {

	/** The allowed form of a character id. */
	private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{1,64}");

	/** The character's origin, kept only when it lies within world bounds. */
	public @Nullable ApiModels.BirthOrigin origin;

	public String id;
	public String name;
	public @Nullable House house;
	public @Nullable String blurb;
	/** A lowercase race id. */
	public @Nullable String race;

	/** The character's title, at most 40 characters. */
	public @Nullable String title;

	/** A look sheet skin hash. */
	public @Nullable String lookSheet;
	/** The validated skin hash and whether the model is slim. */
	public @Nullable Skin skin;

	public static final class Skin {
		public String hash;
		public boolean slim;
	}

	private static final Pattern SKIN_HASH = Pattern.compile("[0-9a-f]{32}");

	/** The API path of a skin image by hash. */
	public static String skinPath(String hash) {
		return "/api/skins/hash/" + hash + ".png";
	}
	public @Nullable Integer wemm;
	public @Nullable String trade;
	public @Nullable String born;
	public @Nullable String oath;
	public @Nullable String flaw;
	public @Nullable String lineage;
	public @Nullable Integer age;

	/** Clamped to the range -100000 to 100000. */
	public @Nullable Integer ar;

	public @Nullable Boolean elder;

	public static final class House {
		public String id;
		public String name;
		public String colour;
		/** Rank within the house, 0 to 16. */
		public @Nullable Integer rungRank;
		public @Nullable String rungName;
		/** Trimmed, at most 64 characters. */
		public @Nullable String originTown;
		/** A weave index, 0 to 4. */
		public @Nullable Integer weave;
		/** A second colour as RGB, parsed from #RRGGBB. */
		public @Nullable Integer second;
		/** A cape texture hash. */
		public @Nullable String cape;
	}

	/** A roster wire character, validated. Null when it is not a character at all. */
	@Nullable
	static RosterCharacter fromApi(ApiModels.RosterCharacter api) {
		// The null checks come first so the blank test and the id pattern never see null.
		if (api == null || api.id == null || api.name == null || api.name.isBlank() || !ID.matcher(api.id).matches() || isReserved(api.id)) {
			return null;
		}
		RosterCharacter c = new RosterCharacter();
		// Keep the origin only within world bounds.
		if (api.origin != null && api.origin.x != null && api.origin.z != null
				&& Math.abs((long) api.origin.x) <= 29_000_000L && Math.abs((long) api.origin.z) <= 29_000_000L) {
			c.origin = api.origin;
		}
		c.id = api.id;
		c.name = api.name.strip();
		c.blurb = api.blurb == null || api.blurb.isBlank() ? null : api.blurb.strip();
		// A negative value is dropped, not clamped.
		c.wemm = api.wemm == null || api.wemm < 0 ? null : api.wemm;
		// clip cuts to length without stripping, unlike name and title.
		c.trade = clip(api.trade, 40);
		c.born = clip(api.born, 40);
		c.oath = clip(api.oath, 300);
		c.flaw = clip(api.flaw, 300);
		c.lineage = clip(api.lineage, 20);
		// Kept only from 0 to 200 inclusive; 201 becomes null.
		c.age = api.age == null || api.age < 0 || api.age > 200 ? null : api.age;
		// Clamped, not dropped; 250000 becomes 100000.
		c.ar = api.ar == null ? null : Math.max(-100_000, Math.min(100_000, api.ar));
		c.elder = api.elder;
		// Must be 1 to 24 lowercase ASCII letters as given; "Elf" is dropped, not lowercased.
		c.race = api.race == null || !api.race.matches("[a-z]{1,24}") ? null : api.race;
		// Stripped and then cut to 40 characters; a blank title becomes null.
		c.title = api.title == null || api.title.isBlank() ? null : api.title.strip().substring(0, Math.min(40, api.title.strip().length()));
		c.lookSheet = api.lookSheet != null && SKIN_HASH.matcher(api.lookSheet).matches() ? api.lookSheet : null;
		if (api.skin != null && api.skin.hash != null && SKIN_HASH.matcher(api.skin.hash).matches()) {
			Skin s = new Skin();
			s.hash = api.skin.hash;
			// Any model other than exactly "slim", including null, gives the wide model.
			s.slim = "slim".equals(api.skin.model);
			c.skin = s;
		}
		// The House is kept only with a non-blank name; its id and colour are copied unchecked.
		if (api.house != null && api.house.name != null && !api.house.name.isBlank()) {
			House h = new House();
			h.id = api.house.id;
			h.name = api.house.name.strip();
			h.colour = api.house.colour;
			// Trimmed and clipped to 64 characters.
			h.originTown = api.house.originTown == null || api.house.originTown.isBlank() ? null
					: api.house.originTown.strip().substring(0, Math.min(64, api.house.originTown.strip().length()));
			h.cape = api.house.cape != null && SKIN_HASH.matcher(api.house.cape).matches() ? api.house.cape : null;
			h.weave = api.house.weave != null && api.house.weave >= 0 && api.house.weave <= 4 ? api.house.weave : null;
			// For example, "#1A2B3C" parses to 0x1A2B3C, which is 1715004. Six hex digits always
			// fit a positive int.
			h.second = api.house.second != null && api.house.second.matches("#[0-9A-Fa-f]{6}")
					? Integer.parseInt(api.house.second.substring(1), 16) : null;
			// A rank outside 0 to 16 leaves the rank null, and that also drops the rung name
			// below.
			h.rungRank = api.house.rung != null && api.house.rung.rank >= 0 && api.house.rung.rank <= 16 ? api.house.rung.rank : null;
			// The rung name is kept only with a valid rank.
			h.rungName = h.rungRank == null || api.house.rung.name == null ? null
					: api.house.rung.name.strip().substring(0, Math.min(32, api.house.rung.name.strip().length()));
			c.house = h;
		}
		return c;
	}

	/** Ids starting with "__" are reserved and never characters. */
	public static boolean isReserved(String id) {
		return id.startsWith("__");
	}

	/** Re-checks the id and name, for entries read back from the cache. */
	public boolean isValid() {
		// Names are not stripped here, so a cached name with surrounding spaces still passes.
		return id != null && ID.matcher(id).matches() && !isReserved(id) && name != null && !name.isBlank();
	}

	private static @Nullable String clip(@Nullable String s, int n) {
		// Cuts to the first n characters; a 41-character trade keeps its first 40.
		return s == null ? null : (s.length() > n ? s.substring(0, n) : s);
	}

	public String houseName() {
		// House is only set by fromApi with a non-blank name, so this never returns null for such
		// a House.
		return house == null ? "of no House" : house.name;
	}

	/** The House's colour, or a default brown when there is no House. */
	public int houseColour() {
		return house == null ? 0x6D551C : Chat.parseColour(house.colour);
	}
}

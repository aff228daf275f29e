/*
 * Keeps a per-server registry of House presentation styles in sync with the site and copies a
 * player's House style onto their character state. refresh asks the site for every House, checks
 * each one and swaps in a new registry only if the whole response is valid. The reply is handled
 * on the server thread, so the registry is never replaced in the middle of a tick. initialize
 * later reads that stored registry, so it can only apply Houses that a successful refresh has
 * loaded.
 */
package xyz.fennerix.wending;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.net.ApiResult;
import xyz.fennerix.auren.net.AurenHttp;
import xyz.fennerix.wending.core.Matter;

/** Applies site-defined House styles to characters. */
public final class Houses {
	/** Refreshes server-local presentation metadata from the site registry. */
	public static void refresh(MinecraftServer server) {
		// When site sync is off, the registry keeps whatever was last loaded.
		if (!Config.on("siteSync")) return;
		AurenHttp.post("/api/mc/wending", Map.of("action", "houses")).thenAccept(answer ->
				server.execute(() -> {
					// An error result, or an Ok result with no body, leaves the current registry
					// as it is.
					if (!(answer instanceof ApiResult.Ok<JsonObject> ok) || ok.body() == null) return;
					try {
						// Houses are built into a fresh tag and only assigned at the end, so a bad
						// House anywhere in the response discards all of them.
						CompoundTag next = new CompoundTag();
						JsonObject houses = ok.body().getAsJsonObject("houses");
						for (Map.Entry<String, JsonElement> house : houses.entrySet()) {
							JsonObject json = house.getValue().getAsJsonObject();
							CompoundTag tag = new CompoundTag();
							// Validate the complete house style before it replaces the applied registry.
							var bent = Matter.Kind.valueOf(json.get("startingBent").getAsString());
							String colour = json.get("colour").getAsString();
							// Only a hash followed by exactly six hex digits passes.
							if (!colour.matches("#[0-9A-Fa-f]{6}")) throw new IllegalArgumentException("invalid House colour");
							tag.m_128359_("bent", bent.name());
							// The hex digits become an RGB integer; for example "#1A2B3C" is
							// stored as 1715004.
							tag.m_128405_("colour", Integer.parseInt(colour.substring(1), 16));
							// All three presentation keys are required, because a missing member
							// makes the read throw and rejects the response.
							for (String key : List.of("glyphSet", "particle", "sound")) tag.m_128359_(key, json.get(key).getAsString());
							// A technique is optional, but when one is given it must be a skill
							// that Skills recognises.
							if (json.has("technique")) {
								String technique = json.get("technique").getAsString();
								if (!Skills.known(technique)) throw new IllegalArgumentException("unknown House technique " + technique);
								tag.m_128359_("technique", technique);
							}
							// The values are read back from the tag and checked against fixed
							// allow-lists for each key.
							if (!Set.of("quartered", "spiral", "braided").contains(tag.m_128461_("glyphSet")) ||
									!Set.of("dust", "enchant", "ash").contains(tag.m_128461_("particle")) ||
									!Set.of("chime", "stone", "wood").contains(tag.m_128461_("sound")))
								throw new IllegalArgumentException("invalid House presentation style");
							next.m_128365_(house.getKey(), tag);
						}
						// The replacement registry is installed only after every House has passed
						// its checks.
						State data = State.get(server);
						data.houses = next;
						data.m_77762_();
						Wending.LOG.info("[Wending] Refreshed {} House styles", next.m_128440_());
					} catch (RuntimeException error) {
						Wending.LOG.error("[Wending] Rejected House style response", error);
					}
				}));
	}

	/** Applies the player's House style to their character state. */
	public static void initialize(ServerPlayer player, CompoundTag state) {
		// Players without a House are left untouched.
		String house = AurenApi.houseId(player);
		if (house == null) return;
		CompoundTag style = State.get(player.f_8924_).houses.m_128469_(house);
		// A House that has no loaded style has no "bent" key, so nothing is applied.
		if (!style.m_128441_("bent")) return;
		boolean changed = false;
		// The Bent and its skill are granted only when the character has no Bent yet, so a Bent
		// that is already set is never overwritten. The skill name is the Bent in lower case with
		// "_bent" added.
		if (state.m_128461_("bent").isEmpty()) {
			state.m_128359_("bent", style.m_128461_("bent"));
			State.add(state, "skills", style.m_128461_("bent").toLowerCase(Locale.ROOT) + "_bent");
			if (!style.m_128461_("technique").isEmpty()) state.m_128359_("houseTechnique", style.m_128461_("technique"));
			changed = true;
		}
		// Colour and the presentation keys are brought back in line with the House every time, so
		// changes on the site reach existing characters.
		if (!state.m_128441_("colour") || state.m_128451_("colour") != style.m_128451_("colour")) {
			state.m_128405_("colour", style.m_128451_("colour"));
			changed = true;
		}
		for (String key : List.of("glyphSet", "particle", "sound")) if (!state.m_128461_(key).equals(style.m_128461_(key))) {
			state.m_128359_(key, style.m_128461_(key));
			changed = true;
		}
		// The state is reported as changed only when some value actually differed.
		if (changed) State.get(player.f_8924_).changed(state);
	}
}

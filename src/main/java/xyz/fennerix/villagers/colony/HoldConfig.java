/*
 * Builds the colony config spec once in a static block, under a "colonies" section. Each value is
 * defined before build, which binds it to SPEC.
 */
package xyz.fennerix.villagers.colony;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/** Config for auren-colonies. */
public final class HoldConfig {
	public static final ForgeConfigSpec SPEC;
	public static final ForgeConfigSpec.BooleanValue ENABLED;
	public static final ForgeConfigSpec.ConfigValue<String> OTHERS;
	public static final ForgeConfigSpec.ConfigValue<List<? extends String>> GIVEN;

	public static final String FILE = "auren-colonies.toml";

	static {
		ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
		b.comment("MineColonies allows one colony to each Minecraft account. On, it allows one to each Auren character: the character",
				"being played when the town hall is founded holds the colony, and the colony's owner is shown by that character's name.",
				"When the holder ends and auren-link hands their inheritance to an heir, the colony goes to the heir with it, even to",
				"another player's character.").push("colonies");
		// Off by default.
		ENABLED = b.define("enabled", false);
		OTHERS = b.comment("What a player's OTHER characters are in a colony one of their characters holds: \"neutral\" (a stranger, like anyone",
						"not on the colony's list), \"friend\", \"officer\", or \"owner\" (everything, as MineColonies has it without this).",
						"Ranks given to other players stay theirs on every character: MineColonies keeps them by Minecraft account.")
				.defineInList("otherCharacters", "neutral", List.of("neutral", "friend", "officer", "owner"));
		GIVEN = b.comment("Colonies founded before this was on, given to the character who holds them: \"<colony id>=<character id>\",",
						"for overworld colonies. Read only for a colony nobody holds yet; after that the colony is the character's",
						"(and their heir's). Staff: /burh staff colonies.")
				.defineList("given", List.of(),
						o -> o instanceof String s && s.matches("\\s*\\d+\\s*=\\s*\\w+\\s*"));
		// Closes the section before building, so the spec's sections are balanced.
		b.pop();
		SPEC = b.build();
	}

	private HoldConfig() {}
}

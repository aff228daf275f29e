/*
 * Holds one player's account id, last sync time and character list, and looks up a character by
 * id.
 */
package xyz.fennerix.auren.roster;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * One player's roster of characters.
 */
public final class PlayerRoster {

	/** The account id, when one was reported. */
	public String accountId;

	public long lastSyncedEpoch;
	public List<RosterCharacter> characters = new ArrayList<>();

	public Optional<RosterCharacter> find(String characterId) {
		if (characterId == null) {
			return Optional.empty();
		}
		// Returns the first character with an equal id; duplicates after it are never found.
		return characters.stream().filter(c -> characterId.equals(c.id)).findFirst();
	}
}

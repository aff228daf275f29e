/*
 * When a roster changes, sends the new roster and refreshed identity to the affected player and
 * re-broadcasts skins, doing nothing if that player is offline.
 */
package xyz.fennerix.auren.roster;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import xyz.fennerix.auren.character.CharacterService;
import xyz.fennerix.auren.display.Skins;
import xyz.fennerix.auren.network.AurenNetwork;

/**
 * Carries roster changes to the player affected.
 */
public final class RosterEvents {

	private RosterEvents() {
	}

	/**
	 * If the player is online, re-sends their roster, refreshes their identity
	 * and broadcasts skins again.
	 */
	public static void changed(MinecraftServer server, UUID player) {
		// Null when the player is not online, in which case none of the three steps run.
		ServerPlayer online = server.m_6846_().m_11259_(player);
		if (online != null) {
			AurenNetwork.pushRoster(online, false);
		}
		if (online != null) {
			CharacterService.refreshIdentity(online);
		}
		if (online != null) {
			// The skin broadcast goes to the whole server, not just this player.
			Skins.broadcast(server);
		}
	}
}

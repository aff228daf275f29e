/*
 * Keeps each character's bestiary as true flags in OwData and sends it to the player through
 * Show.send. learn sets one flag per creature and fact, marks the data dirty, and writes the first
 * character ever to learn about a creature into the shared met section. open sends a copy of the
 * stored tags, or an empty tag when the player has no character.
 */
package xyz.fennerix.wiht.folk;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.otherworld.OwData;
import xyz.fennerix.auren.otherworld.OwHooks;
import xyz.fennerix.auren.show.Show;

/**
 * The Bestiary pages — the character's record of creatures, shown with fx {@code bestiary}.
 */
public final class Pages {
	private Pages() {
	}

	/**
	 * Record something learned about a creature. The first character to meet a creature is
	 * written to the shared {@code met} section and chronicled as creature_met.
	 */
	public static void learn(ServerPlayer player, String creature, String what) {
		String who = AurenApi.characterId(player);
		if (who == null) {
			return;
		}
		OwData data = OwData.get(player.f_8924_);
		CompoundTag character = data.character(who);
		CompoundTag bestiary = character.m_128469_("bestiary");
		CompoundTag entry = bestiary.m_128469_(creature);
		// A fact already known returns here, so marking dirty and the met check happen only on new
		// knowledge.
		if (entry.m_128471_(what)) {
			return;
		}
		entry.m_128379_(what, true);
		// The nested tags are put back because a missing compound comes back as a fresh tag not
		// yet attached to its parent.
		bestiary.m_128365_(creature, entry);
		character.m_128365_("bestiary", bestiary);
		data.m_77762_();

		CompoundTag metadata = data.section("met");
		if (!metadata.m_128441_(creature)) {
			metadata.m_128359_(creature, who);
			OwHooks.chronicle(player.f_8924_, "creature_met", who, creature);
		}
	}

	public static void open(ServerPlayer player) {
		String who = AurenApi.characterId(player);
		CompoundTag pack = new CompoundTag();
		pack.m_128359_("fx", "bestiary");
		pack.m_128365_("pages", who == null ? new CompoundTag()
				: OwData.get(player.f_8924_).character(who).m_128469_("bestiary").m_6426_());
		Show.send(player, pack);
	}
}

/*
 * Opens the talk screen for an incoming talk packet, or refreshes the one already showing that
 * same villager.
 */
package xyz.fennerix.villagers.client;

import net.minecraft.client.Minecraft;

import xyz.fennerix.villagers.net.S2CTalk;

/** Client-side handling of talk packets. */
public final class ClientHandlers {
	private ClientHandlers() {}

	/** Open the conversation screen, or refresh it if it is for the same villager. */
	public static void talk(S2CTalk talk) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91080_ instanceof TalkScreen open && open.entityId() == talk.entityId()) {
			open.update(talk); // same villager: show the new state
		} else if (mc.f_91080_ == null) {
			mc.m_91152_(new TalkScreen(talk));
		}
	}
}

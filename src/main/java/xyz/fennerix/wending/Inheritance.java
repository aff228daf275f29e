/*
 * Lets a parent pass their Bent to a child character, but only after the site's family tree
 * confirms the link. teach checks the child id, asks the site for the parent's kin and, on the
 * server thread, records the child id against the parent's Bent in the parent's "teaching" tag.
 * apply later scans every stored character's teaching tag for the current character and adds each
 * Bent it finds. The two methods are linked by the "inheritanceChecked" flag, which teach clears
 * so the child is scanned again.
 */
package xyz.fennerix.wending;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import xyz.fennerix.auren.net.ApiModels;
import xyz.fennerix.auren.net.ApiResult;
import xyz.fennerix.auren.net.AurenHttp;

/** Applies site-verified hereditary teachings to a character's Wending state. */
public final class Inheritance {
	/**
	 * Parent ids with a site request still in flight; this stops one parent from sending
	 * overlapping requests.
	 */
	private static final Set<String> pending = new HashSet<>();
	/** Teaches the parent's Bent to a child confirmed by the site's family tree. */
	public static void teach(ServerPlayer parent, String child) {
		// A child id must be one to eighteen digits with no leading zero.
		if (!Config.on("skills") || !child.matches("[1-9][0-9]{0,17}")) return;
		String id = Mana.id(parent);
		// The call is dropped when the parent has no id, or when a request for that parent is
		// already pending.
		if (id == null || !pending.add(id)) return;
		CompoundTag state = Mana.state(parent);
		String bent = state.m_128461_("bent");
		// A parent with no Bent has nothing to teach, so the pending mark is released straight
		// away.
		if (bent.isEmpty()) {
			pending.remove(id);
			return;
		}
		AurenHttp.kinState(parent.m_20148_(), id).thenAccept(result -> parent.f_8924_.execute(() -> {
			// The pending mark is cleared before any other check, so a failed or outdated reply
			// never blocks later attempts.
			pending.remove(id);
			// The reply is ignored if the player's id has changed since the request or skills were
			// switched off meanwhile.
			if (!id.equals(Mana.id(parent)) || !Config.on("skills")) return;
			if (!(result instanceof ApiResult.Ok<ApiModels.KinState> ok)
					|| ok.body() == null || ok.body().children == null || ok.body().children.stream().noneMatch(c -> child.equals(c.id))) {
				parent.m_5661_(Component.m_237113_("The family tree does not confirm that child, or the site is unavailable."), true);
				return;
			}
			CompoundTag teaching = state.m_128469_("teaching");
			// Each child maps to one Bent, so teaching the same child again replaces the earlier
			// entry.
			teaching.m_128359_(child, bent);
			state.m_128365_("teaching", teaching);
			State data = State.get(parent.f_8924_);
			data.changed(state);
			CompoundTag existing = data.characters.get(child);
			// Clearing the child's flag makes apply look at every parent again the next time it
			// runs for that child.
			if (existing != null) existing.m_128473_("inheritanceChecked");
			parent.m_5661_(Component.m_237113_("Your child will inherit your Bent teaching."), true);
		}));
	}

	/** Adds every Bent that parents have taught this character, once per check. */
	public static void apply(ServerPlayer player, CompoundTag state) {
		// After one scan the flag stops further scans until teach clears it again.
		if (!Config.on("skills") || state.m_128471_("inheritanceChecked")) return;
		String child = Mana.id(player);
		State data = State.get(player.f_8924_);
		// Every stored character is treated as a possible parent, so a child taught by several
		// parents receives several Bents.
		for (CompoundTag parent : data.characters.values()) {
			String bent = parent.m_128469_("teaching").m_128461_(child);
			if (!bent.isEmpty()) State.add(state, "inheritedBents", bent);
		}
		state.m_128379_("inheritanceChecked", true);
		data.changed(state);
	}
}

/*
 * Connects the bestiary to the Otherworld hook tables by adding handlers to them in register and
 * then calling Powers.register. Nothing acts until those hooks fire, and each handler then
 * searches Beast entities in a box around the player or the rite position.
 */
package xyz.fennerix.wiht.folk;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.otherworld.AurenAudit;
import xyz.fennerix.auren.otherworld.Omens;
import xyz.fennerix.auren.otherworld.OwHooks;
import xyz.fennerix.auren.otherworld.Wild;
import xyz.fennerix.wiht.WihtConfig;

/**
 * Wiring — every Otherworld hook Wiht answers: Something Else, the Wild noticing a player,
 * the lay and wight-binding rites, and the bestiary omen; then the powers.
 */
public final class Hooks {
	private Hooks() {
	}

	public static void register() {
		OwHooks.SOMETHING_ELSE.add(Haunts::answer);
		// the first hostile creature nearby turns on the noticed player
		Wild.NOTICED.add(player -> {
			// Only the first hostile Beast in the list within 48 blocks loses its appeased state
			// and targets the player; the others are left alone.
			for (Beast beast : player.m_284548_().m_45976_(Beast.class,
					new AABB(player.m_20183_()).m_82400_(48.0))) {
				if (beast.spec() != null && beast.spec().hostile()) {
					beast.appeased = false;
					beast.m_6710_(player);
					return;
				}
			}
		});

		// omen: a creature near
		Omens.CONDITIONS.put("creature_near", player -> WihtConfig.on("bestiary")
				&& !player.m_284548_().m_45976_(Beast.class,
				new AABB(player.m_20183_()).m_82400_(48.0)).isEmpty());

		// the lay rite — matching creatures in reach are sent away
		OwHooks.RITE_EFFECTS.put("lay", (caster, at, parts, grade, engine) -> {
			String kind = parts.m_128461_("kind");
			int laid = 0;
			for (Beast beast : caster.m_284548_().m_45976_(Beast.class,
					new AABB(at).m_82400_(24.0 * grade))) {
				// An empty kind or ghost lays every Beast in reach; otherwise the id must contain
				// kind, so wight also matches barrow_wight.
				if (kind.isEmpty() || kind.equals("ghost") || beast.id().contains(kind)
						|| kind.equals("lemures") && beast.id().equals("lemures")
						|| kind.equals("wight") && beast.id().equals("barrow_wight")) {
					// The creature's rule is recorded in the caster's pages before the beast
					// vanishes.
					Pages.learn(caster, beast.id(), "rule");
					beast.vanish();
					laid++;
				}
			}
			// A named kind reports success even when nothing was laid, while an empty kind
			// succeeds only if something was.
			return laid > 0 || !kind.isEmpty();
		});

		// binding a wight — forbidden, so it goes to the audit log
		OwHooks.RITE_EFFECTS.put("bind_wight", (caster, at, parts, grade, engine) -> {
			for (Beast beast : caster.m_284548_().m_45976_(Beast.class,
					new AABB(at).m_82400_(16.0))) {
				beast.appease(caster, "bound to service");
				beast.m_6593_(Component.m_237113_(beast.m_7755_().getString()));
				beast.m_21530_();
				AurenAudit.line(caster.f_8924_,
						"a " + beast.id() + " was bound to service (forbidden) by "
								+ AurenApi.characterId(caster));
				// Returns after the first Beast found within 16 blocks, whatever its id, so one
				// rite binds at most one.
				return true;
			}
			return false;
		});

		Powers.register();
	}

}

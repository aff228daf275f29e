/*
 * Works out how strongly a player leans toward one Kind by multiplying an optional race factor by
 * an optional factor from another mod. The result is always clamped to the range 0.5 to 1.5.
 */
package xyz.fennerix.wending;

import net.minecraft.server.level.ServerPlayer;

import xyz.fennerix.auren.otherworld.Ow;
import xyz.fennerix.auren.race.RaceTraits;
import xyz.fennerix.auren.race.Races;

/** Per-player lean factors for Kinds, clamped to between 0.5 and 1.5. */
public final class Leans {
	private Leans() {}

	public static double kind(ServerPlayer p, String kind) {
		// 1.0 means no lean; Galdor is optional, so its lean is looked up reflectively.
		double factor = 1.0;
		// The race factor applies only when that line is on, the player has an applied race with
		// otherworld traits, and the trait's list includes this Kind.
		if (Ow.on("lines.senses")) {
			String race = Races.appliedRace(p);
			RaceTraits traits = race.isEmpty() ? null : Races.traits(race);
			if (traits != null && traits.otherworld != null && traits.otherworld.kindLean.contains(kind))
				factor *= traits.otherworld.kindLeanFactor;
		}
		// If the other mod's class or method is missing, or it returns something that is not a
		// double, that factor is skipped and the race factor stands alone.
		try {
			Object value = Class.forName("xyz.fennerix.galdor.GaldorApi")
					.getMethod("kindLean", ServerPlayer.class, String.class).invoke(null, p, kind);
			factor *= (double) value;
		} catch (ReflectiveOperationException | LinkageError | ClassCastException ignored) {}
		// For example, a race factor of 1.2 times a mod factor of 1.5 gives 1.8, which is clamped
		// to 1.5.
		return Math.max(.50, Math.min(1.50, factor));
	}
}

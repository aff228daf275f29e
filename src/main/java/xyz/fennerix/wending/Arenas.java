/*
 * Plugs Wending bosses into ShowArenas by registering one host under HOST. The host enables a
 * record only when its boss is known and switched on, shows a title card on entry, spawns through
 * Bosses, and claims bosses and summoned lesser foes as its own. Most methods here pass straight
 * through to ShowArenas. What Wending adds is staff placement and removal with audited reasons,
 * and arena rules that change casting: no_flame rejects Flame formulas and heavy_stone doubles the
 * cost factor for Stone.
 */
package xyz.fennerix.wending;

import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import xyz.fennerix.auren.show.ShowArenas;
import xyz.fennerix.wending.core.FormulaSpec;

/** Binds Wending bosses into the shared boss-show arenas of {@link ShowArenas}. */
public final class Arenas {

	public static final int EMPTY_SECONDS = 30;
	/**
	 * The same key is used to register, place and describe this host's arenas.
	 */
	public static final String HOST = "auren_wending";

	public static void init() {
		ShowArenas.register(HOST, new ShowArenas.Host() {
			@Override
			public boolean enabled(CompoundTag record) {
				// The record's "boss" string picks the definition; an unknown boss, the global
				// bosses switch being off, or the boss's own feature being off all disable the
				// arena.
				Bosses.Def boss = Bosses.def(record.m_128461_("boss"));
				return Config.on("bosses") && boss != null && Config.on(boss.feature());
			}

			@Override
			public void entered(ServerPlayer p, String arena, CompoundTag record,
					boolean active) {
				Presentation.titleCard(p, record.m_128461_("boss"));
				// The title card is always shown; the intro cinematic, named after the boss with
				// "_intro" appended, plays only in an active arena with cinematics on.
				if (Config.on("cinematics") && active)
					Cinematics.play(p, record.m_128461_("boss") + "_intro", Map.of());
			}

			@Override
			public void spawn(ServerLevel level, String arena, CompoundTag record,
					List<ServerPlayer> present) {
				Bosses.spawn(level, arena, record, Bosses.def(record.m_128461_("boss")), present);
			}

			@Override
			public boolean owns(Entity entity) {
				// Lesser foes count only when summoned, so other foes inside the arena are not
				// claimed.
				return entity instanceof WendingBoss
						|| entity instanceof LesserFoe foe && foe.summoned;
			}
		});
	}

	static CompoundTag all(MinecraftServer server) {
		return ShowArenas.all(server);
	}

	/** Staff place an arena for the boss from its template. Requires a
	 * written reason, which is audited. Returns the new arena id. */
	public static String place(ServerPlayer staff, String boss, String reason) {
		// Placement throws instead of returning, so staff see why it was refused.
		if (!Config.on("admin") || !Config.on("bosses") || !staff.m_20310_(2))
			throw new IllegalArgumentException("Staff only, with bosses enabled.");
		Bosses.Def def = Bosses.def(boss);
		if (def == null) throw new IllegalArgumentException("Unknown boss " + boss);
		// The reason is stripped before it is measured: "  too short " has 9 characters and is
		// refused.
		if (reason == null || reason.strip().length() < 10)
			throw new IllegalArgumentException("Give a written reason (10+ characters).");
		// The template is arena/<boss>, the new record is given the definition's room count, and
		// every audit line from ShowArenas gets the stripped reason appended.
		return ShowArenas.place(staff, HOST, boss, new ResourceLocation("auren_wending", "arena/" + boss),
				r -> r.m_128405_("rooms", def.rooms()),
				line -> Chronicle.audit(staff.f_8924_, line + " reason=" + reason.strip()));
	}

	public static void reset(MinecraftServer server, String arena) {
		ShowArenas.reset(server, arena);
	}

	/** Staff remove an arena. Requires a written reason, which is audited. */
	public static void remove(ServerPlayer staff, String arena, String reason) {
		// Unlike place, a non-staff caller is turned away silently here.
		if (!Config.on("admin") || !staff.m_20310_(2)) return;
		if (reason == null || reason.strip().length() < 10)
			throw new IllegalArgumentException("Give a written reason (10+ characters).");
		// The audit line is written before the removal is attempted.
		Chronicle.audit(staff.f_8924_, "arena remove staff=" + staff.m_20148_()
				+ " arena=" + arena + " reason=" + reason.strip());
		ShowArenas.remove(staff.f_8924_, arena);
	}

	static ServerLevel level(MinecraftServer server, CompoundTag record) {
		return ShowArenas.level(server, record);
	}

	static AABB box(CompoundTag record) {
		return ShowArenas.box(record);
	}

	/** Whether the entity is inside the arena. */
	public static boolean inside(String arena, Entity entity) {
		return ShowArenas.inside(arena, entity);
	}

	/** The id of the arena the entity stands in, or empty. */
	public static String at(Entity entity) {
		return ShowArenas.at(entity);
	}

	public static boolean active(WendingBoss boss) {
		// Looks the boss up by its stored arena id and its UUID.
		return ShowArenas.active(((ServerLevel) boss.m_9236_()).m_7654_(), boss.arena, boss.m_20148_());
	}

	public static CompoundTag record(MinecraftServer server, String arena) {
		return ShowArenas.record(server, arena);
	}

	public static List<ServerPlayer> players(MinecraftServer server, String arena) {
		return ShowArenas.players(server, arena);
	}

	public static boolean activeArena(Level level, String arena) {
		// Any level that is not a server level counts as active.
		if (!(level instanceof ServerLevel world)) return true;
		return ShowArenas.activeArena(world.m_7654_(), arena);
	}

	public static void tick(MinecraftServer server) {
		ShowArenas.tick(server);
	}

	public static void start(MinecraftServer server) {
		ShowArenas.start(server);
	}

	/** The rule of the arena the player stands in, or empty outside one. */
	public static String rule(ServerPlayer p) {
		String arena = at(p);
		// Outside an arena the rule is empty; inside one it is read from that arena's record in
		// the full arena tag.
		return arena.isEmpty() ? "" : all(p.f_8924_).m_128469_(arena).m_128461_("rule");
	}

	/** Rejects formulas that the arena's rule forbids. */
	public static void ruleCheck(ServerPlayer p, FormulaSpec f) {
		// With bosses off, no arena rule applies.
		if (!Config.on("bosses")) return;
		String rule = rule(p);
		if (rule.equals("no_flame") && f.kind().equals("Flame"))
			throw new IllegalArgumentException("A tablet on the wall forbids flame here.");
	}

	public static double costFactor(ServerPlayer p, FormulaSpec f) {
		if (!Config.on("bosses")) return 1;
		// Only the heavy_stone rule with a Stone formula gives 2; every other case gives 1.
		return rule(p).equals("heavy_stone") && f.kind().equals("Stone") ? 2 : 1;
	}

	public static void announce(MinecraftServer server, String arena, Component text) {
		// The text goes to each present player's action bar, not to chat.
		for (ServerPlayer p : players(server, arena)) p.m_5661_(text, true);
	}

	/** Staff view of this host's arenas. */
	public static ListTag describe(MinecraftServer server) {
		return ShowArenas.describe(server, HOST);
	}

	private Arenas() {}
}

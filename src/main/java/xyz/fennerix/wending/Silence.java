/*
 * Loads the Listener's lines from data pack JSON, picks which of them a player hears, and runs a
 * player's visit to the Silence dimension. On reload, apply validates every line before it
 * replaces the static list that choose reads. begin needs a committed crossing; it stores a
 * pending record (road, way back, start time) under the player's id in world state, then moves the
 * player and plays the scene. end, driven by tick after MAX_SECONDS or by login, removes that
 * record and sends the player back. While a record exists, inScene is true.
 */
package xyz.fennerix.wending;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.roster.RosterCharacter;

/**
 * The Silence: a dimension where the Listener speaks lines loaded from
 * data packs. A visit ends on its own after {@link #MAX_SECONDS}.
 */
public final class Silence extends SimpleJsonResourceReloadListener {
	public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(Registries.f_256858_,
			new ResourceLocation("auren_wending", "silence"));

	/**
	 * Checked in tick against wall-clock milliseconds saved in the pending record, not against
	 * game ticks.
	 */
	public static final int MAX_SECONDS = 240;
	/**
	 * Name of the world-state compound that holds one pending record per player id.
	 */
	private static final String KEY = "silence";

	// Road names handed in by the caller.
	private static final String ROAD_TOLLED = "tolled";
	private static final String ROAD_WITNESSED = "witnessed";

	/**
	 * Replaced as a whole by each reload with an immutable copy, so readers see either the old set
	 * or the new one, never a mix.
	 */
	private static List<Line> lines = List.of();

	public Silence() {
		super(new Gson(), "silence/lines");
	}

	@Override
	protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
		List<Line> next = new ArrayList<>();
		for (Map.Entry<ResourceLocation, JsonElement> file : files.entrySet()) {
			// Files from any other namespace under the same folder are skipped.
			if (!file.getKey().m_135827_().equals("auren_wending"))
				continue;
			for (JsonElement e : file.getValue().getAsJsonObject().getAsJsonArray("lines")) {
				JsonObject o = e.getAsJsonObject();
				Line l = new Line(o.get("text").getAsString(),
						o.has("road") ? o.get("road").getAsString() : "any",
						o.has("kind") ? o.get("kind").getAsString() : "any",
						o.has("question") && o.get("question").getAsBoolean(),
						o.has("witness") ? o.get("witness").getAsString() : "");
				// Any bad line throws before the final assignment, so one bad file leaves the
				// previous line set in place. kind is not checked, so a misspelled kind just never
				// matches a player.
				if (l.text.isBlank() || l.text.length() > 160
						|| !Set.of("any", "toll", "witness").contains(l.road))
					throw new IllegalArgumentException("[Wending] Invalid Listener line in " + file.getKey());
				next.add(l);
			}
		}
		// A non-empty line set must hold at least one question.
		if (!next.isEmpty() && next.stream().noneMatch(Line::question))
			throw new IllegalArgumentException(
					"[Wending] The Listener needs at least one line that answers with a question");
		// An empty result is allowed and clears the set; choose then gives only what it can,
		// possibly nothing.
		lines = List.copyOf(next);
	}

	public static List<Line> lines() {
		return lines;
	}

	/**
	 * The lines the Listener will say: up to four shuffled lines matching
	 * the road and the player's kind, one question placed among them when
	 * one is available, and sometimes one witness line at the end.
	 */
	public static List<String> choose(ServerPlayer p, CompoundTag state, String road, Map<String, String> vars,
			Random random) {
		// The crown road has no litany. Any road other than tolled, crown included if it got past
		// here, filters as witness.
		if (road.equals("crown"))
			return List.of();
		String kind = state.m_128461_("bent");
		String roadKey = road.equals(ROAD_TOLLED) ? "toll" : "witness";
		// Lines with a witness value never enter the main pool; they are handled separately below,
		// without any road or kind filter.
		List<Line> pool = lines.stream()
				.filter(l -> (l.road.equals("any") || l.road.equals(roadKey))
						&& (l.kind.equals("any") || l.kind.equals(kind))
						&& l.witness.isEmpty())
				.toList();
		List<Line> questions = pool.stream().filter(Line::question).toList();
		List<Line> others = new ArrayList<>(pool.stream().filter(l -> !l.question).toList());
		Collections.shuffle(others, random);

		List<String> out = new ArrayList<>();
		// At most four non-question lines, in shuffled order.
		for (Line l : others.subList(0, Math.min(4, others.size())))
			out.add(fill(l.text, vars));
		// The index is 1 to size, so the question never comes first unless it is the only line.
		// With four lines, nextInt(4) gives 0 to 3, so the index is 1 to 4. With none, max(1, 0) =
		// 1, nextInt(1) = 0 and min(0, 1) = 0.
		if (!questions.isEmpty())
			out.add(Math.min(out.size(), 1 + random.nextInt(Math.max(1, out.size()))),
					fill(questions.get(random.nextInt(questions.size())).text, vars));

		// Half the time, one witness line is added at the end.
		List<Line> witnessLines = lines.stream().filter(l -> !l.witness.isEmpty()).toList();
		if (!witnessLines.isEmpty() && random.nextBoolean())
			out.add(fill(witnessLines.get(random.nextInt(witnessLines.size())).text, vars));
		return out;
	}

	/**
	 * Known placeholders are replaced first, then any leftover {lowercase} token is removed. For
	 * example, "Hello {name}{x}" with name=Ash gives "Hello Ash".
	 */
	static String fill(String text, Map<String, String> vars) {
		for (Map.Entry<String, String> e : vars.entrySet())
			text = text.replace("{" + e.getKey() + "}", e.getValue());
		return text.replaceAll("\\{[a-z]+}", "");
	}

	/** Send the player into the Silence along the given road and play its scene. */
	public static void begin(ServerPlayer p, String road, Map<String, String> params) {
		CompoundTag state = Mana.state(p);
		// A visit without a prior crossing is rejected before any state is touched.
		if (!Wake.seen(state))
			throw new IllegalStateException("[Wending] Silence entered without a committed crossing");

		ServerLevel silence = p.f_8924_.m_129880_(DIMENSION);
		RosterCharacter c = AurenApi.character(p);
		Map<String, String> vars = new HashMap<>(params);
		// The roster character's name is used first; otherwise the profile name.
		vars.put("name", c == null ? p.m_36316_().getName() : c.name);
		String house = AurenApi.houseName(p);
		vars.put("house", house == null ? "no House" : house);

		List<String> said = choose(p, state, road, vars, new Random(p.m_217043_().m_188505_()));
		// The tolled road keeps the Listener's last line.
		if (!said.isEmpty() && road.equals(ROAD_TOLLED)) {
			// The last element is the witness line when one was appended, else the last litany
			// line or question.
			state.m_128359_("listenerLine", said.get(said.size() - 1));
			State.get(p.f_8924_).changed(state);
		}
		// Remember the way back, the road walked and when the scene began.
		CompoundTag pending = new CompoundTag();
		pending.m_128359_("road", road);
		pending.m_128359_("dim", p.m_9236_().m_46472_().m_135782_().toString());
		pending.m_128347_("x", p.m_20185_());
		pending.m_128347_("y", p.m_20186_());
		pending.m_128347_("z", p.m_20189_());
		pending.m_128356_("started", System.currentTimeMillis());
		// Stored before any teleport so that tick, login and inScene treat the player as in the
		// scene even if the move is skipped.
		State.get(p.f_8924_).world(KEY).m_128365_(Mana.id(p), pending);
		State.get(p.f_8924_).force(p.f_8924_);

		// The cinematic gets the chosen lines, one per row.
		Map<String, String> cine = new HashMap<>(vars);
		cine.put("lines", String.join("\n", said));
		cine.put("road", road);
		cine.put("colour", Integer.toString(Book.houseColour(p)));

		// Without the Silence dimension the scene plays where the player stands.
		if (silence == null) {
			// The pending record still exists, so tick ends the scene after MAX_SECONDS and runs
			// the return path.
			Cinematics.play(p, "silence_" + roadName(road), cine);
			return;
		}

		// Each id hashes to one of 4096 columns 512 blocks apart along x, for example floorMod 3
		// gives x = 1536.5. Two ids that land on the same value share a spot.
		double ox = Math.floorMod(Mana.id(p).hashCode(), 4096) * 512 + 0.5;
		double oz = 0.5;
		p.m_8999_(silence, ox, 1, oz, 0, 0);
		Figures.listener(silence, p, ox, oz + 6);
		Figures.door(silence, ox, oz + 9, Book.houseColour(p));
		Cinematics.play(p, "silence_" + roadName(road), cine);
	}

	/**
	 * Unlike choose, an unknown road maps to crown here.
	 */
	static String roadName(String road) {
		return switch (road) {
			case ROAD_TOLLED -> "toll";
			case ROAD_WITNESSED -> "witness";
			default -> "crown";
		};
	}

	/** Bring the player home from the Silence and play the return scene. */
	public static void end(ServerPlayer p) {
		String id = Mana.id(p);
		if (id == null)
			return;
		CompoundTag all = State.get(p.f_8924_).world(KEY);
		if (!all.m_128441_(id))
			return;

		CompoundTag pending = all.m_128469_(id);
		// The record is removed first, so later ticks and logins do not call end again for the
		// same visit.
		all.m_128473_(id);
		State.get(p.f_8924_).m_77762_();
		ServerLevel dim = p.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
				new ResourceLocation(pending.m_128461_("dim"))));
		// If the saved level no longer exists, the player returns to the server's m_129783_ level
		// at the saved coordinates.
		if (dim == null)
			dim = p.f_8924_.m_129783_();

		// The player is moved only if still in the Silence. Either way, the kneel, the effect, the
		// return cinematic and the broadcast always run.
		if (p.m_9236_().m_46472_().equals(DIMENSION)) {
			Figures.clear(p.m_284548_(), p);
			p.m_8999_(dim, pending.m_128459_("x"), pending.m_128459_("y"), pending.m_128459_("z"), p.m_146908_(), p.m_146909_());
		}
		Effects.performance(p, "kneel");
		// The effect lasts 60 ticks at amplifier 1, with the ambient and particle flags false.
		p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1, false, false));
		Cinematics.play(p, "awakening_return", Map.of("road", pending.m_128461_("road")));
		Brasswork.broadcast(p);
	}

	/** True while the player has a pending Silence scene or stands in the Silence. */
	public static boolean inScene(ServerPlayer p) {
		String id = Mana.id(p);
		return (id != null && State.get(p.f_8924_).world(KEY).m_128441_(id))
				|| p.m_9236_().m_46472_().equals(DIMENSION);
	}

	public static void tick(MinecraftServer server) {
		CompoundTag all = State.get(server).world(KEY);
		for (ServerPlayer p : server.m_6846_().m_11314_()) {
			String id = Mana.id(p);
			if (id == null)
				continue;
			if (all.m_128441_(id)) {
				CompoundTag pending = all.m_128469_(id);
				// MAX_SECONDS * 1000L keeps the product in long: 240 gives 240000 ms.
				if (System.currentTimeMillis() - pending.m_128454_("started") > MAX_SECONDS * 1000L)
					end(p);
			} else if (p.m_9236_().m_46472_().equals(DIMENSION)) {
				// A player in the Silence without a pending record has no saved way back, so they
				// are sent to the spawn of the server's m_129783_ level.
				BlockPos spawn = server.m_129783_().m_220360_();
				p.m_8999_(server.m_129783_(), spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, 0, 0);
			}
		}
	}

	/** A player who logs in with a pending Silence scene is sent home at once. */
	public static void login(ServerPlayer p) {
		// Wall-clock time may have passed while offline, so the visit is closed at once instead of
		// waiting for tick.
		if (Mana.id(p) != null && State.get(p.f_8924_).world(KEY).m_128441_(Mana.id(p)))
			end(p);
	}

	/** One line of the Listener's litany, loaded from data. */
	public record Line(String text, String road, String kind, boolean question, String witness) {
	}
}

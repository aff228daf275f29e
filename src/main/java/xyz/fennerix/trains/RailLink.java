/*
 * Registers server-only commands for Create trains and rail links. auren-rail-link reads a JSON
 * manifest of curve endpoint pairs from the game directory, then checks, adds or removes track
 * curves between them. Before any change it confirms that no train is near an endpoint, and
 * afterwards that the number of derailed trains has not changed. auren-rail-pilot and
 * auren-rail-back send a train to a uniquely named station by a forward or a reversing route, and
 * auren-rail-stop cancels a standing train's route; all three leave the schedule runtime paused.
 * Each command catches its failures and reports them as an error message with result 0.
 */
package xyz.fennerix.trains;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageBogey;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.DiscoveredPath;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.station.GlobalStation;
import com.simibubi.create.content.trains.track.BezierConnection;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackBlockEntity;
import com.simibubi.create.content.trains.track.TrackMaterial;
import com.simibubi.create.content.trains.track.TrackPropagator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.createmod.catnip.data.Couple;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLPaths;

public final class RailLink {
	private RailLink() {}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// One id argument carries three literal subcommands, giving auren-rail-link <id>
		// validate|apply|undo; each lambda captures its own mode string.
		RequiredArgumentBuilder<CommandSourceStack, String> id = Commands.m_82129_("id", StringArgumentType.word());
		for (String mode : new String[] { "validate", "apply", "undo" })
			id.then(Commands.m_82127_(mode)
				.executes(context -> command(context, mode)));
		// All four commands share the same requires predicate: m_6761_(4) together with m_81373_()
		// returning null.
		dispatcher.register(Commands.m_82127_("auren-rail-link")
			.requires(source -> source.m_6761_(4) && source.m_81373_() == null)
			.then(id));
		// Sends the train forward to a uniquely named station while holding its schedule.
		dispatcher.register(Commands.m_82127_("auren-rail-pilot")
			.requires(source -> source.m_6761_(4) && source.m_81373_() == null)
			.then(Commands.m_82129_("train", UuidArgument.m_113850_())
				.then(Commands.m_82129_("station", StringArgumentType.greedyString())
					.executes(context -> pilot(context, false)))));
		// Cancels the route of a standing train and holds its schedule without clearing it.
		dispatcher.register(Commands.m_82127_("auren-rail-stop")
			.requires(source -> source.m_6761_(4) && source.m_81373_() == null)
			.then(Commands.m_82129_("train", UuidArgument.m_113850_())
				.executes(context -> {
					Train train = Create.RAILWAYS.trains.get(UuidArgument.m_113853_(context, "train"));
					// Refuses an unknown train or one moving faster than 0.01 in either direction;
					// unlike pilot, it needs no current station.
					if (train == null || Math.abs(train.speed) > .01) {
						context.getSource().m_81352_(Component.m_237113_("Stop refused: needs a train standing still"));
						return 0;
					}
					// Cancels navigation before pausing the runtime, leaving the schedule itself
					// in place.
					train.navigation.cancelNavigation();
					train.runtime.paused = true;
					context.getSource().m_288197_(() -> Component.m_237113_(
						"Route cancelled for " + train.name.getString() + "; schedule held"), true);
					return 1;
				})));
		// Same as the pilot command, but the route must reverse.
		dispatcher.register(Commands.m_82127_("auren-rail-back")
			.requires(source -> source.m_6761_(4) && source.m_81373_() == null)
			.then(Commands.m_82129_("train", UuidArgument.m_113850_())
				.then(Commands.m_82129_("station", StringArgumentType.greedyString())
					.executes(context -> pilot(context, true)))));
	}

	/**
	 * Looks up the train by UUID and the station by exact name on the train's graph. It then
	 * searches for a path with runtime.paused set to reverse, restoring the flag right after. A
	 * train at a station passes at any speed; otherwise its speed must be within 0.01 of zero. The
	 * sign of path.distance must match reverse, where negative means reversing. On success the
	 * runtime stays paused, and the train leaves its station and follows the path. Every
	 * exception, including one from the argument lookups, becomes a refusal message.
	 */
	private static int pilot(CommandContext<CommandSourceStack> context, boolean reverse) {
		try {
			Train train = Create.RAILWAYS.trains.get(UuidArgument.m_113853_(context, "train"));
			if (train == null || train.graph == null || train.derailed || train.navigation.destination != null)
				throw new IllegalArgumentException("Needs a stopped train with no route");
			if (train.getCurrentStation() == null && Math.abs(train.speed) > .01)
				throw new IllegalArgumentException("Needs a train standing still");
			String name = StringArgumentType.getString(context, "station");
			List<GlobalStation> stations = train.graph.getPoints(EdgePointType.STATION).stream()
				.filter(station -> station.name.equals(name))
				.toList();
			if (stations.size() != 1)
				throw new IllegalArgumentException("Needs exactly one station called " + name);
			boolean paused = train.runtime.paused;
			train.runtime.paused = reverse;
			DiscoveredPath path = train.navigation.findPathTo(stations.get(0), Double.MAX_VALUE);
			train.runtime.paused = paused;
			if (path == null)
				throw new IllegalArgumentException("No route from here");
			if (path.distance < 0 != reverse)
				throw new IllegalArgumentException(reverse ? "Route does not reverse" : "Route needs the train to reverse");
			train.runtime.paused = true;
			train.leaveStation();
			train.navigation.startNavigation(path);
			context.getSource().m_288197_(() -> Component.m_237113_("Pilot " + train.name.getString() + " to " + name + "; schedule held"), true);
			return 1;
		} catch (Exception failure) {
			context.getSource().m_81352_(Component.m_237113_("Pilot refused: " + failure.getMessage()));
			return 0;
		}
	}

	/**
	 * Runs run on the source's level and sends the summary it returns as feedback; any exception
	 * becomes an error with result 0.
	 */
	private static int command(CommandContext<CommandSourceStack> context, String mode) {
		try {
			String result = run(context.getSource().m_81372_(), StringArgumentType.getString(context, "id"), mode);
			context.getSource().m_288197_(() -> Component.m_237113_(result), true);
			return 1;
		} catch (Exception failure) {
			context.getSource().m_81352_(Component.m_237113_("Rail link refused: " + failure.getMessage()));
			return 0;
		}
	}

	/**
	 * One curve endpoint from the manifest: the rail block, the curve's start point and its axis
	 * vector.
	 */
	private record End(BlockPos pos, Vec3 start, Vec3 axis) {}

	/**
	 * Reads the first three elements; extra elements are ignored, and fewer than three throw.
	 */
	private static BlockPos pos(JsonArray array) {
		return new BlockPos(array.get(0).getAsInt(), array.get(1).getAsInt(), array.get(2).getAsInt());
	}

	private static Vec3 vec(JsonArray array) {
		return new Vec3(array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble());
	}

	/**
	 * Expects pos, start and axis arrays in the object.
	 */
	private static End end(JsonObject object) {
		return new End(pos(object.getAsJsonArray("pos")), vec(object.getAsJsonArray("start")), vec(object.getAsJsonArray("axis")));
	}

	/**
	 * Throws if the chunk is not loaded or the block is not a TrackBlock. A track block without a
	 * TrackBlockEntity yields null, which run treats as having no connections.
	 */
	private static TrackBlockEntity rail(ServerLevel level, BlockPos pos) {
		if (!level.m_46749_(pos))
			throw new IllegalStateException("Rail chunk not loaded at " + pos.m_123344_());
		if (!(level.m_8055_(pos).m_60734_() instanceof TrackBlock))
			throw new IllegalStateException("No native rail at " + pos.m_123344_());
		return level.m_7702_(pos) instanceof TrackBlockEntity be ? be : null;
	}

	/**
	 * Collects the track graph at each endpoint's start point. If any endpoint lies on no graph it
	 * returns null, and clear then checks trains on every graph.
	 */
	private static Set<TrackGraph> joined(ServerLevel level, List<End> ends) {
		Set<TrackGraph> graphs = new HashSet<>();
		for (End end : ends) {
			TrackGraph graph = Create.RAILWAYS.getGraph(level, new TrackNodeLocation(end.start).in(level));
			if (graph == null)
				return null;
			graphs.add(graph);
		}
		return graphs;
	}

	/**
	 * Throws if the leading point of any bogey of a train on the rails is within radius of an
	 * endpoint block, measured with m_82554_ against Vec3.m_82512_(target). A non-null only set
	 * skips trains on other graphs. Example: with radius 50, a bogey 49.9 away refuses the whole
	 * run.
	 */
	private static void clear(ServerLevel level, List<BlockPos> ends, double radius, Set<TrackGraph> only) {
		for (Train train : Create.RAILWAYS.trains.values()) {
			if (train.graph == null || train.derailed || only != null && !only.contains(train.graph))
				continue;
			for (Carriage carriage : train.carriages)
				for (CarriageBogey bogey : List.of(carriage.leadingBogey(), carriage.trailingBogey())) {
					if (bogey == null)
						continue;
					Vec3 at = bogey.leading().getPosition(train.graph);
					for (BlockPos target : ends)
						if (at.m_82554_(Vec3.m_82512_(target)) < radius)
							throw new IllegalStateException(train.name.getString() + " is within " + (int) radius + " blocks of " + target.m_123344_());
				}
		}
	}

	/**
	 * Counts trains that are derailed or on no graph; run compares this count before and after its
	 * changes.
	 */
	private static long derailed() {
		return Create.RAILWAYS.trains.values().stream().filter(train -> train.derailed || train.graph == null).count();
	}

	/**
	 * Requires the server thread and an id of 1 to 40 lowercase letters, digits or dashes, so the
	 * file name stays inside auren-railway-links. The manifest supplies clearance, primary and a
	 * links array of a/b endpoint pairs with a material. For each link it confirms the curve is
	 * two-sided. Then undo removes it, apply adds it, and any other mode only reports.
	 */
	public static String run(ServerLevel level, String id, String mode) throws Exception {
		if (!level.m_7654_().m_18695_())
			throw new IllegalStateException("Requires server thread");
		if (!id.matches("[a-z0-9-]{1,40}"))
			throw new IllegalArgumentException("Bad link id");
		Path file = FMLPaths.GAMEDIR.get().resolve("auren-railway-links").resolve(id + ".json");
		JsonObject manifest = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
		double radius = manifest.get("clearance").getAsDouble();
		// A clearance under 50 is accepted only when the manifest has a rig key; the key's value
		// is never read.
		if (radius < 50 && !manifest.has("rig"))
			throw new IllegalArgumentException("Clearance too small");
		boolean primary = manifest.get("primary").getAsBoolean();
		List<String> done = new ArrayList<>();
		// Counted before anything changes, so the final comparison detects derailments that
		// happened during this run.
		long before = derailed();
		List<End> all = new ArrayList<>();
		for (JsonElement value : manifest.getAsJsonArray("links")) {
			JsonObject link = value.getAsJsonObject();
			for (String side : new String[] { "a", "b" })
				all.add(end(link.getAsJsonObject(side)));
		}
		// Every endpoint is checked before any link is touched, so one nearby train refuses the
		// whole manifest.
		clear(level, all.stream().map(End::pos).toList(), radius, joined(level, all));
		for (JsonElement value : manifest.getAsJsonArray("links")) {
			JsonObject link = value.getAsJsonObject();
			End first = end(link.getAsJsonObject("a")), second = end(link.getAsJsonObject("b"));
			TrackMaterial material = TrackMaterial.deserialize(link.get("material").getAsString());
			TrackBlockEntity firstBe = rail(level, first.pos), secondBe = rail(level, second.pos);
			// A curve counts as present only when both ends list each other. Links are handled in
			// order, so a throw here leaves links earlier in this run already changed.
			boolean hasFirst = firstBe != null && firstBe.getConnections().containsKey(second.pos);
			boolean hasSecond = secondBe != null && secondBe.getConnections().containsKey(first.pos);
			if (hasFirst != hasSecond)
				throw new IllegalStateException("One-sided curve between " + first.pos.m_123344_() + " and " + second.pos.m_123344_());
			if (mode.equals("undo")) {
				if (!hasFirst)
					throw new IllegalStateException("Curve absent");
				// Removes the curve from both block entities, then lets TrackPropagator update the
				// graph at each end.
				firstBe.removeConnection(second.pos);
				secondBe.removeConnection(first.pos);
				TrackPropagator.onRailRemoved(level, first.pos, level.m_8055_(first.pos));
				TrackPropagator.onRailRemoved(level, second.pos, level.m_8055_(second.pos));
				done.add("removed " + first.pos.m_123344_());
				continue;
			}
			if (hasFirst)
				throw new IllegalStateException("Curve already present");
			if (!mode.equals("apply")) {
				done.add("ok " + first.pos.m_123344_());
				continue;
			}
			// Sets HAS_BE to true on both endpoint blocks first. rail() is called again afterwards
			// instead of reusing firstBe and secondBe, which may have been null.
			for (End point : List.of(first, second))
				level.m_7731_(point.pos, level.m_8055_(point.pos).m_61124_(TrackBlock.HAS_BE, true), 3);
			// Builds the curve from first to second with both normal vectors pointing straight up;
			// the second block receives curve.secondary().
			BezierConnection curve = new BezierConnection(Couple.create(first.pos, second.pos), Couple.create(first.start, second.start),
				Couple.create(first.axis, second.axis), Couple.create(new Vec3(0, 1, 0), new Vec3(0, 1, 0)), primary, false, material);
			rail(level, first.pos).addConnection(curve);
			rail(level, second.pos).addConnection(curve.secondary());
			TrackPropagator.onRailAdded(level, first.pos, level.m_8055_(first.pos));
			TrackPropagator.onRailAdded(level, second.pos, level.m_8055_(second.pos));
			done.add("linked " + first.pos.m_123344_());
		}
		// Runs in every mode, and changes already made are not undone when it throws.
		if (derailed() != before)
			throw new IllegalStateException("A train left the tracks during " + mode + "; stop and inspect");
		// The summary lists one entry per link, in manifest order.
		return mode + " " + id + ": " + String.join(", ", done);
	}
}

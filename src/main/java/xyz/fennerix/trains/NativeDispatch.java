/*
 * Checks and then applies a dispatch request for a stopped train: either a one-off trip to a
 * station or a timed schedule over several stations. validate first requires the train to stand at
 * a platform (standingAt) and parses the JSON payload. It resolves each station by UUID through
 * station, then proves each leg can be driven: path for the train's own next leg, and certify for
 * every leg between schedule stops. It returns a Plan holding either a schedule or a destination
 * with its path, never both. apply installs that plan and leaves the schedule runtime paused.
 * station, path, edge and certify report failure only by throwing.
 */
package xyz.fennerix.trains;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.DiscoveredPath;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.schedule.Schedule;
import com.simibubi.create.content.trains.schedule.ScheduleEntry;
import com.simibubi.create.content.trains.schedule.condition.ScheduledDelay;
import com.simibubi.create.content.trains.schedule.condition.TimedWaitCondition;
import com.simibubi.create.content.trains.schedule.destination.DestinationInstruction;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class NativeDispatch {
	/**
	 * Largest gap, in the units of getLocationOn and TravellingPoint.position, between a train end
	 * and a station marker for standingAt to count the train as at that platform.
	 */
	static final double PLATFORM_REACH = 3;

	/**
	 * A directed track edge; record equality lets certify use it as a visited key and a fringe
	 * entry.
	 */
	record Edge(TrackNode from, TrackNode to) {
	}

	/**
	 * Result of validate: a route sets only schedule, a single trip sets only destination and
	 * path.
	 */
	record Plan(Schedule schedule, GlobalStation destination, DiscoveredPath path) {
	}

	/**
	 * Resolves a station by UUID on the train's own graph and refuses a station that is still
	 * assembling. It also refuses a station whose name appears on more than one station, because
	 * schedule entries built in validate address their stop by name. A malformed id already throws
	 * IllegalArgumentException from UUID.fromString.
	 */
	static GlobalStation station(Train train, String rawId) {
		UUID id = UUID.fromString(rawId);
		GlobalStation station = train.graph.getPoint(EdgePointType.STATION, id);
		if (station == null || station.assembling)
			throw new IllegalArgumentException("Station is not on this train's connected railway");
		// The count includes the station itself, so exactly one match means its name is unique on
		// this graph.
		long same = train.graph.getPoints(EdgePointType.STATION).stream()
			.filter(other -> other.name.equals(station.name))
			.count();
		if (same != 1)
			throw new IllegalArgumentException("Station name is ambiguous");
		return station;
	}

	/**
	 * Searches for a route with runtime.paused temporarily set to the requested direction, and
	 * accepts it only if its sign agrees: a negative distance marks a reversing route. Example:
	 * with backwards false, a result with distance -40 is refused as "No forward route".
	 */
	static DiscoveredPath path(Train train, GlobalStation destination, boolean backwards) {
		boolean paused = train.runtime.paused;
		try {
			train.runtime.paused = backwards;
			DiscoveredPath path = train.navigation.findPathTo(destination, Double.MAX_VALUE);
			// Java precedence makes this (distance < 0) != backwards, so the route's sign must
			// match the direction that was asked for.
			if (path == null || path.distance < 0 != backwards)
				throw new IllegalArgumentException(backwards ? "No reversing route from this platform"
					: "No forward route from this platform");
			return path;
		} finally {
			// Restores the caller's paused value even when the search or the direction check
			// throws.
			train.runtime.paused = paused;
		}
	}

	/**
	 * Orients a station's edge so that from is the node the station can be approached from,
	 * swapping the pair at most once. It throws if neither end qualifies. The result is the start
	 * state and the goal for certify's search.
	 */
	static Edge edge(TrackGraph graph, GlobalStation station) {
		TrackNode first = graph.locateNode(station.edgeLocation.getFirst());
		TrackNode second = graph.locateNode(station.edgeLocation.getSecond());
		if (first == null || second == null)
			throw new IllegalArgumentException("Station track is unavailable");
		if (!station.canApproachFrom(first)) {
			TrackNode swap = first;
			first = second;
			second = swap;
		}
		if (!station.canApproachFrom(first))
			throw new IllegalArgumentException("Station direction unavailable");
		return new Edge(first, second);
	}

	/**
	 * Breadth-first search over directed edges that proves a train can drive forward from station
	 * from to station to. It follows only continuations that turning.canTravelTo allows, and never
	 * goes straight back to the node it came from. It returns normally on success and throws when
	 * the fringe runs out or the search grows too large.
	 */
	static void certify(TrackGraph graph, GlobalStation from, GlobalStation to) {
		Edge start = edge(graph, from);
		Edge target = edge(graph, to);
		ArrayDeque<Edge> fringe = new ArrayDeque<>();
		Set<Edge> seen = new HashSet<>();
		fringe.add(start);
		// Stays true only while the start edge is examined, so a target on that edge counts only
		// when its location lies further along than the origin's.
		boolean first = true;
		while (!fringe.isEmpty()) {
			Edge current = fringe.remove();
			// On the starting edge, the target must lie ahead of the origin.
			if (current.equals(target) && (!first
				|| to.getLocationOn(graph.getConnectionsFrom(current.from).get(current.to))
					> from.getLocationOn(graph.getConnectionsFrom(current.from).get(current.to))))
				return;
			first = false;
			// Each directed edge is expanded at most once, and later copies of it in the fringe
			// are dropped here.
			if (!seen.add(current))
				continue;
			// Successors leave current.to; the edge just travelled decides which of them is a
			// legal continuation.
			TrackEdge turning = graph.getConnectionsFrom(current.from).get(current.to);
			for (Map.Entry<TrackNode, TrackEdge> next : graph.getConnectionsFrom(current.to).entrySet())
				if (next.getKey() != current.from && turning.canTravelTo(next.getValue()))
					fringe.add(new Edge(current.to, next.getKey()));
			// Checked after each expansion, so the search throws once more than 250000 distinct
			// edges are visited, even if the target is already queued.
			if (seen.size() > 250000)
				throw new IllegalArgumentException("Route search exceeded its bound");
		}
		throw new IllegalArgumentException("No forward leg from " + from.name + " to " + to.name);
	}

	// Without a current station, matches either end of a standing train against a platform's track edge.
	static GlobalStation standingAt(Train train) {
		// A known current station is returned unchanged. Without one, the train must be on a
		// graph, not derailed, have carriages, be at zero speed and have no destination; otherwise
		// null is returned.
		GlobalStation stopped = train.getCurrentStation();
		if (stopped != null || train.graph == null || train.derailed || train.carriages.isEmpty()
			|| train.speed != 0 || train.navigation.destination != null)
			return stopped;
		// Tests the leading point of the first carriage and the trailing point of the last, so
		// either end of the train can sit at the platform.
		for (TravellingPoint point : List.of(train.carriages.get(0).getLeadingPoint(),
			train.carriages.get(train.carriages.size() - 1).getTrailingPoint())) {
			if (point.edge == null || point.node1 == null || point.node2 == null)
				continue;
			TrackNodeLocation n1 = point.node1.getLocation();
			TrackNodeLocation n2 = point.node2.getLocation();
			for (GlobalStation candidate : train.graph.getPoints(EdgePointType.STATION)) {
				if (candidate.assembling || candidate.edgeLocation == null)
					continue;
				TrackNodeLocation s1 = candidate.edgeLocation.getFirst();
				TrackNodeLocation s2 = candidate.edgeLocation.getSecond();
				// Node pairs are compared in both orders because the station's edge may be stored
				// opposite to the point's. The distance is measured along the point's own edge.
				// Example: a station at 12.0 and a point at 9.5 differ by 2.5, which is within
				// PLATFORM_REACH, so it matches.
				if (((s1.equals(n1) && s2.equals(n2)) || (s1.equals(n2) && s2.equals(n1)))
					&& Math.abs(candidate.getLocationOn(point.edge) - point.position) <= PLATFORM_REACH)
					return candidate;
			}
		}
		return null;
	}

	/**
	 * Runs every check for a request without changing the train, apart from path briefly setting
	 * and restoring runtime.paused. Any action other than "dispatch" is handled as a route. Any
	 * return value of CrownFreight.canTakeover is unused, so that call can stop validation only by
	 * throwing.
	 */
	static Plan validate(Train train, String action, String payload) {
		CrownFreight.canTakeover(train);
		GlobalStation here = standingAt(train);
		if (train.speed != 0 || here == null || train.navigation.destination != null)
			throw new IllegalArgumentException("Stop at a platform before assigning a trip or route");
		// Malformed JSON or a non-object root throws from Gson here rather than as
		// IllegalArgumentException.
		JsonObject root = JsonParser.parseString(payload).getAsJsonObject();
		if (action.equals("dispatch")) {
			// Refuses keys outside the allowed set; whether the required keys are present is
			// checked separately.
			if (!Set.of("station", "reverse").containsAll(root.keySet()))
				throw new IllegalArgumentException("Unknown trip fields");
			if (!root.has("station"))
				throw new IllegalArgumentException("Trip station required");
			if (!root.has("reverse") || !root.getAsJsonPrimitive("reverse").isBoolean())
				throw new IllegalArgumentException("Trip direction required");
			boolean backwards = root.get("reverse").getAsBoolean();
			if (!backwards && !train.hasForwardConductor())
				throw new IllegalArgumentException("No conductor facing forward");
			GlobalStation destination = station(train, root.get("station").getAsString());
			// Compared by identity against the platform found by standingAt.
			if (destination == here)
				throw new IllegalArgumentException("Train is already at this station");
			return new Plan(null, destination, path(train, destination, backwards));
		}
		if (!Set.of("stops", "cyclic").containsAll(root.keySet()) || !root.has("stops") || !root.has("cyclic")
			|| !root.getAsJsonPrimitive("cyclic").isBoolean())
			throw new IllegalArgumentException("Invalid route fields");
		JsonArray stops = root.getAsJsonArray("stops");
		boolean cyclic = root.get("cyclic").getAsBoolean();
		// Example: a cyclic route with one stop is refused, a single non-cyclic stop is accepted,
		// and 65 stops are always refused.
		if (stops.size() < 1 || stops.size() > 64 || cyclic && stops.size() < 2)
			throw new IllegalArgumentException("Choose 1–64 stops, or at least two for a repeating service");
		List<GlobalStation> ordered = new ArrayList<>();
		Schedule schedule = new Schedule();
		schedule.cyclic = cyclic;
		for (JsonElement value : stops) {
			JsonObject stop = value.getAsJsonObject();
			if (!Set.of("station", "wait").containsAll(stop.keySet()))
				throw new IllegalArgumentException("Unknown stop fields");
			// The wait is read both as a double and as an int, so a fractional value such as 2.5
			// reads as 2 and fails the equality test.
			double decimalWait = stop.get("wait").getAsDouble();
			int seconds = stop.get("wait").getAsInt();
			if (decimalWait != seconds || seconds < 1 || seconds > 3600)
				throw new IllegalArgumentException("Wait must be 1–3600 whole seconds");
			GlobalStation candidate = station(train, stop.get("station").getAsString());
			ordered.add(candidate);
			// Each stop becomes one entry: a destination instruction naming the station, plus one
			// condition group with a delay of the given seconds.
			ScheduleEntry entry = new ScheduleEntry();
			DestinationInstruction destination = new DestinationInstruction();
			destination.getData().m_128359_("Text", candidate.name);
			entry.instruction = destination;
			ScheduledDelay delay = new ScheduledDelay();
			delay.getData().m_128405_("Value", seconds);
			delay.getData().m_128405_("TimeUnit", TimedWaitCondition.TimeUnit.SECONDS.ordinal());
			entry.conditions = new ArrayList<>();
			// conditions holds groups of conditions; this adds a single group containing only the
			// delay.
			entry.conditions.add(new ArrayList<>(List.of(delay)));
			schedule.entries.add(entry);
		}
		// Every consecutive pair of stops must have a forward leg, and a cyclic route also needs
		// the wrap-around leg from the last stop to the first.
		for (int i = 1; i < ordered.size(); i++)
			certify(train.graph, ordered.get(i - 1), ordered.get(i));
		if (cyclic)
			certify(train.graph, ordered.get(ordered.size() - 1), ordered.get(0));
		// The first stop must be reachable forward from the current platform.
		if (ordered.get(0) != here)
			path(train, ordered.get(0), false);
		return new Plan(schedule, null, null);
	}

	/**
	 * Installs a plan returned by validate. A train without a current station first gets the
	 * platform that standingAt finds, so it matches the platform that validate checked.
	 */
	static void apply(Train train, Plan plan) {
		if (train.getCurrentStation() == null) {
			GlobalStation here = standingAt(train);
			if (here != null)
				train.setCurrentStation(here);
		}
		// Paused before either branch, and for a schedule paused again after setSchedule, so the
		// new schedule is held whatever setSchedule does to the flag.
		train.runtime.paused = true;
		if (plan.schedule != null) {
			train.runtime.setSchedule(plan.schedule, false);
			train.runtime.paused = true;
		} else {
			// A single trip leaves the station and follows the path found during validation, with
			// the schedule runtime left paused.
			train.leaveStation();
			train.navigation.startNavigation(plan.path);
		}
	}
}

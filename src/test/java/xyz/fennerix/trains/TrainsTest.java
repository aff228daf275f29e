/*
 * Trains through the stand-in server: a railway laid out in the Create stand-in, then /trains as a
 * player, and the console-only commands (pilot, back, stop, train control, rerail, cargo fit, rail
 * link) with the files they journal.
 */
package xyz.fennerix.trains;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.track.TrackBlock;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockBehaviour;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TrainsTest {
    /**
     * Fixed ids let the layout, the console commands and train() name the same two trains; the
     * layout fills its two %s slots with them in this order, Ada first.
     */
    static final String ADA = "00000000-0000-0000-0000-0000000000a1", BO = "00000000-0000-0000-0000-0000000000b1";
    /** A line along +x: Hub and Mill face +x, Yard faces -x; Ada (four cars) stands at Hub, Bo is derailed. */
    static final String LAYOUT = """
            {"graphs": [{"nodes": [[0,64,0], [100,64,0], [200,64,0], [300,64,0]], "track": [[0,1], [1,2], [2,3]],
              "stations": [{"name": "Hub", "track": [0,1], "at": 50, "block": [50,64,2]},
                           {"name": "Mill", "track": [2,3], "at": 50, "block": [250,64,2]},
                           {"name": "Yard", "track": [1,0], "at": 80}]}],
             "trains": [{"id": "%s", "name": "Ada", "station": "Hub", "carriages": 4},
                        {"id": "%s", "name": "Bo", "track": [0,1], "at": 10, "derailed": true}]}""".formatted(ADA, BO);

    /**
     * One directory serves the whole class: the server boots in it, and the journal and link files
     * that the tests count or write sit under it.
     */
    @TempDir
    static Path game;
    static ServerPlayer op;

    @BeforeAll
    static void boot() {
        Host.boot(game, false);
        // The layout is loaded once into the level that the booted server returns, before any
        // player joins, and no test reloads it.
        Create.RAILWAYS.layout(Host.server().m_129783_(), JsonParser.parseString(LAYOUT).getAsJsonObject());
        // Op's 2 is enough for /trains; Guest joins with 0 in the first test and Admin with 4 in
        // the second.
        op = Host.join("Op", 2);
    }

    /**
     * Each call looks the train up again, so assertions read its state as it stands after the
     * commands just run.
     */
    static Train train(String id) { return Create.RAILWAYS.trains.get(UUID.fromString(id)); }

    /** The console's answer to a command. */
    static String console(String command) {
        int before = Host.consoleMessages().size();
        Host.console(command);
        List<String> all = Host.consoleMessages();
        return String.join("\n", all.subList(before, all.size()));
    }

    /**
     * Works like console, but on the messages the given player has received.
     */
    static String typed(ServerPlayer player, String line) {
        int before = Host.messages(player).size();
        Host.type(player, line);
        List<String> all = Host.messages(player);
        return String.join("\n", all.subList(before, all.size()));
    }

    /**
     * Files.list sees only the journal directory itself, not its subdirectories, and throws if the
     * directory does not exist yet; the try block closes the directory stream.
     */
    static long files(String glob) throws Exception {
        try (Stream<Path> all = Files.list(game.resolve("auren-railway-journal"))) {
            // The glob is matched against the file name alone, so "*.json" counts any name ending
            // in .json.
            return all.filter(p -> p.getFileSystem().getPathMatcher("glob:" + glob).matches(p.getFileName())).count();
        }
    }

    @Test
    @Order(1)
    void trainsListTimetableAndClear() {
        // Bo is derailed and lists no reachable stations, so its line ends right after "reaches:
        // ".
        assertEquals("Ada: 4 carriages, no timetable; its track reaches: Hub, Mill, Yard\n"
                + "Bo: 1 carriages, no timetable, DERAILED; its track reaches: ", typed(op, "/trains list"));
        assertEquals("Ada now runs Hub > Mill and round again, 30 s at each stop.", typed(op, "/trains timetable Ada 30 Hub, Mill"));
        // Two stops in the command give exactly two schedule entries.
        assertEquals(2, train(ADA).runtime.getSchedule().entries.size());
        // Only the opening is fixed; the refusal may go on with more text.
        assertTrue(typed(op, "/trains timetable Ada 30 Hub, Nowhere").startsWith("No station called \"Nowhere\" on this train's track."));
        assertEquals("A timetable needs at least two stops, separated by commas.", typed(op, "/trains timetable Ada 30 Hub"));
        assertEquals("That train is derailed.", typed(op, "/trains timetable Bo 30 Hub, Mill"));
        assertEquals("No train called \"Cy\". /trains list shows them.", typed(op, "/trains clear Cy"));
        assertEquals("Ada has no timetable now.", typed(op, "/trains clear Ada"));
        // A cleared timetable leaves no schedule object at all, not an empty one.
        assertEquals(null, train(ADA).runtime.getSchedule());
        ServerPlayer guest = Host.join("Guest", 0);
        typed(guest, "/trains list");
        // The check only proves that nothing Guest received starts with Ada.
        assertFalse(Host.messages(guest).stream().anyMatch(m -> m.startsWith("Ada")));
    }

    @Test
    @Order(2)
    void consoleCommandsAreRefusedToPlayers() {
        ServerPlayer admin = Host.join("Admin", 4);
        // Even a player with 4 is refused every console-only command, including the validate steps
        // that change nothing.
        for (String c : List.of("/auren-rail-stop " + ADA, "/auren-train-control " + ADA + " pause validate", "/auren-freight status",
                "/auren-freight-fit " + ADA + " validate", "/auren-rail-link l1 validate", "/auren-rerail " + BO + " 1 64 0 east validate"))
            typed(admin, c);
        assertTrue(Host.messages(admin).stream().noneMatch(m -> m.contains("Validated") || m.contains("Crown freight") || m.contains("Route cancelled")));
        // Ada's paused flag is still false after the typed pause validate.
        assertEquals(false, train(ADA).runtime.paused);
    }

    @Test
    @Order(3)
    void pilotBackAndStop() {
        // An unknown station name is refused before any route is sought, and Yard is refused from
        // Hub, though Ada reaches it later in this test with auren-rail-back.
        assertEquals("Pilot refused: Needs exactly one station called Nowhere", console("auren-rail-pilot " + ADA + " Nowhere"));
        assertEquals("Pilot refused: No route from here", console("auren-rail-pilot " + ADA + " Yard"));
        assertEquals("Pilot Ada to Mill; schedule held", console("auren-rail-pilot " + ADA + " Mill"));
        // Stop is refused while Ada moves under the pilot; the same command succeeds at the end of
        // this test, once she stands at Yard.
        assertEquals("Stop refused: needs a train standing still", console("auren-rail-stop " + ADA));
        // 205 and 235 ticks are the waits allowed for the two runs; slower trains or longer track
        // between the stations would need larger waits.
        Host.tick(205);
        assertEquals("Mill", train(ADA).getCurrentStation().name);
        assertEquals("Pilot Ada to Yard; schedule held", console("auren-rail-back " + ADA + " Yard"));
        // A negative speed marks the backward run, and the pause keeps the schedule held while the
        // pilot drives.
        assertTrue(train(ADA).speed < 0 && train(ADA).runtime.paused);
        Host.tick(235);
        assertEquals("Yard", train(ADA).getCurrentStation().name);
        assertEquals("Route cancelled for Ada; schedule held", console("auren-rail-stop " + ADA));
    }

    @Test
    @Order(4)
    void trainControlValidatesThenApplies() throws Exception {
        // Each control command is this prefix, then an operation, then validate or apply.
        String control = "auren-train-control " + ADA + " ";
        // An apply counts only after a validate of the same train and operation, and one apply
        // uses that validate up, as the second refused apply below shows.
        assertEquals("Native console control refused: Validate this exact current train/operation first", console(control + "pause apply"));
        assertTrue(console(control + "pause validate").startsWith("Native console pause validated for " + ADA));
        assertTrue(console(control + "pause apply").startsWith("Native console pause completed for " + ADA));
        assertTrue(train(ADA).runtime.paused);
        assertEquals("Native console control refused: Validate this exact current train/operation first", console(control + "pause apply"));
        // Resume is refused for lack of a schedule, since the first test cleared Ada's timetable
        // and nothing since has set one.
        assertEquals("Native console control refused: No native schedule", console(control + "resume validate"));
        // Freight service is refused at validate because this run configures no depots.
        assertEquals("Native console control refused: Freight requires configured depots and real cargo storage",
                console(control + "service freight validate"));
        assertEquals("Native console control refused: Needs exactly one station called Nowhere", console(control + "dispatch Nowhere forward validate"));
        // An unknown UUID is refused at validate, before any apply.
        assertEquals("Native console control refused: Train UUID not found", console("auren-train-control " + UUID.randomUUID() + " pause validate"));
        // Two JSON journal files exist by now; the count covers everything that tests 1 to 4 wrote
        // there, not only this test's operations.
        assertEquals(2, files("*.json"));
    }

    @Test
    @Order(5)
    void rerailValidatesThenAppliesWithCheckpoint() throws Exception {
        // Target x 150 lies midway between the nodes at x 100 and x 200.
        String rerail = "auren-rerail " + BO + " 150 64 0 east ";
        // As with train control, an apply without a matching validate of the same train, target
        // and heading is refused.
        assertEquals("Recovery refused: Validate this exact unchanged train/target/heading first", console(rerail + "apply"));
        assertTrue(console(rerail + "validate").startsWith("Validated native rerail for " + BO + "; no train changed."));
        assertTrue(console(rerail + "apply").startsWith("Recovered and HELD " + BO));
        assertFalse(train(BO).derailed);
        // The rounded first coordinate of the leading carriage's leading point is 150, the x that
        // was asked for.
        assertEquals(150, Math.round(train(BO).carriages.get(0).getLeadingPoint().getPosition(train(BO).graph).f_82479_));
        // The apply left one recovery checkpoint in the journal.
        assertEquals(1, files("recovery-*.nbt"));
        // Bo is no longer derailed, so a second validate of the same rerail is refused.
        assertEquals("Recovery refused: Requires a derailed train without player passengers", console(rerail + "validate"));
    }

    @Test
    @Order(6)
    void cargoFitValidatesThenApplies() throws Exception {
        String fit = "auren-freight-fit " + ADA + " ";
        // The validate binds the train and platform and lasts a minute, so apply comes straight
        // after it.
        assertEquals("Cargo retrofit refused: Validate this train at this platform first (within a minute)", console(fit + "apply"));
        // 24 barrels are 6 for each of Ada's 4 carriages, and 648 slots are 24 × 27.
        assertEquals("Validated 24 empty cargo barrels for " + ADA + "; no train changed", console(fit + "validate"));
        assertTrue(console(fit + "apply").startsWith("Cargo retrofit complete for " + ADA + ": 24 empty real barrels, 648 native inventory slots"));
        // The slot count read straight from the train agrees with the apply message.
        assertEquals(648, CrownFreight.slots(train(ADA)));
        assertEquals(1, files("cargo-fit-*.nbt"));
        // The barrels now present count as existing storage, so a further retrofit is refused.
        assertEquals("Cargo retrofit refused: Existing cargo storage must be preserved; this retrofit only handles empty flatbeds",
                console(fit + "validate"));
    }

    @Test
    @Order(7)
    void railLinkValidatesAppliesAndUndoes() throws Exception {
        var level = Host.server().m_129783_();
        // Both ends get the default state of a newly built track block, placed before the link
        // file names them.
        TrackBlock track = new TrackBlock(BlockBehaviour.Properties.m_284310_());
        BlockPos a = new BlockPos(100, 64, 40), b = new BlockPos(140, 64, 80);
        level.m_7731_(a, track.m_49966_(), 3);
        level.m_7731_(b, track.m_49966_(), 3);
        // The command finds a link file in this directory by name, l1 for l1.json and l2 for
        // l2.json.
        Path links = Files.createDirectories(game.resolve("auren-railway-links"));
        Files.writeString(links.resolve("l1.json"), """
                {"clearance": 50, "primary": true, "links": [{"material": "create:andesite",
                  "a": {"pos": [100,64,40], "start": [100,64.5,40], "axis": [1,0,0]},
                  "b": {"pos": [140,64,80], "start": [140,64.5,80], "axis": [0,0,-1]}}]}""");
        // Undo before any apply is refused because there is no curve to remove.
        assertEquals("Rail link refused: Curve absent", console("auren-rail-link l1 undo"));
        assertEquals("validate l1: ok 100, 64, 40", console("auren-rail-link l1 validate"));
        assertEquals("apply l1: linked 100, 64, 40", console("auren-rail-link l1 apply"));
        // The apply adds a second track network, the curve's, beside the layout's.
        assertEquals(2, Create.RAILWAYS.trackNetworks.size());
        assertEquals("Rail link refused: Curve already present", console("auren-rail-link l1 apply"));
        assertEquals("undo l1: removed 100, 64, 40", console("auren-rail-link l1 undo"));
        // skip(1) takes the network after the first in trackNetworks' iteration order, which is
        // the curve's.
        var curve = Create.RAILWAYS.trackNetworks.values().stream().skip(1).findFirst().orElseThrow();
        // After undo the curve's network may remain, but no node in it has any connection left.
        assertTrue(curve.getNodes().stream().allMatch(n -> curve.getConnectionsFrom(curve.locateNode(n)).isEmpty()));
        // l2 is l1 with the clearance cut from 50 to 10, which validate refuses as too small.
        Files.writeString(links.resolve("l2.json"), Files.readString(links.resolve("l1.json")).replace("\"clearance\": 50", "\"clearance\": 10"));
        assertEquals("Rail link refused: Clearance too small", console("auren-rail-link l2 validate"));
    }
}

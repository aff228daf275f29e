/*
 * Auren's core through the stand-in server and the web-app stand-in: linking, the roster, switching
 * characters with its cooldown, pages and the census over the mod's channel, the admin sweep, the
 * site unreachable; then the rules they rest on (the request signature, atomic files); last, the start
 * itself run in its own process, stopping once the gate turns its player out.
 */
package xyz.fennerix.auren.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.google.gson.JsonObject;

import host.Host;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import virtuoel.pehkui.api.ScaleTypes;
import webapp.AurenApi;
import webapp.WebApp;
import xyz.fennerix.auren.net.Signer;
import xyz.fennerix.auren.network.AurenNetwork;
import xyz.fennerix.auren.census.Look;
import xyz.fennerix.auren.network.C2SCensusOpenPacket;
import xyz.fennerix.auren.network.C2SLookPacket;
import xyz.fennerix.auren.network.C2SPagePacket;
import xyz.fennerix.auren.network.S2CCensusOptionsPacket;
import xyz.fennerix.auren.network.S2CKinPacket;
import xyz.fennerix.auren.network.S2CPagePacket;
import xyz.fennerix.auren.util.AtomicFiles;
import xyz.fennerix.small.Boot;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AurenCoreTest {
    /**
     * Being static, one directory holds the game for the whole class. Tests read the host's world
     * files from under it, such as world/auren/rosters.json and the backups folder.
     */
    @TempDir
    static Path game;
    static WebApp site;
    /**
     * This is the live object the site serves, not a copy taken from it. Editing it, as the
     * returning-player test does, changes what the next roster fetch returns.
     */
    static JsonObject account;
    /**
     * This field is reassigned when Steve leaves and joins again, so every later test uses the new
     * entity.
     */
    static ServerPlayer player;

    @BeforeAll
    static void boot() throws Exception {
        // The site starts first because its base URL has to be written into the config before
        // Host.boot reads it.
        site = WebApp.start();
        // What the site's users made, given in a file as the stand-in's main takes it: an account, two characters of
        // House Oak and a link code.
        String oak = "{\"id\": \"h1\", \"name\": \"Oak\", \"colour\": \"#8A2B2B\", \"origin_town\": \"Wicham\"}";
        // The same house text fills both %s slots, so Wulf and Eadgyth are both of Oak. The code
        // maps to acc1 and is stored as ABCDEF, while the link test types it in lower case.
        Files.writeString(game.resolve("seed.json"), """
                {"auren": {"codes": {"ABCDEF": "acc1"}, "accounts": {"acc1": {"account_id": "acc1", "display_name": "Aelfric",
                  "characters": [{"id": "wulf", "name": "Wulf", "race": "dvergr", "status": "living", "house": %s},
                                 {"id": "eadgyth", "name": "Eadgyth", "race": "human", "status": "living", "house": %s}]}}}}
                """.formatted(oak, oak));
        site.seed(game.resolve("seed.json"));
        // The account is fetched after seeding, so it is the object the site itself holds.
        account = AurenApi.root(site).getAsJsonObject("accounts").getAsJsonObject("acc1");
        Files.createDirectories(game.resolve("config"));
        // A 600-second cooldown makes the second switch in the order-20 test refused, until the
        // admin reset at order 100 lifts it.
        Files.writeString(game.resolve("config/auren-common.toml"), "apiBaseUrl = \"" + site.base() + "\"\n"
                + "apiToken = \"" + AurenApi.TOKEN + "\"\nswitchCooldownSeconds = 600\n");
        // One minute is 1200 ticks at 20 ticks a second, which the background-sync test ticks
        // past.
        Files.writeString(game.resolve("config/auren-sync.toml"), "[sync]\nintervalMinutes = 1\n");
        // A cap of 2 stacks per chunk is what the chunk-cap test checks when it drops four stacks
        // and expects two to remain.
        Files.writeString(game.resolve("config/auren-caps.toml"), "[caps]\nitemsPerChunk = 2\n");
        // The second argument is false here, while the menus test boots with true.
        Host.boot(game, false);
        // Steve joins with 0, while the players who run admin commands join with 2.
        player = Host.join("Steve", 0);
    }

    @AfterAll
    static void stop() {
        Host.stop();
        site.stop();
    }

    /** Ticks until a message the player was sent matches, or fails after five seconds. */
    static String await(Predicate<String> wanted) throws InterruptedException {
        // This returns the message that matched, so a caller could read it.
        return Boot.await(player, wanted);
    }

    @Test
    @Order(10)
    void aBadCodeIsRefusedAndAGoodOneLinksAndSyncs() throws Exception {
        // "12" is not on the site's code list, so the link is refused before the good code is
        // tried.
        Host.type(player, "/auren link 12");
        await(m -> m.contains("That code is not valid"));
        // The seed holds ABCDEF, so this passes only if the code is matched without regard to
        // case.
        Host.type(player, "/auren link abcdef");
        await(m -> m.endsWith("Linked to Aelfric."));
        await(m -> m.contains("Found 2 characters on your roster."));
        // The roster is cached on disk, and the unreachable-site test later falls back on this
        // cache.
        assertTrue(Files.readString(game.resolve("world/auren/rosters.json")).contains("Eadgyth"));
    }

    @Test
    @Order(20)
    void switchingTakesACharacterAndTheCooldownRefusesTheNext() throws Exception {
        // whoami is typed straight after the switch, and the await ticks the server until a reply
        // names Wulf.
        Host.type(player, "/auren switch Wulf");
        Host.type(player, "/auren whoami");
        await(m -> m.contains("Wulf"));
        // The name shown is the character's, with their house.
        assertTrue(player.m_5446_().getString().startsWith("Wulf"), player.m_5446_().getString());
        // A dvergr is drawn at 0.8 through Pehkui, found by reflection.
        Host.tick(40);
        // The scale is checked 40 ticks after the switch, with a tolerance of 0.01 either side of
        // 0.8.
        assertEquals(0.8f, ScaleTypes.MODEL_HEIGHT.getScaleData(player).getTargetScale(), 0.01f);
        // The switch must have written at least one backup file.
        assertTrue(Files.list(game.resolve("world/auren/backups")).findAny().isPresent());
        // Counting the messages first means only the replies to the second switch are searched.
        int before = Host.messages(player).size();
        Host.type(player, "/auren switch Eadgyth");
        List<String> after = Host.messages(player).subList(before, Host.messages(player).size());
        // The 600-second cooldown from the config has not run out, so the refusal says when to try
        // again.
        assertTrue(after.stream().anyMatch(m -> m.contains("again in")), after.toString());
    }

    @Test
    @Order(30)
    void aPageComesFromTheSiteOverTheChannel() throws Exception {
        Host.type(player, "/auren sheet");
        // The page arrives only after the site answers, so this polls for up to 250 rounds of one
        // tick and a 20 ms sleep, about five seconds. If nothing arrives, get(0) throws and the
        // test fails.
        for (int i = 0; i < 250 && pages().isEmpty(); i++) { Host.tick(1); Thread.sleep(20); }
        S2CPagePacket page = pages().get(0);
        assertEquals("sheet", page.kind);
        assertTrue(page.json.contains("\"name\":\"Wulf\""), page.json);
    }

    static List<S2CPagePacket> pages() {
        // sent is the channel's whole log since boot, so get(0) is the earliest sheet page sent.
        return AurenNetwork.CHANNEL.sent.stream().map(SimpleChannel.Sent::message)
                .filter(m -> m instanceof S2CPagePacket p && p.kind.equals("sheet")).map(m -> (S2CPagePacket) m).toList();
    }

    @Test
    @Order(40)
    void aLookIsEnteredAndTheSpeakersVoiceSounds() throws Exception {
        // The packet is handed to the channel as if it came from Steve's client.
        AurenNetwork.CHANNEL.receive(player, new C2SLookPacket(new Look(0, 0, 1, 2, 4)));
        await(m -> m.contains("Your likeness is entered in the book."));
        // The look goes to the site, and the roster is fetched again after it.
        await(m -> m.contains("Roster synced: 2 characters."));
        // Exactly one look request may have reached the site since boot.
        assertEquals(1, site.requestsTo("/api/mc/look").size());
        Host.type(player, "hello");
        // Two ticks let the chat be handled before the level's sound log is searched for the
        // flute.
        Host.tick(2);
        assertTrue(player.m_9236_().sounds.stream().anyMatch(e -> e.m_11660_().toString().equals("minecraft:block.note_block.flute")));
    }

    @Test
    @Order(47)
    void aLetterWrittenOnThePageReachesItsReader() throws Exception {
        // Eadgyth is on Steve's own account, so the letter goes to a reader the site knows.
        AurenNetwork.CHANNEL.receive(player, new C2SPagePacket("send", "{\"to\":\"Eadgyth\",\"subject\":\"Hail\",\"body\":\"Come home.\"}"));
        // This uses the same wait as the sheet test, but filters for pages of kind letters.
        for (int i = 0; i < 250 && pages("letters").isEmpty(); i++) {
            Host.tick(1);
            Thread.sleep(20);
        }
        // The sent letter names its reader as the writer typed it.
        String sent = pages("letters").get(0).json;
        assertTrue(sent.contains("\"to\":\"Eadgyth\"") && sent.contains("\"subject\":\"Hail\""), sent);
    }

    static List<S2CPagePacket> pages(String kind) {
        return AurenNetwork.CHANNEL.sent.stream().map(SimpleChannel.Sent::message)
                .filter(m -> m instanceof S2CPagePacket p && p.kind.equals(kind)).map(m -> (S2CPagePacket) m).toList();
    }

    @Test
    @Order(50)
    void theCensusButtonOpensTheCensusAndItsLimitHolds() throws Exception {
        // All seven requests go out before any tick runs, so they all fall within the same limit
        // window.
        for (int i = 0; i < 7; i++) AurenNetwork.CHANNEL.receive(player, new C2SCensusOpenPacket());
        for (int i = 0; i < 250 && census().size() < 7; i++) { Host.tick(1); Thread.sleep(20); }
        List<S2CCensusOptionsPacket> got = census();
        // The refused reply is first in the log, so it is sent before any OK reply. With exactly
        // six OK, seven requests allow six through.
        assertEquals(S2CCensusOptionsPacket.Status.RATE_LIMITED, got.get(0).status);
        assertTrue(got.stream().filter(p -> p.status == S2CCensusOptionsPacket.Status.OK).count() == 6);
    }

    /**
     * This counts every census packet since boot, which works only because no earlier test sends
     * any.
     */
    static List<S2CCensusOptionsPacket> census() {
        return AurenNetwork.CHANNEL.sent.stream().map(SimpleChannel.Sent::message)
                .filter(m -> m instanceof S2CCensusOptionsPacket).map(m -> (S2CCensusOptionsPacket) m).toList();
    }

    @Test
    @Order(45)
    void theBookOfKinComesFromTheSite() throws Exception {
        Host.type(player, "/auren kin");
        S2CKinPacket kin = null;
        for (int i = 0; i < 250 && kin == null; i++) {
            // The whole log is scanned each round and the last kin packet found is kept, so the
            // loop ends once one appears.
            for (SimpleChannel.Sent sent : AurenNetwork.CHANNEL.sent) if (sent.message() instanceof S2CKinPacket k) kin = k;
            Host.tick(1);
            Thread.sleep(20);
        }
        // The failure message shows the packet's state, or null if none came.
        assertTrue(kin != null && kin.state.contains("\"name\":\"Wulf\""), String.valueOf(kin == null ? null : kin.state));
    }

    @Test
    @Order(60)
    void theAdminSweepClearsTheGround() {
        for (int i = 0; i < 3; i++) {
            // Three stacks are dropped at x 0, 1 and 2, and the sweep must report exactly 3.
            player.m_284548_().m_7967_(new ItemEntity(player.m_284548_(), i, 65, 0, new ItemStack(Items.f_42454_)));
        }
        // Op joins with 2, the value Steve lacks, and runs the admin command.
        ServerPlayer op = Host.join("Op", 2);
        Host.type(op, "/auren admin sweep");
        assertTrue(Host.messages(op).stream().anyMatch(m -> m.endsWith("Swept 3 stack(s) off the ground.")), Host.messages(op).toString());
    }

    @Test
    @Order(65)
    void aChunkKeepsNoMoreStacksThanItsCapTheOldestGo() {
        var level = player.m_284548_();
        ItemEntity[] items = new ItemEntity[4];
        for (int i = 0; i < 4; i++) {
            // The stacks land at x 40.5 to 43.5 and z 40.5, all inside the one chunk spanning 32
            // to 47. Ticking once between spawns gives each stack a distinct age.
            items[i] = new ItemEntity(level, 40.5 + i, 65, 40.5, new ItemStack(Items.f_42454_));
            level.m_7967_(items[i]);
            Host.tick(1);
        }
        // After 100 ticks the cap of 2 from the config has had time to act.
        Host.tick(100);
        // The box spans x and z 32 to 48, so it counts this chunk's stacks but not the swept ones
        // near 0.
        assertEquals(2, level.m_45976_(ItemEntity.class, new net.minecraft.world.phys.AABB(32, 0, 32, 48, 128, 48)).size());
        // The newest stack, items[3], must survive while the oldest, items[0], is gone.
        assertTrue(items[3].m_6084_() && !items[0].m_6084_());
    }

    @Test
    @Order(70)
    void linkedPlayersAreSyncedQuietlyInTheBackground() throws Exception {
        int asked = site.requestsTo("/api/mc/characters").size();
        int told = Host.messages(player).size();
        // The 1200 ticks are the one-minute interval and the 40 are a margin. After that the loop
        // polls up to 100 more rounds for the request.
        Host.tick(1200 + 40);
        for (int i = 0; i < 100 && site.requestsTo("/api/mc/characters").size() == asked; i++) {
            Host.tick(1);
            Thread.sleep(20);
        }
        assertTrue(site.requestsTo("/api/mc/characters").size() > asked);
        // The chat count must not change, so the background sync sends Steve nothing.
        assertEquals(told, Host.messages(player).size(), Host.messages(player).toString());
    }

    @Test
    @Order(75)
    void aReturningPlayerCarriesTheirCharacterAndTheSitesChangesReachIt() throws Exception {
        // The expected count is whatever Steve already holds plus the three about to be given.
        int bread = player.m_150109_().m_18947_(Items.f_42406_) + 3;
        player.m_150109_().m_36054_(new ItemStack(Items.f_42406_, 3));
        Host.leave(player);
        // While Steve is away the site renames Wulf and enters a third character born at Cyne's town.
        account.getAsJsonArray("characters").get(0).getAsJsonObject().addProperty("name", "Wulfstan");
        // Cyne's origin at x 1000, z 1000 is the landing the no-safe-landing test later floods.
        AurenApi.character(site, account, "cyne", "Cyne", "Oak").add("origin",
                com.google.gson.JsonParser.parseString("{\"town\":\"Sealh\",\"x\":1000,\"z\":1000}"));
        player = Host.join("Steve", 0);
        // Their save says they carry Wulf's belongings: the store agrees, and the join sync renames him.
        await(m -> m.contains("3 characters on your roster."));
        assertTrue(player.m_5446_().getString().startsWith("Wulfstan"), player.m_5446_().getString());
        // The bread given before leaving is still carried after the rejoin.
        assertEquals(bread, player.m_150109_().m_18947_(Items.f_42406_));
    }

    @Test
    @Order(80)
    void anUnreachableSiteKeepsTheCachedRoster() throws Exception {
        // The site stays down from here on, so the tests at 90 to 110 run on cached data.
        site.stop();
        Host.type(player, "/auren sync");
        // The host in the message is the one in the site's base URL.
        await(m -> m.contains("Could not reach 127.0.0.1. Your roster from"));
        // A second sync within thirty seconds is refused.
        Host.type(player, "/auren sync");
        await(m -> m.contains("You can sync again in"));
    }

    @Test
    @Order(90)
    void aClerkTaggedNpcGreetsByNameAndTheCommandNeedsOne() {
        var clerk = EntityType.f_20501_.m_20615_(player.m_284548_());
        // The villager stands two blocks along x from the player.
        clerk.m_6034_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_());
        player.m_284548_().m_7967_(clerk);
        var click = new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, clerk);
        MinecraftForge.EVENT_BUS.post(click);
        // Before it is tagged, the click is left alone.
        assertFalse(click.isCanceled());
        clerk.m_20049_("auren_clerk");
        // Twenty ticks pass before the same event object is posted again.
        Host.tick(20);
        MinecraftForge.EVENT_BUS.post(click);
        assertTrue(click.isCanceled());
        // Steve was renamed Wulfstan, and "as Wulf" still matches by prefix.
        assertTrue(Host.messages(player).stream().anyMatch(m -> m.startsWith("The Clerk · You stand on the roll as Wulf")),
                Host.messages(player).toString());
        clerk.m_146870_();
        int before = Host.messages(player).size();
        // With the clerk removed, the command must produce no greeting.
        Host.type(player, "/auren clerk");
        assertFalse(Host.messages(player).subList(before, Host.messages(player).size()).stream().anyMatch(m -> m.startsWith("The Clerk")));
    }

    @Test
    @Order(100)
    void anAdminResetsTheCooldownAndTheSwitchGoesThroughFromTheCache() {
        ServerPlayer op = Host.join("Admin", 2);
        // The reset undoes the 600-second cooldown set by the order-20 switch.
        Host.type(op, "/auren admin cooldown reset Steve");
        assertTrue(Host.messages(op).stream().anyMatch(m -> m.endsWith("Steve can switch characters now.")), Host.messages(op).toString());
        // The site has been down since the order-80 test, so this switch can only work from the
        // cached roster.
        Host.type(player, "/auren switch Eadgyth");
        assertTrue(Host.messages(player).stream().anyMatch(m -> m.endsWith("You are now Eadgyth, Oak.")), Host.messages(player).toString());
        Host.type(op, "/auren admin inspect Steve");
        Host.type(op, "/auren admin reload");
        assertTrue(Host.messages(op).stream().anyMatch(m -> m.contains("Active character: Eadgyth")), Host.messages(op).toString());
        // The reload reports the apiBaseUrl still in the config file, which is the old site's
        // address.
        assertTrue(Host.messages(op).stream().anyMatch(m -> m.contains("config reloaded: apiBaseUrl " + site.base())), Host.messages(op).toString());
    }

    @Test
    @Order(110)
    void aSwitchWithNoSafeLandingIsRolledBackOntoTheSavedSnapshot() throws Exception {
        // Cyne's town lies in the sea: no dry ground within 64 blocks of it.
        var level = player.m_284548_();
        // Every fourth column from 936 to 1064 on both axes, 33 by 33 columns, covers Cyne's
        // origin at 1000 plus or minus 64. The block under each column's top is replaced.
        for (int x = 936; x <= 1064; x += 4) {
            for (int z = 936; z <= 1064; z += 4) {
                var top = level.m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        new net.minecraft.core.BlockPos(x, 0, z));
                level.m_46597_(top.m_7495_(), net.minecraft.world.level.block.Blocks.f_49990_.m_49966_());
            }
        }
        // The cooldown is reset again because the switch to Eadgyth started a new one.
        Host.console("auren admin cooldown reset Steve");
        // Two of this item are given while Eadgyth is active, to be checked after the rollback.
        player.m_150109_().m_36054_(new ItemStack(Items.f_42415_, 2));
        int backups = backups().size();
        Host.type(player, "/auren switch Cyne");
        assertTrue(Host.messages(player).stream().anyMatch(m -> m.contains("Something went wrong switching characters")),
                Host.messages(player).toString());
        // What Eadgyth carried is back on the player, and saved in the store and a new backup file.
        assertEquals(2, player.m_150109_().m_18947_(Items.f_42415_));
        // The rollback adds exactly one backup file.
        assertEquals(backups + 1, backups().size());
        int before = Host.messages(player).size();
        Host.type(player, "/auren whoami");
        assertTrue(Host.messages(player).subList(before, Host.messages(player).size()).stream().anyMatch(m -> m.contains("Eadgyth")));
        assertTrue(player.m_5446_().getString().startsWith("Eadgyth"), player.m_5446_().getString());
    }

    static List<Path> backups() throws Exception {
        // The walk also counts files in subfolders. The try block closes the stream, because
        // Files.walk keeps directory handles open.
        try (var files = Files.walk(game.resolve("world/auren/backups"))) {
            return files.filter(Files::isRegularFile).toList();
        }
    }

    @Test
    void theSignatureIsWhatTheSiteChecks() {
        // The signed path carries the query string x=1.
        Signer.Signed s = Signer.sign("k", "POST", "/api/mc/kin?x=1", "{}");
        // The site's request holds the path and the query apart, so the check must rejoin them to
        // match.
        WebApp.Request r = new WebApp.Request("POST", "/api/mc/kin", "x=1",
                java.util.Map.of("x-auren-ts", s.ts(), "x-auren-nonce", s.nonce(), "x-auren-sig", s.sig()), "{}");
        assertTrue(WebApp.signedBy(r, "k"));
        assertFalse(WebApp.signedBy(r, "other"));
        // The headers are the same but the query is x=2, so the query is covered by the signature.
        assertFalse(WebApp.signedBy(new WebApp.Request("POST", "/api/mc/kin", "x=2", r.headers(), "{}"), "k"));
        // Two separate signings never share a nonce.
        assertFalse(s.nonce().equals(Signer.sign("k", "POST", "/", "").nonce()));
    }

    @Test
    void atomicFilesMakeParentsAndReplaceWhole() throws Exception {
        // Neither deep nor er exists yet.
        Path target = game.resolve("deep/er/file.txt");
        AtomicFiles.writeString(target, "one");
        // The body may close its stream, as NbtIo does; the file is still forced and moved whole.
        AtomicFiles.write(target, out -> {
            out.write("two".getBytes());
            out.close();
        });
        assertEquals("two", Files.readString(target));
        // Only the target remains in its folder, with no temporary file left beside it.
        assertEquals(List.of(target), Files.list(target.getParent()).toList());
    }

    /** The start itself, in its own process: once the gate turns its player out, a typed line is not run. */
    @Test
    void aPlayerTheGateTurnsOutTypesNoMoreAndTheStartStops(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/auren-gate.toml"), "[gate]\nenabled = true\n");
        // This runs host.Start with the same JVM and class path, for a player named Eve. The game
        // folder is passed as a system property, and stderr is merged into the read stream.
        Process start = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "-Dauren.gamedir=" + dir, "host.Start", "Eve")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(start.getInputStream()));
        try {
            // The loop starts from an empty line and reads until the gate's message appears.
            for (String line = ""; !line.startsWith("The register cannot be reached"); line = out.readLine()) { }
            try {
                // The write may fail if the child has already closed its input, so the IOException
                // is ignored.
                start.getOutputStream().write("/nosuch\n".getBytes());
                start.getOutputStream().flush();
            } catch (IOException gone) { }
            // The child must exit on its own within 30 seconds.
            assertTrue(start.waitFor(30, TimeUnit.SECONDS), "the start stops");
            String rest = out.lines().collect(Collectors.joining("\n"));
            // "<--[HERE]" is how Brigadier marks a parse error. Its absence shows /nosuch was
            // never parsed.
            assertTrue(rest.contains("[Disconnected] The register cannot be reached") && !rest.contains("<--[HERE]"), rest);
        } finally {
            // This runs in finally, so the child process is ended even when an assertion fails.
            start.destroy();
        }
    }
}

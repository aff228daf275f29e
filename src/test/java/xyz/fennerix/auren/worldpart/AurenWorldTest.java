/*
 * Auren's world part through the stand-in server and the web-app stand-in: the start's validation of the wild
 * and omen data, the gate's hold (a code, then the link; a ban; a mute and a ban from the recheck), the
 * library, the line map, the standing stones, war presence, races and bouts, a live battle with its levies,
 * the show wire, temporary blocks, quest marks, Curios inventories in snapshots, line sync, a wild working, a
 * holy well, vanish, the folk calendar, the watching Crown and a crown god's true form, the hazel rod,
 * clouties and line flowers, the rumouring Crown and the hoarding one (what it ate kept for its owner's
 * return), relics and arenas, the librarian's menu and catalogue, a chunk ceded after a battle; then the
 * rules they rest on (battle sides, switch prerequisites, roll seeding, tide maths with a surge, knot drift).
 */
package xyz.fennerix.auren.worldpart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import webapp.AurenApi;
import webapp.WebApp;
import xyz.fennerix.auren.aedre.Lines;
import xyz.fennerix.auren.compat.ExtraInventories;
import xyz.fennerix.auren.compat.curios.WedeCurios;
import xyz.fennerix.auren.gate.Gate;
import xyz.fennerix.auren.library.Library;
import xyz.fennerix.auren.otherworld.CrownBodies;
import xyz.fennerix.auren.otherworld.CrownBoss;
import xyz.fennerix.auren.otherworld.Knots;
import xyz.fennerix.auren.otherworld.LineMap;
import xyz.fennerix.auren.otherworld.LineSync;
import xyz.fennerix.auren.otherworld.Omens;
import xyz.fennerix.auren.otherworld.Ow;
import xyz.fennerix.auren.otherworld.OwContent;
import xyz.fennerix.auren.otherworld.OwData;
import xyz.fennerix.auren.otherworld.OwSounds;
import xyz.fennerix.auren.otherworld.Rolls;
import xyz.fennerix.auren.otherworld.Vanish;
import xyz.fennerix.auren.otherworld.Wells;
import xyz.fennerix.auren.otherworld.Wild;
import xyz.fennerix.auren.otherworld.Wyrd;
import xyz.fennerix.auren.quest.QuestMarks;
import xyz.fennerix.auren.show.Show;
import xyz.fennerix.auren.show.ShowArenas;
import xyz.fennerix.auren.show.ShowRelics;
import xyz.fennerix.auren.show.ShowTemp;
import xyz.fennerix.auren.war.Soldier;
import xyz.fennerix.auren.wede.WedeRegistry;
import xyz.fennerix.auren.world.FolkCalendar;
import xyz.fennerix.small.Boot;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AurenWorldTest {
    /**
     * One temporary game directory serves the whole class. Boot writes the configs into it,
     * LineMap.export writes map/lines.json under it, and the audit and roll logs are read back
     * from its logs folder.
     */
    @TempDir
    static Path game;
    static WebApp site;
    static MinecraftServer server;
    static ServerLevel level;
    /**
     * Reassigned in order 19 when the player rejoins, so tests that run afterwards use the new
     * player object, not the disconnected one.
     */
    static ServerPlayer ann;

    @BeforeAll
    static void boot() throws Exception {
        // The configs are what later tests count on. The gate holds players and rechecks bans
        // every 10 seconds, which orders 14 and 25 wait on. Backslashes in the map path become
        // forward slashes so the TOML basic string holds no escape sequences on Windows.
        // wildChanceBotch = 100 makes the botched working in order 10 fire, and surgesPerDay = 400
        // makes every surge roll in order 23 open a window.
        server = Boot.boot(game,
                "auren-gate.toml", "[gate]\nenabled = true\nwaitSeconds = 30\n[bans]\nenabled = true\nrecheckSeconds = 10\n",
                "auren-otherworld.toml", "[lines]\nmapFile = \"" + game.resolve("map/lines.json").toString().replace('\\', '/') + "\"\n"
                + "[wyrd]\nwildChanceBotch = 100\nsurgesPerDay = 400\n",
                "auren-war.toml", "presenceReports = true\nliveBattles = true\n",
                "auren-contests.toml", "contests = true\n");
        site = Boot.site;
        level = server.m_129783_();
        // The player joins before any account is linked, so order 2 finds her held from the start.
        ann = Host.join("Ann", 0);
    }

    @AfterAll
    static void stop() {
        Boot.stop();
    }

    /**
     * Clears every test switch after each test, so each test starts with all of them off and must
     * add the ones it needs. Lines set with Lines.setForTest are not cleared here; later tests
     * replace them instead.
     */
    @AfterEach
    void switchesOff() { Ow.TEST_SWITCHES.clear(); }

    /** Ticks (and lets the site answer) until the test holds, or fails after fifteen seconds. */
    static void await(BooleanSupplier done, String what) throws InterruptedException {
        // 750 rounds of a tick plus a 20 ms sleep give at least fifteen seconds. The condition is
        // checked before the tick, so a condition that already holds returns without advancing the
        // server.
        for (int i = 0; i < 750; i++) {
            if (done.getAsBoolean()) return;
            Host.tick(1);
            // The sleep gives the site's side wall-clock time to answer between ticks.
            Thread.sleep(20);
        }
        // A plain AssertionError makes JUnit report a failure that carries the waited-for label.
        throw new AssertionError("never: " + what);
    }

    static boolean said(ServerPlayer p, Predicate<String> wanted) {
        // Scans every message the player has received since joining, not just new ones. A test
        // that needs a fresh reply first records the message count and compares against it, as at
        // 295, 661 and 700.
        return Host.messages(p).stream().anyMatch(wanted);
    }

    @Test
    @Order(1)
    void startLoadsTheWildOmensAndLibrary() {
        // OwEvents.started validated these on the start: at least forty workings over every magic.
        assertTrue(Wild.all().size() >= 40);
        assertFalse(Omens.all().isEmpty());
        // assertEquals on a List compares order too, so the library must list its ids in exactly
        // this sequence.
        assertEquals(List.of("wyrd", "crown", "isles"), Library.ids());
    }

    @Test
    @Order(2)
    void gateHoldsAnUnlinkedAccountUntilItIsLinked() throws Exception {
        assertTrue(Gate.isHeld(ann.m_20148_()));
        // The code message arrives through the site, so the test waits for it rather than checking
        // once.
        await(() -> said(ann, m -> m.contains("You have 5 minutes to link")), "the code");
        assertTrue(Gate.isHeld(ann.m_20148_()));
        // The count is taken first so the check below shows that neither the command nor the chat
        // line produced any message at all.
        int heard = Host.messages(ann).size();
        Host.type(ann, "/auren library read wyrd");
        Host.type(ann, "hello?");
        assertEquals(heard, Host.messages(ann).size(), "a held player's commands and chat go nowhere");
        // Setting mc_uuid on the site's account record for acc1 is the link. The gate's next poll
        // sees it and releases the player.
        AurenApi.account(site, "acc1", "Ann").addProperty("mc_uuid", ann.m_20148_().toString());
        await(() -> !Gate.isHeld(ann.m_20148_()), "the release after linking");
        assertTrue(said(ann, m -> m.equals("Account linked. Welcome to Auren!")));
    }

    @Test
    @Order(3)
    void gateTurnsABannedAccountAway() throws Exception {
        JsonObject ban = new JsonObject();
        ban.addProperty("state", "banned");
        ban.addProperty("reason", "Griefing the abbey.");
        // Creates the gate's standing map in site state if it is absent. Orders 14 and 25 later
        // fetch it with a plain get and cast, so they depend on this test having run first.
        @SuppressWarnings("unchecked")
        Map<String, JsonObject> standing = (Map<String, JsonObject>) site.state.computeIfAbsent("auren.gate",
                k -> new java.util.concurrent.ConcurrentHashMap<String, JsonObject>());
        // The key is the name-based UUID an offline-mode server gives a player named Bob, so the
        // ban already matches him before he joins.
        standing.put(java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes()).toString(), ban);
        ServerPlayer bob = Host.join("Bob", 0);
        await(() -> bob.f_8906_.disconnectReason() != null, "Bob turned away");
        String why = bob.f_8906_.disconnectReason().getString();
        assertTrue(why.startsWith("You are barred from Auren.") && why.contains("Griefing the abbey."), why);
        // A player who is turned away is never put in the held set.
        assertFalse(Gate.isHeld(bob.m_20148_()));
    }

    @Test
    @Order(4)
    void libraryReadsAndCopiesOncePerDay() {
        Host.type(ann, "/auren library read wyrd");
        // Reading needs no librarian nearby. Copying, below, does.
        assertTrue(said(ann, m -> m.equals("I. Of the Wyrd and its Lines: read it whole")));
        // A zombie tagged with Library.ROLE and a shelf tag for crown, standing two blocks away,
        // serves as the librarian for the copy commands.
        Zombie librarian = EntityType.f_20501_.m_20615_(level);
        librarian.m_6034_(ann.m_20185_() + 2, ann.m_20186_(), ann.m_20189_());
        librarian.m_19880_().add(Library.ROLE);
        librarian.m_19880_().add(Library.SHELF_TAG + "crown");
        level.m_7967_(librarian);
        Host.type(ann, "/auren library copy crown");
        // Takes the first inventory stack of the copied book's item. The next line proves it is
        // the copy by reading Library.NBT_KEY from its tag.
        ItemStack book = ann.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(Items.f_42615_)).findFirst().orElseThrow();
        assertEquals("crown", book.m_41783_().m_128461_(Library.NBT_KEY));
        // A second copy of the same book on the same day is refused.
        Host.type(ann, "/auren library copy crown");
        assertTrue(said(ann, m -> m.contains("The Crown has copied that for you today already.")));
        // isles is a known book, but only crown is on this librarian's shelf.
        Host.type(ann, "/auren library copy isles");
        assertTrue(said(ann, m -> m.contains("A Reckoning of the Isles is not on the Crown's shelf.")));
    }

    @Test
    @Order(5)
    void lineMapAndStandingStonesFollowTheLines() throws Exception {
        Lines.Line wyrd = new Lines.Line();
        wyrd.name = "The Wyrd";
        wyrd.reach = 40;
        // A straight line from (0, 0) to (400, 0) with a reach of 40 blocks.
        wyrd.points = List.of(new double[]{0, 0}, new double[]{400, 0});
        Lines.setForTest(List.of(wyrd));
        Ow.TEST_SWITCHES.addAll(List.of("lines.sync", "lines.map", "lines.stones"));
        LineMap.export(server, true);
        JsonObject map = JsonParser.parseString(Files.readString(game.resolve("map/lines.json"))).getAsJsonObject();
        assertEquals("The Wyrd", map.getAsJsonArray("lines").get(0).getAsJsonObject().get("name").getAsString());
        // The exported map for this one two-point line holds two knots.
        assertEquals(2, map.getAsJsonArray("knots").size());

        // The stone stands at x 200 along the line and 10 blocks off it, well inside the reach of
        // 40.
        BlockPos stone = new BlockPos(200, 70, 10);
        level.m_46597_(stone, WedeRegistry.STANDING_STONE.get().m_49966_());
        // The left-click event is posted straight to the Forge bus, so no real click is needed.
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(ann, stone, Direction.UP));
        assertTrue(level.sounds.contains(OwSounds.get("stone.ring")), level.sounds.toString());
        // This stone is 110 blocks off the line, more than the reach of 40. The sound count is
        // taken first so the assert shows nothing new was played.
        level.m_46597_(stone.m_7918_(0, 0, 100), WedeRegistry.STANDING_STONE.get().m_49966_());
        int before = level.sounds.size();
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(ann, stone.m_7918_(0, 0, 100), Direction.UP));
        assertEquals(before, level.sounds.size(), "a stone off every line says nothing");
    }

    @Test
    @Order(6)
    void presenceAndRacesGoToTheSite() throws Exception {
        // Epoch seconds, since the site's schedule fields are compared in seconds. starts = now -
        // 5 means each contest is already running, and ends = now + 600 keeps it open through the
        // test.
        long now = System.currentTimeMillis() / 1000;
        // Race "empty" has no points. Race "dash" has a single point at the player's own position,
        // so she finishes it at once. Bout "ring" puts her inside a box around where she stands,
        // with "rival" as side b.
        JsonObject contests = JsonParser.parseString("{\"races\":["
                + "{\"id\":\"empty\",\"kind\":\"foot\",\"dim\":\"minecraft:overworld\",\"starts\":" + (now - 5) + ",\"ends\":" + (now + 600)
                + ",\"points\":[],\"entrants\":[\"\"]},"
                + "{\"id\":\"dash\",\"kind\":\"foot\",\"dim\":\"minecraft:overworld\",\"starts\":" + (now - 5) + ",\"ends\":" + (now + 600)
                + ",\"points\":[{\"x\":" + ann.m_20185_() + ",\"y\":" + ann.m_20186_() + ",\"z\":" + ann.m_20189_() + "}],\"entrants\":[\"\"]}],"
                + "\"bouts\":[{\"id\":\"ring\",\"dim\":\"minecraft:overworld\",\"box\":[" + box(ann) + "],\"a\":\"\",\"b\":\"rival\",\"starts\":"
                + (now - 5) + ",\"ends\":" + (now + 600) + "}]}").getAsJsonObject();
        site.state.put("auren.contests", contests);
        await(() -> site.state.get("auren.results") instanceof JsonArray a && a.size() > 0, "the finish");
        JsonObject finish = ((JsonArray) site.state.get("auren.results")).get(0).getAsJsonObject();
        // The first result is "dash", so the race with no points produced no finish ahead of it.
        assertEquals("dash", finish.get("race").getAsString());
        assertTrue(said(ann, m -> m.startsWith("Finished in ")));
        // A lethal hit in the ring is cancelled, and the bout goes to the other side.
        LivingDamageEvent hit = new LivingDamageEvent(ann, ann.m_269291_().m_269264_(), 1000f);
        MinecraftForge.EVENT_BUS.post(hit);
        assertTrue(hit.isCanceled());
        assertEquals(1f, ann.m_21223_());
        // The bout's result names side b, "rival", as winner after the lethal hit.
        await(() -> ((JsonArray) site.state.get("auren.results")).toString().contains("\"winner\":\"rival\""), "the bout");
        // presenceReports = true in the war config makes the server post this report.
        await(() -> site.state.get("auren.presence") != null, "the presence report");
        JsonArray players = ((JsonObject) site.state.get("auren.presence")).getAsJsonArray("players");
        assertTrue(players.toString().contains(ann.m_20148_().toString()));
    }

    @Test
    @Order(7)
    void aRaceCutShortWhileOneRunsItIsStillFinished() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        String here = "{\"x\":" + ann.m_20185_() + ",\"y\":" + ann.m_20186_() + ",\"z\":" + ann.m_20189_() + "}";
        // A one-race template. The %s is filled with the race's checkpoint objects, so the same
        // race can be re-sent with different points.
        String relay = "[{\"id\":\"relay\",\"kind\":\"foot\",\"dim\":\"minecraft:overworld\",\"starts\":" + (now - 5)
                + ",\"ends\":" + (now + 600) + ",\"points\":[%s],\"entrants\":[\"\"]}]";
        // deepCopy leaves the object already stored in site state untouched and keeps its bouts,
        // while the races array is swapped out.
        JsonObject contests = ((JsonObject) site.state.get("auren.contests")).deepCopy();
        // Two checkpoints: the player's own spot, then one at (0, 300, 0) far away. She clears the
        // first at once and is left bound for the second.
        contests.add("races", JsonParser.parseString(relay.formatted(here + ",{\"x\":0,\"y\":300,\"z\":0}")));
        site.state.put("auren.contests", contests);
        await(() -> said(ann, m -> m.equals("[bar] Checkpoint 1 of 2")), "the first checkpoint");
        // The site drops the point Ann is bound for: the one she stands at now ends the race.
        contests = contests.deepCopy();
        // The same race re-sent with only the first point. She already holds that checkpoint, so
        // the race counts as finished, not stalled.
        contests.add("races", JsonParser.parseString(relay.formatted(here)));
        site.state.put("auren.contests", contests);
        await(() -> site.state.get("auren.results").toString().contains("\"race\":\"relay\""), "the finish");
    }

    @Test
    @Order(7)
    void questMarksAndCuriosInSnapshots() {
        // Only the first flag is set, and the asserts show just the register/linked advancement
        // granted while register/playing stays undone.
        QuestMarks.mark(ann, true, false, false, false);
        var linked = server.m_129889_().m_136041_(new ResourceLocation("auren", "register/linked"));
        var playing = server.m_129889_().m_136041_(new ResourceLocation("auren", "register/playing"));
        assertTrue(ann.m_8960_().m_135996_(linked).m_8193_());
        assertFalse(ann.m_8960_().m_135996_(playing).m_8193_());

        assertTrue(WedeCurios.set(ann, "cloak", new ItemStack(Items.f_42408_)));
        CompoundTag snap = new CompoundTag();
        // Captures the curio slots into the snapshot tag. clear then empties the live slots, so
        // restoring them in apply must come from the snapshot alone.
        ExtraInventories.capture(ann, snap, null);
        ExtraInventories.clear(ann);
        assertTrue(WedeCurios.get(ann, "cloak").m_41619_());
        // The snapshot counts exactly the one cloak stack set above.
        assertEquals(1, ExtraInventories.itemCount(snap));
        ExtraInventories.apply(ann, snap);
        assertTrue(WedeCurios.get(ann, "cloak").m_150930_(Items.f_42408_));
    }

    static String box(ServerPlayer p) {
        // The cast truncates y toward zero. A player at x 10, y 64.7, z -3 gives x 10, y 64, z -3.
        int x = p.m_146903_(), y = (int) p.m_20186_(), z = p.m_146907_();
        // Yields the bout box as minX,minY,minZ,maxX,maxY,maxZ. For (10, 64, -3) that is
        // "5,62,-8,15,67,2": 10 blocks wide on x and z, from 2 below to 3 above.
        return (x - 5) + "," + (y - 2) + "," + (z - 5) + "," + (x + 5) + "," + (y + 3) + "," + (z + 5);
    }

    @Test
    @Order(8)
    void aLiveBattleMustersLeviesAndTheBanner() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // A live battle on chunk (0, 0) that began 30 seconds ago. The attacker brings 2 levies
        // and the defender 1, which is why three soldiers are expected below.
        JsonArray battles = JsonParser.parseString("[{\"id\":\"b1\",\"cx\":0,\"cz\":0,\"starts\":" + (now - 30) + ",\"ends\":" + (now + 600)
                + ",\"live\":true,\"minute\":1,\"attacker\":{\"town\":\"Wicham\",\"levies\":2},\"defender\":{\"town\":\"Ealdburh\",\"levies\":1},"
                + "\"fighters\":{\"\":\"attacker\"},\"wounded\":[]}]").getAsJsonArray();
        site.state.put("auren.battles", battles);
        await(() -> said(ann, m -> m.equals("The battle between Wicham and Ealdburh has begun. Hold the banner.")), "the battle");
        // The box spans x and z from -16 to 32, covering chunk (0, 0) with a margin, and the full
        // build height, so every levy of the battle is counted.
        await(() -> level.m_6443_(Soldier.class, new AABB(-16, -64, -16, 32, 320, 32), s -> true).size() == 3, "three levies");
        List<Soldier> levies = level.m_6443_(Soldier.class, new AABB(-16, -64, -16, 32, 320, 32), s -> true);
        // The two levies are split by the allied check from the asserts' messages: one of the
        // player's side and one of the other.
        Soldier friend = levies.stream().filter(s -> s.m_7307_(ann)).findFirst().orElseThrow();
        Soldier foe = levies.stream().filter(s -> !s.m_7307_(ann)).findFirst().orElseThrow();
        // The hurt call returns false for the player's own levy, so her blow is refused, and true
        // for the foe.
        assertFalse(friend.m_6469_(ann.m_269291_().m_269075_(ann), 1), "a levy of Ann's side takes no blow from her");
        assertTrue(foe.m_6469_(ann.m_269291_().m_269075_(ann), 1));
        // Both stand unnamed by character here, so both count for the attack: blows between one side are refused.
        ServerPlayer cole = Host.join("Cole", 0);
        // A second joined player counts for the same attacking side, so the attack event between
        // the two must come back cancelled.
        AttackEntityEvent blow = new AttackEntityEvent(ann, cole);
        MinecraftForge.EVENT_BUS.post(blow);
        assertTrue(blow.isCanceled(), "no blows between fighters of one side in a live site");
        // Posting a death event for the player in a live battle marks her wounded and out of the
        // war.
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(ann, ann.m_269291_().m_269064_()));
        assertTrue(said(ann, m -> m.equals("You fall wounded. You are out of this war for three days.")));
        // An empty battles array from the site ends the battle, which sends the over message and
        // removes every levy.
        site.state.put("auren.battles", new JsonArray());
        await(() -> said(ann, m -> m.equals("The battle between Wicham and Ealdburh is over.")), "the end");
        assertTrue(level.m_6443_(Soldier.class, new AABB(-16, -64, -16, 32, 320, 32), s -> true).isEmpty());
    }

    @Test
    @Order(9)
    void showWireTempBlocksAndGamingOff() throws Exception {
        // Remembers how many packets were sent. The omen's packet is then read at exactly that
        // index, so nothing else may be sent in between.
        int sent = Show.CHANNEL.sent.size();
        Omens.show(ann, "red_sky");
        Object packet = Show.CHANNEL.sent.get(sent).message();
        CompoundTag fx = ((Show.Packet) packet).data();
        assertEquals("omen", fx.m_128461_("fx"));
        assertEquals("red_sky", fx.m_128461_("sign"));

        // A spot 3 blocks over on x and z and 5 up from the player, clear of her.
        BlockPos at = ann.m_20183_().m_7918_(3, 5, 3);
        // Places a temporary block with a lifetime of 1 under the tag "test". The await below
        // shows the server removes it again on its own.
        assertTrue(ShowTemp.place(level, at, Blocks.f_50069_.m_49966_(), 1, "test"));
        assertTrue(level.m_8055_(at).m_60713_(Blocks.f_50069_));
        await(() -> level.m_8055_(at).m_60795_(), "the temporary block gone");

        int heard = Host.messages(ann).size();
        Host.type(ann, "/gaming register");
        // The command still gets a reply, so the count rises, but with gaming tables off the reply
        // is never the registration message.
        assertTrue(Host.messages(ann).size() > heard && !said(ann, m -> m.contains("gaming table is registered")),
                "with gaming tables off there is no /gaming");
    }

    @Test
    @Order(10)
    void linesSyncWildWorkingsWellsVanishAndTheCalendar() throws Exception {
        Lines.Line wyrd = new Lines.Line();
        wyrd.name = "The Wyrd";
        wyrd.reach = 60;
        // A 200-block line along x through the player's position with a reach of 60, so she stands
        // right on it.
        wyrd.points = List.of(new double[]{ann.m_20185_() - 100, ann.m_20189_()}, new double[]{ann.m_20185_() + 100, ann.m_20189_()});
        Lines.setForTest(List.of(wyrd));
        Ow.TEST_SWITCHES.addAll(List.of("lines.sync", "lines.wells", "wyrd.tides", "wyrd.wild"));

        int sent = Show.CHANNEL.sent.size();
        // After forget, a single per-second pass must send a lines packet to this player.
        LineSync.forget(ann);
        LineSync.second(ann);
        assertTrue(fxSince(sent).contains("lines"), "the lines near Ann go to her client");
        // Syncing switched off, a resync of everyone clears the lines her client holds.
        Ow.TEST_SWITCHES.remove("lines.sync");
        sent = Show.CHANNEL.sent.size();
        LineSync.resendAll(server);
        assertTrue(fxSince(sent).contains("lines"), "the lines are cleared");
        Ow.TEST_SWITCHES.add("lines.sync");

        sent = Show.CHANNEL.sent.size();
        // wildChanceBotch = 100 in the config makes this botched working fire, so it has an id,
        // sends a wild effect and writes an audit line in the form "wild <id> ".
        Wild.Result wild = Wild.maybe(ann, "wending", "botch", null);
        assertFalse(wild.id().isEmpty());
        assertTrue(fxSince(sent).contains("wild"));
        assertTrue(Files.readString(game.resolve("logs/auren-otherworld-audit.log")).contains("wild " + wild.id() + " "));

        BlockPos well = ann.m_20183_().m_7918_(6, 0, 0);
        // Puts a block at one step over and one down from the well spot before the holy well is
        // placed and used.
        level.m_46597_(well.m_7918_(1, -1, 0), Blocks.f_49990_.m_49966_());
        level.m_46597_(well, OwContent.HOLY_WELL.get().m_49966_());
        OwContent.HOLY_WELL.get().m_6402_(level, well, level.m_8055_(well), ann, ItemStack.f_41583_);
        // Wells.near with a radius of 2 returns the well's own position.
        assertEquals(well, Wells.near(level, well, 2));

        Zombie doomed = EntityType.f_20501_.m_20615_(level);
        doomed.m_6034_(ann.m_20185_(), ann.m_20186_(), ann.m_20189_() + 4);
        level.m_7967_(doomed);
        // Marks the zombie 4 blocks south of the player to vanish. The await below waits until the
        // zombie reports it is removed.
        Vanish.add(doomed, 5);
        await(doomed::m_213877_, "the vanished entity gone");
        // One the wild stamped that comes back off the disk with its chunk is refused.
        doomed.getPersistentData().m_128356_("auren_wild_until", 1);
        assertTrue(MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(doomed, level, true)));
        assertFalse(MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(doomed, level, false)), "a fresh spawn joins");

        FolkCalendar.Day day = FolkCalendar.today(level);
        assertNotNull(day);
        assertFalse(day.month().name().isEmpty());
    }

    @Test
    @Order(11)
    void theWatchingCrownIsHurtOnlyFromOutsideItsSight() {
        CrownBoss boss = OwContent.CROWN_BOSS.get().m_20615_(level);
        // The boss stands 20 blocks east of the player with yaw 0. In Minecraft yaw 0 faces +z,
        // which is where "where it looks" lies.
        boss.m_7678_(ann.m_20185_() + 20, ann.m_20186_(), ann.m_20189_(), 0, 0);
        boss.setup("wod", "vigilans", "Numen Vigilans");
        level.m_7967_(boss);
        float full = boss.m_21223_();
        // 3 blocks on the +z side, in front of the boss. The blow is refused and health stays
        // full.
        ann.m_6021_(boss.m_20185_(), boss.m_20186_(), boss.m_20189_() + 3);
        assertFalse(boss.m_6469_(ann.m_269291_().m_269075_(ann), 5), "struck where it looks");
        assertEquals(full, boss.m_21223_());
        // 3 blocks on the -z side, behind it. The blow lands and health drops.
        ann.m_6021_(boss.m_20185_(), boss.m_20186_(), boss.m_20189_() - 3);
        assertTrue(boss.m_6469_(ann.m_269291_().m_269075_(ann), 5), "struck from behind");
        assertTrue(boss.m_21223_() < full);
        boss.m_146870_();
    }

    @Test
    @Order(12)
    void hazelRodCloutiesAndLineFlowers() {
        // A line far off at z 5000, so the player stands off every line. It is also the only line,
        // replacing whatever earlier tests set.
        onlyLine("The Far Line", 5000, 5000, 5400, 5000);
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ann.m_21008_(hand, new ItemStack(OwContent.HAZEL_ROD.get()));
        OwContent.HAZEL_ROD.get().m_7203_(level, ann, hand);
        // With lines.hazel off, using the rod does not start it being used.
        assertFalse(ann.m_6117_(), "the hazel rod is not raised while lines.hazel is off");
        Ow.TEST_SWITCHES.addAll(List.of("lines.sync", "lines.hazel", "lines.flowers"));
        OwContent.HAZEL_ROD.get().m_7203_(level, ann, hand);
        assertTrue(ann.m_6117_());

        BlockPos log = ann.m_20183_().m_7918_(0, 0, 5);
        level.m_46597_(log, Blocks.f_49999_.m_49966_());
        ann.m_21008_(hand, new ItemStack(OwContent.CLOUTIE_ITEM.get(), 2));
        // Uses the cloutie on the log's east face. The asserts show the cloutie is placed one
        // block east at log + (1, 0, 0) and the stack of 2 drops to 1.
        OwContent.CLOUTIE_ITEM.get().m_6225_(new UseOnContext(ann, hand,
                new BlockHitResult(net.minecraft.world.phys.Vec3.m_82512_(log), Direction.EAST, log, false)));
        assertTrue(level.m_8055_(log.m_7918_(1, 0, 0)).m_60713_(OwContent.CLOUTIE.get()));
        assertEquals(1, ann.m_21120_(hand).m_41613_());

        BlockPos flower = ann.m_20183_().m_7918_(-4, 0, 0);
        level.m_46597_(flower, OwContent.BLUEBELL.get().m_49966_());
        // One random tick on the bluebell. Far from the only line, it turns into the block the
        // assert checks for.
        OwContent.BLUEBELL.get().m_213898_(level.m_8055_(flower), level, flower, level.f_46441_);
        assertTrue(level.m_8055_(flower).m_60713_(Blocks.f_50036_), "a line flower off every line withers");
    }

    @Test
    @Order(13)
    void aFallenTetherShowsTheCrownGodsTrueFormUntilItIsThrownDown() throws Exception {
        Ow.TEST_SWITCHES.addAll(List.of("lines.sync", "gods.crown_bodies"));
        Zombie avatar = EntityType.f_20501_.m_20615_(level);
        avatar.m_6034_(ann.m_20185_() + 3, ann.m_20186_(), ann.m_20189_());
        // The tag auren_god_vigilans marks this zombie as the god's avatar, which tetherFell looks
        // for.
        avatar.m_19880_().add("auren_god_vigilans");
        level.m_7967_(avatar);
        int sent = Show.CHANNEL.sent.size();
        // A fallen tether at the avatar's position raises exactly one CrownBoss within 2 blocks of
        // it, sends cinematic and title effects, and writes an audit line.
        CrownBodies.tetherFell(level, avatar.m_20183_());
        assertEquals(1, level.m_6443_(CrownBoss.class, avatar.m_20191_().m_82400_(2), b -> true).size());
        assertTrue(avatar.m_20145_(), "the avatar is hidden while its boss stands");
        assertTrue(fxSince(sent).containsAll(List.of("cinematic", "title")), fxSince(sent).toString());
        assertTrue(Files.readString(game.resolve("logs/auren-otherworld-audit.log")).contains("crown god vigilans takes its true form"));
        // Thrown down, the boss takes its avatar with it and the sky shows it.
        CrownBoss boss = level.m_6443_(CrownBoss.class, avatar.m_20191_().m_82400_(2), b -> true).get(0);
        sent = Show.CHANNEL.sent.size();
        // Killing the boss with a player attack also removes the avatar, sends a sky effect and
        // writes the thrown-down audit line.
        boss.m_6667_(ann.m_269291_().m_269075_(ann));
        assertTrue(avatar.m_213877_());
        assertTrue(fxSince(sent).contains("sky"), fxSince(sent).toString());
        assertTrue(Files.readString(game.resolve("logs/auren-otherworld-audit.log")).contains("CROWN GOD THROWN DOWN vigilans"));
    }

    @Test
    @Order(14)
    void aMuteFromTheSiteSilencesChat() throws Exception {
        JsonObject mute = new JsonObject();
        mute.addProperty("state", "allowed");
        // muted_until is an ISO-8601 instant ten minutes ahead, in the text form Instant.toString
        // gives.
        mute.addProperty("muted_until", java.time.Instant.now().plusSeconds(600).toString());
        @SuppressWarnings("unchecked")
        Map<String, JsonObject> standing = (Map<String, JsonObject>) site.state.get("auren.gate");
        standing.put(ann.m_20148_().toString(), mute);
        // The recheck runs every 10 seconds. The await allows at least 15 seconds of wall time and
        // 750 ticks, so one recheck falls inside it whether the interval is counted in ticks or in
        // real time.
        await(() -> Gate.muted(ann.m_20148_()), "the mute from the recheck");
        Host.type(ann, "anyone there?");
        assertTrue(said(ann, m -> m.equals("You are muted.")));
        // The muted line is never echoed back to the player.
        assertFalse(said(ann, m -> m.contains("anyone there?")));
    }

    @Test
    @Order(15)
    void relicsFromEveryStoryAreIssuedUpToTheirCapAndFollowTheirHolder() {
        assertTrue(ShowRelics.all().keySet().containsAll(List.of("auren_galdor:nera_trial", "auren_wiht:green_girdle", "auren_wending:neras_vessel")));
        String id = "auren_wending:neras_vessel";
        ItemStack vessel = ShowRelics.issue(server, id, "wulf", "h1", "test");
        assertNotNull(ShowRelics.uuid(vessel));
        // A second issue of the same relic comes back as an empty stack: one copy only.
        assertTrue(ShowRelics.issue(server, id, "eadgyth", "h1", "test").m_41619_(), "one copy only");
        // Records the vessel as held by "eadgyth" in "h2". passToHouse then moves that one relic
        // to house Oak, and the returned 1 is the number moved.
        ShowRelics.held(server, vessel, "eadgyth", "h2");
        assertEquals(1, ShowRelics.passToHouse(server, "eadgyth", "Oak"));
        // The records are read as NBT list type 10, the compound tag type. The first record keeps
        // the earner and the house now holding it.
        CompoundTag rec = ShowRelics.describe(server, "auren_wending").stream().map(t -> (CompoundTag) t)
                .filter(t -> t.m_128461_("full").equals(id)).findFirst().orElseThrow().m_128437_("records", 10).m_128728_(0);
        assertEquals("wulf", rec.m_128461_("earnedBy"));
        assertEquals("house:Oak", rec.m_128461_("holder"));
    }

    @Test
    @Order(16)
    void aRaisedArenaGoesWithItsTemporaryBlocksAndAPlacedOneIsRestamped() {
        ResourceLocation hall = new ResourceLocation("auren_elfhame", "sleepers_hall");
        // Raises an arena at (3000, 80, 3000) with a lifetime of 600 and a no-op callback. Its
        // blocks are counted under the temporary-block tag "arena:" plus the returned id.
        String raised = ShowArenas.raise(level, new BlockPos(3000, 80, 3000), "auren_galdor", "vigilans", hall, 600, r -> {});
        assertTrue(ShowTemp.count(server, "arena:" + raised) > 0);
        assertTrue(ShowArenas.describe(server, "auren_galdor").stream().anyMatch(t -> ((CompoundTag) t).m_128461_("id").equals(raised)));
        // Removing the arena drops all its tagged temporary blocks and empties its record.
        ShowArenas.remove(server, raised);
        assertEquals(0, ShowTemp.count(server, "arena:" + raised));
        assertTrue(ShowArenas.record(server, raised).m_128456_());

        BlockPos home = ann.m_20183_();
        // The arena is placed where the player stands, so she is moved to (4000.5, 80, 4000.5)
        // first and brought back to her block's centre afterwards.
        ann.m_6021_(4000.5, 80, 4000.5);
        String placed = ShowArenas.place(ann, "auren_galdor", "vigilans", hall, r -> {}, line -> {});
        ann.m_6021_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5);
        AABB box = ShowArenas.box(ShowArenas.record(server, placed));
        BlockPos wall = null;
        // Walks the face at the box's minimum z, row by row upward and then along x. It stops at
        // the first non-air block, which becomes the wall to damage.
        for (int y = (int) box.f_82289_; wall == null && y < box.f_82292_; y++)
            for (int x = (int) box.f_82288_; wall == null && x < box.f_82291_; x++)
                if (!level.m_8055_(new BlockPos(x, y, (int) box.f_82290_)).m_60795_()) wall = new BlockPos(x, y, (int) box.f_82290_);
        var stone = level.m_8055_(wall);
        level.m_46597_(wall, Blocks.f_50016_.m_49966_());
        // reset stamps the structure back, so the block broken to air returns to its original
        // state. A placed arena keeps its record afterward.
        ShowArenas.reset(server, placed);
        assertEquals(stone, level.m_8055_(wall), "the fight's damage is restamped");
        assertFalse(ShowArenas.record(server, placed).m_128456_(), "a placed arena stays");
    }

    @Test
    @Order(17)
    void aLibrarianShowsHisShelfAndHandsOutOneCatalogue() {
        Zombie clerk = EntityType.f_20501_.m_20615_(level);
        clerk.m_6034_(ann.m_20185_() + 1, ann.m_20186_(), ann.m_20189_());
        clerk.m_19880_().add(Library.ROLE);
        clerk.m_19880_().add(Library.SHELF_TAG + "crown");
        level.m_7967_(clerk);
        int heard = Host.messages(ann).size();
        Host.type(ann, "/auren library");
        // Only the messages since the command, so earlier replies cannot satisfy the menu checks.
        List<String> menu = Host.messages(ann).subList(heard, Host.messages(ann).size());
        assertTrue(menu.stream().anyMatch(m -> m.contains("The Crown's shelf is open to you, Ann.")), menu.toString());
        assertTrue(menu.contains("   The Crown's shelf. [The catalogue]"), menu.toString());
        // Exactly two lines start with the "[Copy] " entry prefix.
        assertEquals(2, menu.stream().filter(m -> m.startsWith("   [Copy] ")).count());
        Host.type(ann, "/auren library catalogue");
        // A book whose patchouli:book tag equals Library.BOOK is the catalogue. A second request
        // is refused while the player still carries it.
        assertTrue(ann.m_150109_().f_35974_.stream().anyMatch(b -> b.m_41782_() && Library.BOOK.equals(b.m_41783_().m_128461_("patchouli:book"))));
        Host.type(ann, "/auren library catalogue");
        assertTrue(said(ann, m -> m.contains("You already carry the catalogue.")));
        clerk.m_146870_();
    }

    @Test
    @Order(18)
    void aChunkWonInBattleIsCededToTheWinningTown() throws Exception {
        java.util.UUID wicham = java.util.UUID.randomUUID();
        // Creates a server team with a fresh UUID. The transfer job names that UUID as to_team,
        // with from_team null.
        FTBTeamsAPI.api().getManager().createServerTeam(server.m_129893_(), "Wicham", "", null, wicham);
        JsonObject job = JsonParser.parseString("{\"id\":\"t1\",\"to_team\":\"" + wicham + "\",\"from_team\":null,"
                + "\"dim\":\"minecraft:overworld\",\"cx\":7,\"cz\":-3}").getAsJsonObject();
        JsonArray jobs = new JsonArray();
        jobs.add(job);
        site.state.put("auren.transfers", jobs);
        // The server takes the job from site state and reports back under auren.transferred. The
        // claim on chunk (7, -3) then belongs to the new team.
        await(() -> site.state.get("auren.transferred") instanceof JsonArray a && a.size() > 0, "the transfer reported");
        JsonObject done = ((JsonArray) site.state.get("auren.transferred")).get(0).getAsJsonObject();
        assertEquals("Transferred.", done.get("note").getAsString());
        assertTrue(done.get("done").getAsBoolean());
        var claim = FTBChunksAPI.api().getManager().getChunk(new ChunkDimPos(level.m_46472_(), 7, -3));
        assertEquals(wicham, claim.getTeamData().getTeam().getId());
    }

    @Test
    @Order(19)
    void theRumourSpawnsDoublesAndTheHoardKeepsWhatItAteForItsOwnersReturn() throws Exception {
        // Moves the player far from the earlier tests' entities. Both bosses below stand 2.5
        // blocks east of her.
        ann.m_6021_(2000.5, 70, 2000.5);
        CrownBoss rumour = OwContent.CROWN_BOSS.get().m_20615_(level);
        rumour.m_7678_(2003, 70, 2000, 0, 0);
        rumour.setup("famae", "famae", "Numen Famae");
        level.m_7967_(rumour);
        int heard = Host.messages(ann).size();
        // After 121 ticks the count within 16 blocks is four bosses: the original plus three
        // doubles. Its messages include a "They say " rumour.
        Host.tick(121);
        AABB around = rumour.m_20191_().m_82400_(16);
        assertEquals(4, level.m_6443_(CrownBoss.class, around, b -> true).size(), "three doubles beside it");
        assertTrue(Host.messages(ann).stream().skip(heard).anyMatch(m -> m.startsWith("They say ")), "a rumour names someone");
        // Removes all four before the hoard test, so they cannot affect its counts.
        level.m_6443_(CrownBoss.class, around, b -> true).forEach(CrownBoss::m_146870_);

        // Every main inventory slot gets a stack of one of the same item. That gives the 36
        // counted at the end, and it leaves the hoard something in every slot.
        for (int i = 0; i < ann.m_150109_().f_35974_.size(); i++) ann.m_150109_().f_35974_.set(i, new ItemStack(Items.f_42406_));
        CrownBoss hoard = OwContent.CROWN_BOSS.get().m_20615_(level);
        hoard.m_7678_(2003, 70, 2000, 0, 0);
        hoard.setup("aviditatis", "aviditatis", "Numen Aviditatis");
        level.m_7967_(hoard);
        Host.tick(41);
        // After 41 ticks the hoard has eaten once: max health is 620 and exactly one slot is
        // empty.
        assertEquals(620f, hoard.m_21233_(), "fed once, it grows");
        assertEquals(1, ann.m_150109_().f_35974_.stream().filter(ItemStack::m_41619_).count());
        // Ann leaves; alone for half a minute the hoard withdraws, and keeps her bread for her return.
        ann.f_8906_.m_9942_(net.minecraft.network.chat.Component.m_237113_("gone"));
        Host.tick(605);
        assertTrue(hoard.m_213877_());
        ann = Host.join("Ann", 0);
        // All 36 stacks of one item are back after the rejoin, including the one that was eaten.
        assertEquals(36, ann.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(Items.f_42406_)).mapToInt(ItemStack::m_41613_).sum(),
                "the eaten bread is handed back at login");
    }

    /** The one line there is, from (x1, z1) to (x2, z2). */
    static Lines.Line onlyLine(String name, double x1, double z1, double x2, double z2) {
        Lines.Line line = new Lines.Line();
        line.name = name;
        // No reach is set, so the line keeps whatever reach a new Lines.Line has by default.
        // setForTest then makes it the only line.
        line.points = List.of(new double[]{x1, z1}, new double[]{x2, z2});
        Lines.setForTest(List.of(line));
        return line;
    }

    @Test
    @Order(25)
    void aBanArrivingWhileOnePlaysTurnsThemOut() throws Exception {
        // The same offline-mode name UUID as at 313. The account is linked before the player
        // joins, so the gate lets him in.
        java.util.UUID dan = java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Dan".getBytes());
        AurenApi.account(site, "acc2", "Dan").addProperty("mc_uuid", dan.toString());
        ServerPlayer player = Host.join("Dan", 0);
        await(() -> !Gate.isHeld(dan), "Dan let in");
        JsonObject ban = new JsonObject();
        ban.addProperty("state", "banned");
        ban.addProperty("reason", "Theft from the abbey.");
        @SuppressWarnings("unchecked")
        Map<String, JsonObject> standing = (Map<String, JsonObject>) site.state.get("auren.gate");
        // Put into the map order 3 created. The recheck every 10 seconds finds the ban and
        // disconnects a player already in play.
        standing.put(dan.toString(), ban);
        await(() -> player.f_8906_.disconnectReason() != null, "Dan turned out by the recheck");
        assertTrue(player.f_8906_.disconnectReason().getString().contains("Theft from the abbey."));
    }

    static List<String> fxSince(int from) {
        List<String> out = new java.util.ArrayList<>();
        // Reads the "fx" string of each packet sent since the given index. Messages that are not
        // Show.Packet are skipped, so a list of three sends may yield fewer names.
        for (var s : Show.CHANNEL.sent.subList(from, Show.CHANNEL.sent.size())) {
            if (s.message() instanceof Show.Packet p) out.add(p.data().m_128461_("fx"));
        }
        return out;
    }

    /* ---- the rules the jobs rest on ---- */

    @Test
    @Order(20)
    void switchesNeedTheirPrerequisitesAndCalmWorldStillsTheWyrd() {
        Ow.TEST_SWITCHES.add("wyrd.surges");
        // wyrd.surges alone stays off until both wyrd.tides and lines.sync are on. calm_world then
        // turns it off again while leaving lines.sync on.
        assertFalse(Ow.on("wyrd.surges"));
        Ow.TEST_SWITCHES.addAll(List.of("wyrd.tides", "lines.sync"));
        assertTrue(Ow.on("wyrd.surges"));
        Ow.TEST_SWITCHES.add("calm_world");
        assertFalse(Ow.on("wyrd.surges"));
        assertTrue(Ow.on("lines.sync"));
    }

    @Test
    @Order(21)
    void aRollIsFixedByTheSecretItsNumberAndItsKey() throws Exception {
        OwData data = OwData.get(server);
        // The roll counter before the roll. Each roll raises it by one.
        long n = data.root.m_128454_("rolls");
        int first = Rolls.roll(server, "test.key", "ann", 1000);
        assertEquals(n + 1, data.root.m_128454_("rolls"));
        // Winding the counter back and rolling again with the same key, name and range gives the
        // same result. The roll depends only on those inputs and the counter.
        data.root.m_128356_("rolls", n);
        assertEquals(first, Rolls.roll(server, "test.key", "ann", 1000));
        List<String> log = Files.readAllLines(game.resolve("logs/auren-rolls.log"));
        // The roll log's last line is tab-separated and ends with the counter value used, the key,
        // the name, the range and the result.
        assertTrue(log.get(log.size() - 1).endsWith("\t" + (n + 1) + "\ttest.key\tann\t1000\t" + first));
    }

    @Test
    @Order(22)
    void aRousedTideRunsHighAndStrengthensWorkings() {
        Lines.Line deep = onlyLine("The Deep Seam", 0, 500, 400, 500);
        assertEquals(1.0, Wyrd.strengthFactor(level, "The Deep Seam"), "tides off: strength as cast");
        Ow.TEST_SWITCHES.addAll(List.of("lines.sync", "wyrd.tides"));
        // Rouses the tide on the named line. Afterwards the tide is high with a level of at least
        // 0.9.
        Wyrd.turn(server, "The Deep Seam", true, 10);
        Wyrd.Tide tide = Wyrd.tide(server, deep);
        assertTrue(tide.high() && tide.level() >= 0.9, "level " + tide.level());
        // The strength factor is 0.8 + 0.4 × level. A level of 1.0 gives 1.2, and the asserted
        // minimum of 0.9 gives 1.16. A line that does not exist stays at 1.0.
        assertEquals(0.8 + 0.4 * tide.level(), Wyrd.strengthFactor(level, "The Deep Seam"), 1e-9);
        assertEquals(1.0, Wyrd.strengthFactor(level, "No Such Line"));
    }

    @Test
    @Order(23)
    void aSurgeOpensOnItsIntervalsRollAndStrengthensWorkingsByHalfAgain() {
        Lines.Line seam = onlyLine("The Surging Seam", 0, 900, 400, 900);
        Ow.TEST_SWITCHES.addAll(List.of("lines.sync", "wyrd.tides", "wyrd.surges"));
        // With surgesPerDay at 400 the interval's roll always opens a surge window in it.
        long day = level.m_46468_();
        Wyrd.tide(server, seam);
        CompoundTag tag = OwData.get(server).tide(seam.name);
        long from = tag.m_128454_("surgeFrom");
        // The surge window is 4 × 1200 = 4800 ticks long.
        assertEquals(4 * 1200, tag.m_128454_("surgeTo") - from);
        // Game time runs forward to the window's start, but the day value read above is written
        // back before every tick, so only game time moves.
        while (level.m_46467_() < from) {
            level.m_8615_(day);
            Host.tick(1);
        }
        level.m_8615_(day);
        Wyrd.Tide tide = Wyrd.tide(server, seam);
        assertEquals(Wyrd.State.SURGE, tide.state());
        // In a surge the tide factor is multiplied by 1.5. For example, a level of 0.5 gives (0.8
        // + 0.2) × 1.5 = 1.5.
        assertEquals((0.8 + 0.4 * tide.level()) * 1.5, Wyrd.strengthFactor(level, seam.name), 1e-9);
    }

    @Test
    @Order(24)
    void aKnotsBestSpotWandersWithinItsDriftFromTideToTide() {
        onlyLine("The Knotted Line", 0, 1500, 400, 1500);
        // The knot at the line's end (0, 1500). With drift off its best spot is exactly the knot.
        Knots.Knot end = Knots.at(server, 0, 1500);
        assertEquals(List.of(end.x(), end.z()), spot(end), "no drift while wyrd.drift is off");
        Ow.TEST_SWITCHES.addAll(List.of("lines.sync", "lines.knots", "wyrd.tides", "wyrd.drift"));
        long day = level.m_46468_();
        List<Double> here = spot(end);
        assertEquals(here, spot(end), "one spot the whole tide");
        // With drift on, the spot stays within 6 blocks of the knot on each axis, and repeated
        // reads during one tide return the same spot.
        assertTrue(Math.abs(here.get(0) - end.x()) <= 6 && Math.abs(here.get(1) - end.z()) <= 6);
        boolean moved = false;
        for (int tide = 1; tide <= 10 && !moved; tide++) {
            // Steps the day value in jumps of 6000 for up to ten tides until the spot changes. The
            // day value is then restored for the tests that follow.
            level.m_8615_(day + tide * 6000L);
            moved = !spot(end).equals(here);
        }
        level.m_8615_(day);
        assertTrue(moved, "a new tide, a new spot");
    }

    static List<Double> spot(Knots.Knot k) {
        // Wrapped in a List so equals compares the coordinates. Arrays compare by identity.
        double[] at = Knots.spot(server, k);
        return List.of(at[0], at[1]);
    }
}

/*
 * Drives the Wending mod end to end in an in-process host backed by a fake web site. The
 * @BeforeAll step seeds one account with one character, gives that character's House the same
 * styling as the wicham House, writes both config files pointing the game at the site, boots the
 * host and links a staff player to the character. The @Order tests share that player, the server
 * State and the world's audit log, so later tests lean on what earlier ones left behind, such as
 * the chalk ring, arena records and the character's marks. The tests with no @Order check data and
 * pure rules and do not use that shared state.
 */
package xyz.fennerix.wending;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import com.google.gson.JsonObject;

import host.Host;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import webapp.AurenApi;
import xyz.fennerix.auren.show.ShowArenas;
import webapp.WebApp;
import xyz.fennerix.wending.core.FormulaSpec;
import xyz.fennerix.wending.core.GlyphKeys;
import xyz.fennerix.wending.core.Glyphs;
import xyz.fennerix.wending.core.Grammar;
import xyz.fennerix.wending.core.Matter;
import xyz.fennerix.small.Boot;

/** Wending through the start: a linked player with a character, the staff god commands, and the rules its jobs rest on. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WendingTest {
    /**
     * One temporary game directory for the whole class: the config files are written under it
     * before boot, and the tests read world/wending-audit.log from it.
     */
    @TempDir
    static Path game;
    /**
     * The fake site: tests add JSON to its roots to shape its answers and read back the requests
     * it received.
     */
    static WebApp site;
    /**
     * The single player every request and command in this class comes from.
     */
    static ServerPlayer staff;

    @BeforeAll
    static void boot() throws Exception {
        // The site has to be running first, because its base URL is written into auren-common.toml
        // below.
        site = WebApp.start();
        JsonObject account = AurenApi.account(site, "acc1", "Aelfric");
        JsonObject wulf = AurenApi.character(site, account, "wulf", "Wulf", "Oak");
        // The site styles the character's House as it does Wicham.
        wulf.getAsJsonObject("house").add("rung", com.google.gson.JsonParser.parseString("{\"rank\": 4, \"name\": \"Thegn\"}"));
        // The site's houses root gets a deep copy of wicham under this House's id, so the two
        // entries start equal but stay separate objects.
        JsonObject houses = webapp.WendingApi.root(site).getAsJsonObject("houses");
        houses.add(wulf.getAsJsonObject("house").get("id").getAsString(), houses.get("wicham").deepCopy());
        AurenApi.code(site, "ABCDEF", "acc1");
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/auren-common.toml"), "apiBaseUrl = \"" + site.base() + "\"\n"
                + "apiToken = \"" + AurenApi.TOKEN + "\"\n");
        Files.writeString(game.resolve("config/wending-server.toml"), "[features]\nmana = true\nsiteSync = true\nadmin = true\nbosses = true\ncinematics = true\nboss_vharuk = true\nchronicle = true\npowers = true\nskills = true\nlicensing = true\nrings = true\nforbidden = true\nbook = true\nlibrary = true\nwyrdstones = true\nsilence = true\nroad_crown = true\nroad_witness = true\nboss_odravan = true\nbrasswork = true\nboss_mother = true\nrelics = true\nboss_archivist = true\nboss_wyrdwright = true\n");
        // Boots the host against the temporary directory, so it reads the two config files just
        // written.
        Host.boot(game, false);
        // Joins at op level 3; every staff-only command and request below runs as this player.
        staff = Host.join("Steve", 3);
        await(m -> m.contains("link your Auren account")); // the login's own check first: a late answer would undo the link
        Host.type(staff, "/auren link abcdef");
        await(m -> m.contains("Found 1 character"));
        // The switch reply is not awaited here; the whoami reply containing the character's name
        // is what shows the switch took.
        Host.type(staff, "/auren switch Wulf");
        Host.type(staff, "/auren whoami");
        await(m -> m.contains("Wulf"));
    }

    @AfterAll
    static void stop() {
        Host.stop();
        site.stop();
    }

    /**
     * Blocks until a message to the staff player matches and returns that message; the tests use
     * it for replies that arrive late.
     */
    static String await(Predicate<String> wanted) throws InterruptedException {
        return Boot.await(staff, wanted);
    }

    /**
     * Types a command as the staff player and returns the reply, which the tests then compare or
     * search.
     */
    static String said(String line) {
        return Boot.said(staff, line);
    }

    @Test
    @Order(1)
    void godhoodIsGrantedWithAWrittenReasonAuditedAndListed() throws Exception {
        // "short" has 5 characters, under the 10 the reply asks for, so nothing is granted and the
        // list below is still empty.
        assertTrue(said("/wending god grant Steve short").contains("Give a written reason (10+ characters)."));
        assertEquals("No characters hold godhood.", said("/wending god list"));
        // This reason is 30 characters long, so it passes the 10-character rule.
        String raised = said("/wending god grant Steve the council agreed at the moot");
        // God is not among the configured features, so the grant is stored but reported as not yet
        // active.
        assertTrue(raised.contains("Raised Steve's character wulf to godhood. (The god switch is off: stored, not yet active.)"), raised);
        assertTrue(said("/wending god list").startsWith("Gods (1): wulf"));
        // The audit line carries the character id and the reason word for word.
        String log = Files.readString(game.resolve("world/wending-audit.log"));
        assertTrue(log.contains("character=wulf godhood=granted reason=the council agreed at the moot"), log);
        assertTrue(said("/wending god aspect wulf eadweard").contains("Character wulf is now the god eadweard."));
        // The aspect is kept in the character's state under godOf.
        assertEquals("eadweard", State.get(Host.server()).character("wulf").m_128461_("godOf"));
        // Revoking takes a written reason too; the empty list afterwards means no later test runs
        // with a god in place.
        assertTrue(said("/wending god revoke Steve the moot undid it again").contains("Unmade Steve's character wulf."));
        assertEquals("No characters hold godhood.", said("/wending god list"));
    }

    @Test
    @Order(2)
    void houseStylesComeFromTheSiteAndTheCharacterIsAskedFor() throws Exception {
        // At the start the House styles are fetched; a colour "#8A2B2B" is kept as an RGB number.
        for (int i = 0; i < 100 && !State.get(Host.server()).houses.m_128441_("wicham"); i++) { Host.tick(1); Thread.sleep(20); }
        // 0x8A2B2B is 138·65536 + 43·256 + 43 = 9055019: the hex string's three bytes packed into
        // one int.
        assertEquals(0x8A2B2B, State.get(Host.server()).houses.m_128469_("wicham").m_128451_("colour"));
        assertEquals("Stone", State.get(Host.server()).houses.m_128469_("wicham").m_128461_("bent"));
        // With site sync on, the once-a-second pass asks the site for the character; an unknown one (404) is ready.
        for (int i = 0; i < 150 && !Mana.state(staff).m_128471_("siteReady"); i++) { Host.tick(1); Thread.sleep(20); }
        // Proves the ready flag came from a real request naming this character and was not set
        // some other way.
        assertTrue(site.requestsTo("/api/mc/wending").stream().anyMatch(r -> r.body().contains("\"character_id\":\"wulf\"")));
        assertTrue(Mana.state(staff).m_128471_("siteReady"));
    }

    @Test
    @Order(3)
    void theStaffBoardIsSentWithEverySwitchAndFlipsOne() throws Exception {
        // Only snapshots sent after this point are examined, so an admin board from an earlier
        // send cannot satisfy the check.
        int before = Network.CHANNEL.sent.size();
        Host.type(staff, "/wending admin");
        // Of the new messages, keeps the first Snapshot addressed to the staff player whose screen
        // is "admin"; orElseThrow fails the test if none was sent.
        var board = Network.CHANNEL.sent.subList(before, Network.CHANNEL.sent.size()).stream()
                .filter(m -> m.to() == staff && m.message() instanceof Network.Snapshot)
                .map(m -> ((Network.Snapshot) m.message()).data())
                .filter(t -> t.m_128461_("screen").equals("admin")).findFirst().orElseThrow();
        // The board carries one switch per configured feature.
        assertEquals(Config.FEATURES.size(), board.m_128469_("switches").m_128440_());
        // Admin is on in the config; god was never configured, so it reads false.
        assertTrue(board.m_128469_("switches").m_128471_("admin"));
        assertFalse(board.m_128469_("switches").m_128471_("god"));
        // A switch flipped on the board is saved to the server config.
        request("toggle", "weave");
        assertTrue(Config.FEATURES.get("weave").get());
        assertTrue(Files.readString(game.resolve("config/wending-server.toml")).contains("weave = true"));
        // Flipped back, so later tests run with weave off again.
        request("toggle", "weave");
    }

    /** A request from the staff's client, through the channel, after the four-tick window. */
    static void request(String action, String argument) { request(action, argument, BlockPos.f_121853_); }

    /**
     * Ticks four times before each request so it falls outside the four-tick window, then hands
     * the channel a Request as if from the client, carrying the action, its argument, the block
     * position, the character id and a value taken from the player's open menu.
     */
    static void request(String action, String argument, BlockPos pos) {
        Host.tick(4);
        Network.CHANNEL.receive(staff, new Network.Request(action, argument, pos, "wulf", staff.f_36096_.f_38840_));
    }

    @Test
    @Order(4)
    void aStaffPlacedArenaSpawnsItsBossForThePlayerInsideAndItsDefeatIsRecorded() throws Exception {
        // The argument is the boss kind, then a bar, then the staff reason; the first arena of
        // that kind is recorded as vharuk_1.
        request("arenaPlace", "vharuk|a proving ground for the moot");
        CompoundTag arena = ShowArenas.record(Host.server(), "vharuk_1");
        assertTrue(Files.readString(game.resolve("world/wending-audit.log")).contains("boss=vharuk"));
        // Forty ticks give the arena time to spawn its boss before its UUID is looked up.
        Host.tick(40);
        var boss = assertInstanceOf(WendingBoss.class, staff.m_284548_().m_8791_(arena.m_128342_("boss_uuid")));
        // The boss starts with 600 health.
        assertEquals(600, boss.m_21233_(), 0.01);
        // Vharuk bolts the one in his sight, and past a third of his health he is in his next phase.
        // (The host runs no mob AI, so he is handed the target his target goal would pick.)
        boss.m_6710_(staff);
        // Health is sampled before a hundred ticks of the boss holding the staff player as target;
        // any drop shows he attacked.
        float health = staff.m_21223_();
        Host.tick(100);
        assertTrue(staff.m_21223_() < health);
        // 250 of 600 is more than the 200 that makes a third, which is why the boss is in phase 1
        // after the tick that follows.
        boss.m_6469_(staff.m_269291_().m_269075_(staff), 250);
        Host.tick(1);
        assertEquals(1, boss.phase());
        // Health is restored to full, so the damage taken from the bolts does not carry into later
        // health checks such as the one in order 6.
        staff.m_21153_(staff.m_21233_());
        // Far more than the remaining 350, so the boss dies: the arena starts cooling and the
        // bestiary credits the character.
        boss.m_6469_(staff.m_269291_().m_269075_(staff), 10_000);
        assertTrue(arena.m_128471_("cooling"));
        assertEquals("wulf", State.get(Host.server()).world("bestiary").m_128469_("vharuk").m_128461_("by"));
        // Among what it drops is the page it guards, which its reader keeps.
        var page = staff.m_284548_().m_45976_(net.minecraft.world.entity.item.ItemEntity.class, boss.m_20191_().m_82400_(2)).stream()
                .map(e -> e.m_32055_()).filter(i -> i.m_41782_() && i.m_41783_().m_128461_("fragment").equals("collegium_rule")).findFirst().orElseThrow();
        staff.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, page);
        // Using the page from the main hand is what reads it into the character's fragments.
        page.m_41720_().m_7203_(staff.m_284548_(), staff, net.minecraft.world.InteractionHand.MAIN_HAND);
        assertTrue(State.strings(State.get(Host.server()).character("wulf"), "fragments").contains("collegium_rule"), Host.messages(staff).toString());
        // Staff reset the arena for another fight, then take it away, each with an audited reason.
        request("arenaReset", "vharuk_1|the fight is to be held again");
        // A reset clears cooling, so the arena could be fought again.
        assertFalse(arena.m_128471_("cooling"));
        request("arenaRemove", "vharuk_1|the moot has closed this ground");
        // Removal deletes the record itself, and its reason is written to the audit log.
        assertFalse(ShowArenas.all(Host.server()).m_128441_("vharuk_1"));
        assertTrue(Files.readString(game.resolve("world/wending-audit.log")).contains("arena=vharuk_1 reason=the moot has closed this ground"));
    }

    @Test
    @Order(5)
    void manaComesBackAndTheCharacterTheBestiaryAndTheChronicleGoToTheSite() throws Exception {
        // The tag is the character's live state, so setting mana here changes what the server
        // sees.
        CompoundTag wulf = State.get(Host.server()).character("wulf");
        wulf.m_128347_("mana", 50);
        // 1300 ticks, 65 seconds at 20 ticks a second, gives the mana regeneration and the site
        // syncs time to run.
        Host.tick(1300);
        assertTrue(wulf.m_128459_("mana") > 50);
        assertTrue(posted(b -> b.contains("\"action\":\"sync\"") && b.contains("\"character_id\":\"wulf\"")));
        assertTrue(posted(b -> b.contains("\"action\":\"world\"") && b.contains("vharuk")));
        assertTrue(posted(b -> b.contains("\"action\":\"chronicle\"") && b.contains("vharuk")));
    }

    /** Whether the site is posted such a body, within a few seconds of ticking. */
    static boolean posted(Predicate<String> body) throws InterruptedException {
        // At most 150 rounds of one tick and a 20 ms sleep, about three seconds; it returns as
        // soon as any recorded request body matches.
        for (int i = 0; i < 150; i++) {
            if (site.requestsTo("/api/mc/wending").stream().anyMatch(r -> body.test(r.body()))) return true;
            Host.tick(1);
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    @Order(6)
    void aPowerLearnedInTheTreeIsEquippedAndCastWithAFocusItsTollPaidInHealthWithoutMana() {
        CompoundTag wulf = State.get(Host.server()).character("wulf");
        wulf.m_128405_("points", 1);
        request("unlock", "stone_ward");
        assertEquals(0, wulf.m_128451_("points"), "a node of the character's own Bent costs half");
        request("equipPower", "stone_ward");
        request("castPower", "");
        // Without a focus the cast is refused, and the refusal is the latest message.
        assertTrue(Host.messages(staff).get(Host.messages(staff).size() - 1).contains("Use a rod, gauntlet or nearby Ring"));
        // An ash rod in the off hand serves as the focus for the next cast.
        staff.m_21008_(net.minecraft.world.InteractionHand.OFF_HAND, new net.minecraft.world.item.ItemStack(Content.ASH_ROD.get()));
        // With no mana the Toll is paid in health, and the sickness follows.
        wulf.m_128347_("mana", 0);
        float health = staff.m_21223_();
        request("castPower", "");
        assertTrue(staff.m_21023_(Content.STONE_WARD.get()));
        assertTrue(staff.m_21223_() < health);
        assertTrue(staff.m_21023_(Content.TOLL_SICK.get()));
    }

    @Test
    @Order(7)
    void aClerkBoundByStaffGrantsALicenceAndItsSealAndTheCrownBuysWendedGoodsOnlyFromTheLicensed() {
        // A villager spawned two blocks to the staff player's one side serves as the Crown's
        // buyer.
        var crown = net.minecraft.world.entity.EntityType.f_20492_.m_20615_(staff.m_284548_());
        crown.m_6034_(staff.m_20185_() - 2, staff.m_20186_(), staff.m_20189_());
        staff.m_284548_().m_7967_(crown);
        crown.m_6616_().add(new net.minecraft.world.item.trading.MerchantOffer(new net.minecraft.world.item.ItemStack(
                net.minecraft.world.item.Items.f_42018_, 8), net.minecraft.world.item.ItemStack.f_41583_,
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42616_)));
        request("bindNpc", crown.m_20148_() + "|crown");
        // Interacting with the bound Crown comes before the licence attempts below.
        staff.m_36157_(crown, net.minecraft.world.InteractionHand.MAIN_HAND);
        var wended = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42018_, 8);
        // This tag is what marks the stack as wended goods.
        wended.m_41784_().m_128379_("auren_wending_wended", true);
        assertFalse(crown.m_6616_().get(0).m_45355_(wended, net.minecraft.world.item.ItemStack.f_41583_), "the unlicensed may not sell wended goods");
        var clerk = net.minecraft.world.entity.EntityType.f_20492_.m_20615_(staff.m_284548_());
        clerk.m_6034_(staff.m_20185_() + 2, staff.m_20186_(), staff.m_20189_());
        staff.m_284548_().m_7967_(clerk);
        request("licence", "");
        // The licence is refused until a clerk has been spoken to.
        assertTrue(Host.messages(staff).get(Host.messages(staff).size() - 1).contains("Speak to a Collegium clerk first."));
        // Bound with nothing after the UUID; the licence request that follows the interaction then
        // succeeds, so this binding stands as the clerk.
        request("bindNpc", clerk.m_20148_().toString());
        staff.m_36157_(clerk, net.minecraft.world.InteractionHand.MAIN_HAND);
        request("licence", "");
        assertTrue(State.get(Host.server()).character("wulf").m_128471_("licence"));
        // Exactly one seal is handed over with the licence.
        assertEquals(1, staff.m_150109_().m_18947_(Content.SEAL.get()));
        assertTrue(crown.m_6616_().get(0).m_45355_(wended, net.minecraft.world.item.ItemStack.f_41583_));
    }

    @Test
    @Order(8)
    void theForbiddenTurnLeavesAPermanentMarkThatOnlyStaffRemoveWithAReason() throws Exception {
        // Chalk in hand and the view pitched 90 (straight down) set up the draft; the ring menu it
        // opens is the one the cast below reads.
        staff.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(Content.CHALK.get()));
        staff.m_146926_(90);
        // This ring stays in the world, and order 11 finds it again at the staff player's
        // position.
        request("draft", "IVOX");
        RingEntity ring = ((RingMenu) staff.f_36096_).ring;
        // Slot 0 holds the matter the turning consumes.
        ring.inventory.m_6836_(0, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42583_, 4));
        // Preview comes before confirm, and both name the same target block.
        request("preview", "minecraft:stone_bricks", ring.m_58899_());
        request("confirm", "minecraft:stone_bricks", ring.m_58899_());
        CompoundTag wulf = State.get(Host.server()).character("wulf");
        List<String> marks = List.copyOf(State.strings(wulf, "marks"));
        assertEquals(1, marks.size(), Host.messages(staff).toString());
        // Counts LesserFoe entities within 3 blocks; exactly one must have risen.
        assertEquals(1, staff.m_284548_().m_45976_(LesserFoe.class, staff.m_20191_().m_82400_(3)).size(), "a Miswrought stands up");
        // "too short" has 9 characters, under the 10-character reason rule, so the mark stays.
        request("removeMark", "wulf|" + marks.get(0) + "|too short");
        assertEquals(marks, List.copyOf(State.strings(wulf, "marks")));
        request("removeMark", "wulf|" + marks.get(0) + "|the moot forgave this turn");
        assertTrue(State.strings(wulf, "marks").isEmpty());
        assertTrue(Files.readString(game.resolve("world/wending-audit.log")).contains("removed=" + marks.get(0) + " reason=the moot forgave this turn"));
    }

    @Test
    @Order(9)
    void aParentTeachesTheirBentToAChildTheFamilyTreeConfirms() throws Exception {
        // The site's kin data gives this character one child, id 42; teaching 43 is refused
        // because that id is not among the children.
        JsonObject kin = new JsonObject();
        kin.add("children", com.google.gson.JsonParser.parseString("[{\"id\": \"42\", \"name\": \"Eadgyth\"}]"));
        AurenApi.root(site).getAsJsonObject("kin").add("wulf", kin);
        request("teach", "43");
        await(m -> m.contains("The family tree does not confirm that child"));
        request("teach", "42");
        await(m -> m.contains("Your child will inherit your Bent teaching."));
        // Teaching is stored per child id, holding the teacher's Bent.
        assertEquals("Stone", State.get(Host.server()).character("wulf").m_128469_("teaching").m_128461_("42"));
    }

    @Test
    @Order(10)
    void aBookIsBoundIntoTheHouseLibraryForPaperAndInk() {
        var level = staff.m_284548_();
        // The library block goes two blocks along z from the player.
        BlockPos lectern = staff.m_20183_().m_7918_(0, 0, 2);
        level.m_46597_(lectern, AwakeningContent.LIBRARY.get().m_49966_());
        // A page found and read puts a formula in the book.
        staff.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, PageItem.page("stone_shot", false, false, "Aelfric"));
        staff.m_21205_().m_41720_().m_7203_(level, staff, net.minecraft.world.InteractionHand.MAIN_HAND);
        // With no paper or ink in the inventory, the deposit is refused with this message.
        request("libDeposit", "", lectern);
        assertTrue(Host.messages(staff).get(Host.messages(staff).size() - 1).contains("Copying takes a sheet of paper and an ink sac."));
        staff.m_150109_().m_36054_(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42516_));
        staff.m_150109_().m_36054_(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42532_));
        request("libDeposit", "", lectern);
        // Libraries are keyed by House id; 10 and 8 are the NBT tag types for compound and string,
        // used to read the books list and each book's formulas list.
        CompoundTag book = State.get(Host.server()).world("libraries")
                .m_128469_(xyz.fennerix.auren.api.AurenApi.houseId(staff)).m_128437_("books", 10).m_128728_(0);
        assertEquals("Wulf", book.m_128461_("title"));
        assertEquals("stone_shot", book.m_128437_("formulas", 8).m_128778_(0));
        assertEquals(0, staff.m_150109_().m_18947_(net.minecraft.world.item.Items.f_42532_));
        // A copy at the desk that finishes after the ink is used up keeps the paper.
        Config.FEATURES.get("scribe").set(true);
        BlockPos desk = lectern.m_7918_(1, 0, 0);
        level.m_46597_(desk, AwakeningContent.SCRIBE_DESK.get().m_49966_());
        staff.m_150109_().m_36054_(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42516_));
        staff.m_150109_().m_36054_(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42532_));
        request("copy", "stone_shot", desk);
        // Takes one ink from the inventory after the copy has started, so the ink is gone by the
        // time the copy finishes.
        staff.m_150109_().m_36022_(s -> s.m_150930_(net.minecraft.world.item.Items.f_42532_), 1, staff.m_150109_());
        // The copy time in ticks, 20 per second, plus one more second.
        Host.tick(Stations.COPY_SECONDS * 20 + 20);
        Config.FEATURES.get("scribe").set(false);
        assertEquals(1, staff.m_150109_().m_18947_(net.minecraft.world.item.Items.f_42516_), Host.messages(staff).toString());
    }

    @Test
    @Order(11)
    void aRiteMakesAWyrdstoneThatTakesALifeInARingAndOpensTheCrownRoadToTheSilenceAndBack() {
        var level = staff.m_284548_();
        // Running the wyrdstone rite effect puts a stone in the staff player's inventory; the next
        // line finds it by its Wyrdstones id.
        xyz.fennerix.auren.otherworld.OwHooks.riteEffect("wyrdstone", staff, staff.m_20183_(), new CompoundTag(), 1.0, List.of(staff));
        var stone = staff.m_150109_().f_35974_.stream().filter(s -> Wyrdstones.id(s) != null).findFirst().orElseThrow();
        // Relies on the ring drawn in order 8 still standing at the player's feet; the cast fails
        // if that test did not run first.
        RingEntity ring = (RingEntity) level.m_7702_(staff.m_20183_());
        // Slot 35 takes a copy of the stone and the original stack is set to zero, so the stone is
        // moved rather than duplicated.
        ring.inventory.m_6836_(35, stone.m_41777_());
        stone.m_41764_(0);
        ring.inventory.m_6836_(0, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42583_, 4));
        // Opens the ring's menu so the preview and confirm requests act on it.
        staff.m_5893_(ring);
        request("preview", "minecraft:stone_bricks", ring.m_58899_());
        request("confirm", "minecraft:stone_bricks", ring.m_58899_());
        assertTrue(ring.active(), Host.messages(staff).toString());
        // A villager slain in the Wender's own turning ring gives the stone its life.
        var villager = net.minecraft.world.entity.EntityType.f_20492_.m_20615_(level);
        // Spawned at the centre of the ring's block so it dies inside the turning ring.
        villager.m_6034_(ring.m_58899_().m_123341_() + 0.5, ring.m_58899_().m_123342_(), ring.m_58899_().m_123343_() + 0.5);
        level.m_7967_(villager);
        // 1000 damage kills the villager outright; its death is what charges the stone.
        villager.m_6469_(staff.m_269291_().m_269075_(staff), 1000);
        // The stone's charge is 2500 after that one death.
        assertEquals(2500, Wyrdstones.charge(staff, ring.stone()));
        // After 80 ticks the ring is no longer active.
        Host.tick(80);
        assertFalse(ring.active());
        // Saved and loaded again (its chunk reloaded), the stone keeps its slot.
        RingEntity reloaded = new RingEntity(ring.m_58899_(), ring.m_58900_());
        reloaded.m_142466_(ring.m_187482_());
        assertTrue(reloaded.stone().m_150930_(Content.WYRDSTONE.get()));
        // The crown road is taken from this ring and leaves the crown_bound mark.
        request("roadCrown", "", ring.m_58899_());
        assertTrue(State.strings(State.get(Host.server()).character("wulf"), "marks").contains("crown_bound"), Host.messages(staff).toString());
        assertEquals(Silence.DIMENSION, staff.m_9236_().m_46472_());
        // Searches 12 blocks around the player in the Silence for one Listener and one Door.
        var near = staff.m_20191_().m_82400_(12);
        assertEquals(1, staff.m_284548_().m_45976_(Figures.Listener.class, near).size(), "the Listener waits");
        assertEquals(1, staff.m_284548_().m_45976_(Figures.Door.class, near).size());
        // When its scene is done the Wender comes back to where they stood.
        request("cinematicDone", "silence_crown");
        assertEquals(net.minecraft.world.level.Level.f_46428_, staff.m_9236_().m_46472_());
        assertEquals(ring.m_58899_(), staff.m_20183_());
    }

    @Test
    @Order(12)
    void aRipeHarvestTheKeyholesNamingAShrineOfferingAndTheBurnedBookAreWitnessed() throws Exception {
        // A field three blocks along x and z from the player.
        BlockPos field = staff.m_20183_().m_7918_(3, 0, 3);
        // The crop is placed at age 7 and broken at once; a successful break is what records a
        // season.
        staff.m_284548_().m_46597_(field, ((net.minecraft.world.level.block.CropBlock) net.minecraft.world.level.block.Blocks.f_50092_).m_52289_(7));
        assertTrue(staff.f_8941_.m_9280_(field));
        var seasons = State.get(Host.server()).character("wulf").m_128469_("witness").m_128437_("seasons", 8);
        // The seasons list holds exactly one entry: the current season of this level.
        assertEquals(List.of(Witnessings.seasonOf(staff.m_284548_())), seasons.stream().map(t -> t.m_7916_()).toList());
        // Morveth's keyhole takes a name once a character year, and the naming of the dead is kept.
        var keyhole = new net.minecraft.world.item.ItemStack(AwakeningContent.MORVETHS_KEYHOLE.get());
        staff.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, keyhole);
        // Used twice in a row: the first use takes the name, the second gets the quiet message,
        // since a name is taken once a character year.
        staff.f_8941_.m_6261_(staff, staff.m_284548_(), keyhole, net.minecraft.world.InteractionHand.MAIN_HAND);
        staff.f_8941_.m_6261_(staff, staff.m_284548_(), keyhole, net.minecraft.world.InteractionHand.MAIN_HAND);
        assertTrue(State.get(Host.server()).character("wulf").m_128469_("witness").m_128469_("hooks").m_128471_("naming_of_the_dead"));
        assertTrue(Host.messages(staff).containsAll(List.of("The keyhole takes the name.", "[bar] The keyhole is quiet.")));
        // At a patron's shrine Dhruven takes a wended offering and leaves a hunch.
        BlockPos shrine = field.m_7918_(1, 0, 0);
        // A shrine block placed one block from the field.
        staff.m_284548_().m_46597_(shrine, xyz.fennerix.galdor.AurenGaldor.SHRINE.get().m_49966_());
        var wended = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42018_, 2);
        wended.m_41784_().m_128379_("auren_wending_wended", true);
        staff.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, wended);
        // post returns true when a listener cancelled the event, so true means the shrine handled
        // the click.
        assertTrue(net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickBlock(
                staff, net.minecraft.world.InteractionHand.MAIN_HAND, shrine, new net.minecraft.world.phys.BlockHitResult(
                net.minecraft.world.phys.Vec3.m_82512_(shrine), net.minecraft.core.Direction.UP, shrine, false))));
        // Two wended items went in and one is left: the offering takes exactly one.
        assertEquals(1, wended.m_41613_());
        assertTrue(Host.messages(staff).contains("[bar] Your patron leaves you a hunch."));
        // The Wyrdwright's book is burned in a lit furnace, and the burning is audited.
        BlockPos furnace = field.m_7918_(-1, 0, 0);
        staff.m_284548_().m_46597_(furnace, net.minecraft.world.level.block.Blocks.f_50094_.m_49966_()
                .m_61124_(net.minecraft.world.level.block.AbstractFurnaceBlock.f_48684_, true));
        staff.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(AwakeningContent.WYRDWRIGHTS_BOOK.get()));
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickBlock(
                staff, net.minecraft.world.InteractionHand.MAIN_HAND, furnace, new net.minecraft.world.phys.BlockHitResult(
                net.minecraft.world.phys.Vec3.m_82512_(furnace), net.minecraft.core.Direction.UP, furnace, false)));
        assertTrue(staff.m_21205_().m_41619_());
        assertTrue(Files.readString(game.resolve("world/wending-audit.log")).contains("wyrdwright book burned character=wulf"));
    }

    @Test
    @Order(13)
    void whoRefusesOdravansOfferIsGivenTheConfessionAndTheWayToTheWound() {
        // The earlier vharuk arena was removed in order 4; this echo arena is recorded as
        // odravan_echo_1.
        request("arenaPlace", "odravan_echo|the echo is to be met here");
        CompoundTag arena = ShowArenas.record(Host.server(), "odravan_echo_1");
        Host.tick(40);
        var echo = assertInstanceOf(WendingBoss.class, staff.m_284548_().m_8791_(arena.m_128342_("boss_uuid")));
        // 60% of its maximum health brings the offer; the tick after lets that take hold before
        // the next hit.
        echo.m_6469_(staff.m_269291_().m_269075_(staff), echo.m_21233_() * 0.6f);
        Host.tick(1);
        // While the offer stands, a further hit does no harm.
        assertFalse(echo.m_6469_(staff.m_269291_().m_269075_(staff), 10), "untouchable while the offer stands");
        // Refusing sets both flags, gives the confession and ends the fight, as the checks below
        // show.
        request("choice", "refuse");
        CompoundTag wulf = State.get(Host.server()).character("wulf");
        assertTrue(wulf.m_128471_("woundGate") && wulf.m_128471_("refusedKing"));
        assertEquals(1, staff.m_150109_().m_18947_(AwakeningContent.KINGS_CONFESSION.get()));
        assertTrue(arena.m_128471_("cooling"), "the fight ends as refused");
    }

    @Test
    @Order(14)
    void aBrassArmFittedAtTheArtificersBenchFreesTheHandTheTollTook() {
        CompoundTag wulf = State.get(Host.server()).character("wulf");
        // The mark is added to the state directly, without a Toll.
        State.add(wulf, "marks", "offhand");
        var torch = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42000_);
        staff.m_21008_(net.minecraft.world.InteractionHand.OFF_HAND, torch.m_41777_());
        // Within 20 ticks the marked hand drops the torch.
        Host.tick(20);
        assertTrue(staff.m_21206_().m_41619_(), "the marked hand lets go");
        BlockPos bench = staff.m_20183_().m_7918_(-2, 0, 0);
        staff.m_284548_().m_46597_(bench, AwakeningContent.ARTIFICERS_BENCH.get().m_49966_());
        staff.m_150109_().m_36054_(new net.minecraft.world.item.ItemStack(AwakeningContent.BRASS_ARM.get()));
        // Fitting at the bench stores 1000 under arm in the character's brasswork and uses the arm
        // item added just before.
        request("fit", "arm", bench);
        assertEquals(1000, wulf.m_128469_("brasswork").m_128451_("arm"), Host.messages(staff).toString());
        // A fresh copy of the torch, since the first was dropped.
        staff.m_21008_(net.minecraft.world.InteractionHand.OFF_HAND, torch.m_41777_());
        Host.tick(20);
        assertFalse(staff.m_21206_().m_41619_(), "a brass arm holds it");
    }

    @Test
    @Order(15)
    void aWendedOfferingTurnsVharuksFightIntoATrialHeYieldsAtHalfHealth() {
        // The echo arena is removed first; the new vharuk arena again takes the id vharuk_1.
        request("arenaRemove", "odravan_echo_1|the echo has been answered");
        request("arenaPlace", "vharuk|a trial ground for the moot");
        CompoundTag arena = ShowArenas.record(Host.server(), "vharuk_1");
        Host.tick(40);
        var vharuk = assertInstanceOf(WendingBoss.class, staff.m_284548_().m_8791_(arena.m_128342_("boss_uuid")));
        var wended = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42018_, 2);
        wended.m_41784_().m_128379_("auren_wending_wended", true);
        staff.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, wended);
        // Giving Vharuk a wended item turns the fight into a trial.
        staff.m_36157_(vharuk, net.minecraft.world.InteractionHand.MAIN_HAND);
        assertEquals(1, staff.m_21205_().m_41613_(), "one is taken as the offering");
        // Damage far past his health leaves him at exactly half: he yields instead of dying.
        vharuk.m_6469_(staff.m_269291_().m_269075_(staff), 10_000);
        assertEquals(vharuk.m_21233_() * 0.5f, vharuk.m_21223_(), 0.01);
        assertTrue(arena.m_128471_("cooling"), "the trial ends the fight");
    }

    @Test
    @Order(16)
    void theMotherHidesBehindHerFragmentsTheArchivistSetsHisRuleAndTheWyrdwrightsCaptivesAreFreed() {
        // The previous arena is removed before the next is placed, in every step of this test.
        request("arenaRemove", "vharuk_1|the trial is over now");
        request("arenaPlace", "mother|the mother is to be met here");
        Host.tick(40);
        var mother = assertInstanceOf(WendingBoss.class, staff.m_284548_().m_8791_(
                ShowArenas.record(Host.server(), "mother_1").m_128342_("boss_uuid")));
        var hit = staff.m_269291_().m_269075_(staff);
        // 60% of her maximum health raises four fragments within 8 blocks of her.
        mother.m_6469_(hit, mother.m_21233_() * 0.6f);
        Host.tick(1);
        var fragments = staff.m_284548_().m_45976_(LesserFoe.class, mother.m_20191_().m_82400_(8)).stream()
                .filter(f -> f.kind().equals("mother_fragment")).toList();
        assertEquals(4, fragments.size());
        assertFalse(mother.m_6469_(hit, 10), "untouchable while a fragment stands");
        // With every fragment dead she can be hit again; 20% more takes her to 20% of her maximum
        // health and into phase 2.
        fragments.forEach(f -> f.m_6469_(hit, 1000));
        mother.m_6469_(hit, mother.m_21233_() * 0.2f);
        Host.tick(1);
        assertEquals(2, mother.phase());
        assertTrue(Host.messages(staff).contains("[bar] The Mother lets go."));
        // In her last phase a candle offered lets her go: the fight ends, and the rite is witnessed.
        staff.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(net.minecraft.world.level.block.Blocks.f_152482_));
        staff.m_36157_(mother, net.minecraft.world.InteractionHand.MAIN_HAND);
        assertTrue(ShowArenas.record(Host.server(), "mother_1").m_128471_("cooling"), "let go, her fight ends");
        assertTrue(Witnessings.kept(State.get(Host.server()).character("wulf"), "morveth"));
        // The Drowned Archivist writes his rule into his arena's record and says it to those inside.
        request("arenaRemove", "mother_1|the mother has been met");
        request("arenaPlace", "drowned_archivist|the archive is to be met here");
        Host.tick(40);
        String rule = ShowArenas.record(Host.server(), "drowned_archivist_1").m_128461_("rule");
        assertTrue(List.of("no_flame", "heavy_stone").contains(rule), rule);
        assertEquals(rule, Arenas.rule(staff));
        // The announced rule is the translated text of its key.
        assertTrue(Host.messages(staff).contains("[bar] " + net.minecraft.network.chat.Component.m_237115_("auren_wending.archivist.rule." + rule).getString()));
        // The Wyrdwright keeps four captives, and a player's hand frees one.
        request("arenaRemove", "drowned_archivist_1|the archive has been met");
        request("arenaPlace", "wyrdwright|the wyrdwright is to be met here");
        Host.tick(40);
        // Searches 12 blocks around the player for LesserFoe of kind captive; four must stand.
        var captives = staff.m_284548_().m_45976_(LesserFoe.class, staff.m_20191_().m_82400_(12)).stream()
                .filter(f -> f.kind().equals("captive")).toList();
        assertEquals(4, captives.size());
        staff.m_36157_(captives.get(0), net.minecraft.world.InteractionHand.MAIN_HAND);
        // Interacting with a captive removes it from the world.
        assertTrue(captives.get(0).m_213877_());
        assertTrue(Host.messages(staff).contains("[bar] A captive is freed."));
    }

    @Test
    @Order(17)
    void aTableTheConfigNamesNowAndThenHoldsAFragmentPage() {
        Config.FEATURES.get("fragments").set(true);
        Config.FRAGMENT_TABLES.set(List.of("minecraft:blocks/gravel"));
        // 15 in 100 a break (fragments.json): 90 breaks all miss with a chance under 1e-6.
        BlockPos at = staff.m_20183_().m_7918_(0, 0, -40);
        // Each round places the block anew and breaks it; 0.85^90 is about 4.4e-7, so a run with
        // no fragment in 90 breaks is very unlikely.
        for (int i = 0; i < 90; i++) {
            staff.m_284548_().m_46597_(at, net.minecraft.world.level.block.Blocks.f_49994_.m_49966_());
            assertTrue(staff.f_8941_.m_9280_(at));
        }
        Config.FEATURES.get("fragments").set(false);
        // Looks for any dropped fragment within one block of where the block was broken.
        var drops = staff.m_284548_().m_45976_(net.minecraft.world.entity.item.ItemEntity.class, new net.minecraft.world.phys.AABB(at).m_82400_(1));
        assertTrue(drops.stream().anyMatch(d -> d.m_32055_().m_150930_(AwakeningContent.FRAGMENT.get())), drops.size() + " drops");
    }

    @Test
    void everyLegacyPowerHasAFormulaAndTheDataLoaded() {
        // Both data sets must be loaded before the checks below can mean anything.
        assertTrue(Kinds.ready());
        assertTrue(Formulas.ready());
        FormulaSpec ward = Formulas.get("stone_ward");
        // The combination is the verb, Kind, shape and modifiers joined by bars; here the modifier
        // list is empty.
        assertEquals("still|Stone|self|", ward.combination());
        // Looking up that combination built through Grammar returns the same formula.
        assertEquals(ward, Formulas.byCombination(Grammar.combination("still", "Stone", "self", List.of())));
        // The data holds 45 formulas in all.
        assertEquals(45, Formulas.all().size());
    }

    @Test
    void grammarCombinationsIgnoreModifierOrderAndRefuseUnknownWords() {
        // Modifiers in either order give the same combination.
        assertEquals(Grammar.combination("mend", "Wood", "touch", List.of("wider", "further")),
                Grammar.combination("mend", "Wood", "touch", List.of("further", "wider")));
        assertEquals(Grammar.Verb.STILL, Grammar.verb("still"));
        // An unknown shape, like an unknown modifier, throws rather than being dropped.
        assertThrows(IllegalArgumentException.class, () -> Grammar.shape("cube"));
        assertThrows(IllegalArgumentException.class, () -> Grammar.modifier("louder"));
    }

    @Test
    void glyphKeysAreStableAndGradeAGuess() {
        byte[] secret = new byte[32];
        // Builds the key for a secret, a formula id, a length of 4 and 9 glyphs; the loop checks
        // that every glyph lies in 0..8.
        int[] key = GlyphKeys.key(secret, "stone_ward", 4, 9);
        // Building the same inputs a second time gives the same key.
        assertArrayEquals(key, GlyphKeys.key(secret, "stone_ward", 4, 9));
        for (int g : key) assertTrue(g >= 0 && g < 9);
        // A guess equal to the key grades as DISCOVERY.
        assertEquals(GlyphKeys.Grade.DISCOVERY, GlyphKeys.grade(key, key.clone()));
        int[] reversed = {key[3], key[2], key[1], key[0]};
        // Checked only when the reversed key differs from the key, since a key that reads the same
        // both ways could not grade as BACKWARDS.
        if (!java.util.Arrays.equals(reversed, key)) assertEquals(GlyphKeys.Grade.BACKWARDS, GlyphKeys.grade(key, reversed));
        // The last glyph is moved by one modulo 9, so it always differs and the first three still
        // match: three of four grades as MOST.
        int[] three = {key[0], key[1], key[2], (key[3] + 1) % 9};
        assertEquals(GlyphKeys.Grade.MOST, GlyphKeys.grade(key, three));
        // steady marks, position by position, which glyphs of the guess are right.
        assertArrayEquals(new boolean[] {true, true, true, false}, GlyphKeys.steady(key, three));
        // With 9 glyphs only 0..8 are allowed, so the digit 9 makes parse throw.
        assertThrows(IllegalArgumentException.class, () -> GlyphKeys.parse("019", 9));
        assertArrayEquals(new int[] {0, 3, 1}, GlyphKeys.parse("031", 9));
    }

    @Test
    void draftsAndMatterFollowTheirTables() {
        // The four glyphs 0 to 3, encoded, read as Reshape.
        assertEquals("Reshape", Glyphs.purpose(Glyphs.encode(new int[] {0, 1, 2, 3})));
        assertEquals("Mend", Glyphs.purpose("VIXO"));
        // A draft with no entry in the table has no purpose and gives null.
        assertNull(Glyphs.purpose("IIII"));
        // Nine cobblestone at a tenth's loss make eight whole bricks.
        assertEquals(8, Matter.output(900, 100, 0.1));
        // Either of the two ids passes this check, so it does not fix which of them is excluded.
        assertTrue(Matter.excluded("numismatics:cog") || Matter.excluded("somemod:gold_coin"));
        assertFalse(Matter.excluded("minecraft:cobblestone"));
    }
}

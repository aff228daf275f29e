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

/** Wending through the start: a linked player with a character, the staff god commands, and the rules its jobs rest on. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WendingTest {
    @TempDir
    static Path game;
    static WebApp site;
    static ServerPlayer staff;

    @BeforeAll
    static void boot() throws Exception {
        site = WebApp.start();
        JsonObject account = AurenApi.account(site, "acc1", "Aelfric");
        AurenApi.character(site, account, "wulf", "Wulf", "Oak");
        AurenApi.code(site, "ABCDEF", "acc1");
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/auren-common.toml"), "apiBaseUrl = \"" + site.base() + "\"\n"
                + "apiToken = \"" + AurenApi.TOKEN + "\"\n");
        Files.writeString(game.resolve("config/wending-server.toml"), "[features]\nmana = true\nsiteSync = true\nadmin = true\nbosses = true\ncinematics = true\nboss_vharuk = true\n");
        Host.boot(game, false);
        staff = Host.join("Steve", 3);
        Host.type(staff, "/auren link abcdef");
        await(m -> m.contains("Found 1 character"));
        Host.type(staff, "/auren switch Wulf");
        Host.type(staff, "/auren whoami");
        await(m -> m.contains("Wulf"));
    }

    @AfterAll
    static void stop() {
        Host.stop();
        site.stop();
    }

    static String await(Predicate<String> wanted) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            for (String m : Host.messages(staff)) if (wanted.test(m)) return m;
            Host.tick(1);
            Thread.sleep(20);
        }
        throw new AssertionError("no such message in " + Host.messages(staff));
    }

    static String said(String line) {
        int before = Host.messages(staff).size();
        Host.type(staff, line);
        List<String> all = Host.messages(staff);
        return String.join("\n", all.subList(before, all.size()));
    }

    @Test
    @Order(1)
    void godhoodIsGrantedWithAWrittenReasonAuditedAndListed() throws Exception {
        assertTrue(said("/wending god grant Steve short").contains("Give a written reason (10+ characters)."));
        assertEquals("No characters hold godhood.", said("/wending god list"));
        String raised = said("/wending god grant Steve the council agreed at the moot");
        assertTrue(raised.contains("Raised Steve's character wulf to godhood. (The god switch is off: stored, not yet active.)"), raised);
        assertTrue(said("/wending god list").startsWith("Gods (1): wulf"));
        String log = Files.readString(game.resolve("world/wending-audit.log"));
        assertTrue(log.contains("character=wulf godhood=granted reason=the council agreed at the moot"), log);
        assertTrue(said("/wending god revoke Steve the moot undid it again").contains("Unmade Steve's character wulf."));
        assertEquals("No characters hold godhood.", said("/wending god list"));
    }

    @Test
    @Order(2)
    void houseStylesComeFromTheSiteAndTheCharacterIsAskedFor() throws Exception {
        // At the start the House styles are fetched; a colour "#8A2B2B" is kept as an RGB number.
        for (int i = 0; i < 100 && !State.get(Host.server()).houses.m_128441_("wicham"); i++) { Host.tick(1); Thread.sleep(20); }
        assertEquals(0x8A2B2B, State.get(Host.server()).houses.m_128469_("wicham").m_128451_("colour"));
        assertEquals("Stone", State.get(Host.server()).houses.m_128469_("wicham").m_128461_("bent"));
        // With site sync on, the once-a-second pass asks the site for the character; an unknown one (404) is ready.
        for (int i = 0; i < 150 && !Mana.state(staff).m_128471_("siteReady"); i++) { Host.tick(1); Thread.sleep(20); }
        assertTrue(site.requestsTo("/api/mc/wending").stream().anyMatch(r -> r.body().contains("\"character_id\":\"wulf\"")));
        assertTrue(Mana.state(staff).m_128471_("siteReady"));
    }

    @Test
    @Order(3)
    void theStaffBoardIsSentWithEverySwitch() {
        int before = Network.CHANNEL.sent.size();
        Host.type(staff, "/wending admin");
        var board = Network.CHANNEL.sent.subList(before, Network.CHANNEL.sent.size()).stream()
                .filter(m -> m.to() == staff && m.message() instanceof Network.Snapshot)
                .map(m -> ((Network.Snapshot) m.message()).data())
                .filter(t -> t.m_128461_("screen").equals("admin")).findFirst().orElseThrow();
        assertEquals(Config.FEATURES.size(), board.m_128469_("switches").m_128440_());
        assertTrue(board.m_128469_("switches").m_128471_("admin"));
        assertFalse(board.m_128469_("switches").m_128471_("god"));
    }

    @Test
    @Order(4)
    void aStaffPlacedArenaSpawnsItsBossForThePlayerInsideAndItsDefeatIsRecorded() throws Exception {
        Network.CHANNEL.receive(staff, new Network.Request("arenaPlace", "vharuk|a proving ground for the moot",
                BlockPos.f_121853_, "wulf", -1));
        CompoundTag arena = ShowArenas.record(Host.server(), "vharuk_1");
        assertTrue(Files.readString(game.resolve("world/wending-audit.log")).contains("boss=vharuk"));
        Host.tick(40);
        var boss = assertInstanceOf(WendingBoss.class, staff.m_284548_().m_8791_(arena.m_128342_("boss_uuid")));
        assertEquals(600, boss.m_21233_(), 0.01);
        boss.m_6469_(staff.m_269291_().m_269075_(staff), 10_000);
        assertTrue(arena.m_128471_("cooling"));
        assertEquals("wulf", State.get(Host.server()).world("bestiary").m_128469_("vharuk").m_128461_("by"));
    }

    @Test
    void everyLegacyPowerHasAFormulaAndTheDataLoaded() {
        assertTrue(Kinds.ready());
        assertTrue(Formulas.ready());
        FormulaSpec ward = Formulas.get("stone_ward");
        assertEquals("still|Stone|self|", ward.combination());
        assertEquals(ward, Formulas.byCombination(Grammar.combination("still", "Stone", "self", List.of())));
        assertEquals(44, Formulas.all().size());
    }

    @Test
    void grammarCombinationsIgnoreModifierOrderAndRefuseUnknownWords() {
        assertEquals(Grammar.combination("mend", "Wood", "touch", List.of("wider", "further")),
                Grammar.combination("mend", "Wood", "touch", List.of("further", "wider")));
        assertEquals(Grammar.Verb.STILL, Grammar.verb("still"));
        assertThrows(IllegalArgumentException.class, () -> Grammar.shape("cube"));
        assertThrows(IllegalArgumentException.class, () -> Grammar.modifier("louder"));
    }

    @Test
    void glyphKeysAreStableAndGradeAGuess() {
        byte[] secret = new byte[32];
        int[] key = GlyphKeys.key(secret, "stone_ward", 4, 9);
        assertArrayEquals(key, GlyphKeys.key(secret, "stone_ward", 4, 9));
        for (int g : key) assertTrue(g >= 0 && g < 9);
        assertEquals(GlyphKeys.Grade.DISCOVERY, GlyphKeys.grade(key, key.clone()));
        int[] reversed = {key[3], key[2], key[1], key[0]};
        if (!java.util.Arrays.equals(reversed, key)) assertEquals(GlyphKeys.Grade.BACKWARDS, GlyphKeys.grade(key, reversed));
        int[] three = {key[0], key[1], key[2], (key[3] + 1) % 9};
        assertEquals(GlyphKeys.Grade.MOST, GlyphKeys.grade(key, three));
        assertArrayEquals(new boolean[] {true, true, true, false}, GlyphKeys.steady(key, three));
        assertThrows(IllegalArgumentException.class, () -> GlyphKeys.parse("019", 9));
        assertArrayEquals(new int[] {0, 3, 1}, GlyphKeys.parse("031", 9));
    }

    @Test
    void draftsAndMatterFollowTheirTables() {
        assertEquals("Reshape", Glyphs.purpose(Glyphs.encode(new int[] {0, 1, 2, 3})));
        assertEquals("Mend", Glyphs.purpose("VIXO"));
        assertNull(Glyphs.purpose("IIII"));
        // Nine cobblestone at a tenth's loss make eight whole bricks.
        assertEquals(8, Matter.output(900, 100, 0.1));
        assertTrue(Matter.excluded("numismatics:cog") || Matter.excluded("somemod:gold_coin"));
        assertFalse(Matter.excluded("minecraft:cobblestone"));
    }
}

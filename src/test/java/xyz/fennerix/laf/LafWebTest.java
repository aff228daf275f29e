/*
 * Laf through the stand-in server and web app: reading the notice board hands in a finished
 * bring-errand, the reeve pays through the web app's purse and takes the items, and a paid errand
 * is not paid twice; a relic is granted once on the whole server and its finding told as a deed.
 */
package xyz.fennerix.laf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import webapp.AurenApi;
import webapp.WebApp;
import xyz.fennerix.small.Boot;

/**
 * The tests share the server, the web app and Ann; JUnit chooses their order.
 */
class LafWebTest {
    @TempDir
    static Path game;
    static WebApp web;
    static ServerLevel level;
    static ServerPlayer ann;

    @BeforeAll
    static void boot() throws Exception {
        // Writes the toml with 12 pence an errand, plus daegweorc.json, before the host starts. Of
        // the three errands, bread is the one the board test finishes and zombie the one the slay
        // test counts.
        level = Boot.boot(game, "auren-laf.toml", "[daily]\nenabled = true\npencePerErrand = 12\n[relics]\nenabled = true\n[gafol]\nenabled = true\n",
                "auren/laf/daegweorc.json", """
                {"errands": [
                  {"id": "bread", "text": "Bring two loaves.", "kind": "bring", "what": "minecraft:bread", "count": 2},
                  {"id": "hides", "text": "Bring five hides.", "kind": "bring", "what": "minecraft:leather", "count": 5},
                  {"id": "zombie", "text": "Slay a zombie.", "kind": "slay", "what": "minecraft:zombie", "count": 1}]}
                """).m_129783_();
        web = Boot.site;
        ann = Host.join("Ann", 3);
        // mc_uuid ties Ann's site account to her player and the account gets c-ann; Boot.play then
        // makes c-ann active on the server without the link commands.
        JsonObject account = AurenApi.account(web, "a-ann", "Ann");
        account.addProperty("mc_uuid", ann.m_20148_().toString());
        AurenApi.character(web, account, "c-ann", "Ann of Wic", null);
        Boot.play(ann, "c-ann", "Ann of Wic");
    }

    @AfterAll
    static void stop() {
        Boot.stop();
    }

    /**
     * Reads the board as a right-click, then waits up to 200 × 10 ms for a reward request, plus
     * 100 ms and two ticks for the answer to be handled. Once a reward request exists, as on the
     * second read, the loop ends at once and only the fixed wait remains.
     */
    static void readBoard(BlockPos board) throws InterruptedException {
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(ann, InteractionHand.MAIN_HAND, board,
                new BlockHitResult(Vec3.m_82512_(board), Direction.UP, board, false)));
        for (int i = 0; i < 200 && web.requestsTo("/api/mc/reward").size() < 1; i++) Thread.sleep(10);
        Thread.sleep(100);
        Host.tick(2);
    }

    @Test
    void aFinishedErrandIsPaidOnceAndItsItemsTaken() throws Exception {
        BlockPos board = ann.m_20183_().m_7918_(2, 0, 0);
        level.m_7731_(board, AurenLaf.NOTICE_BOARD.get().m_49966_(), 3);
        // Three loaves against the errand's two, so one should stay behind.
        ann.m_150109_().m_150079_(new ItemStack(Items.f_42406_, 3));
        readBoard(board);
        // The purse holds the 12 pencePerErrand from the config.
        assertTrue(Host.messages(ann).contains("The reeve pays you; your purse now holds 12 pence."), Host.messages(ann).toString());
        assertEquals(1, ann.m_150109_().m_18947_(Items.f_42406_), "two loaves handed over");
        readBoard(board);
        // Still one reward request after the second read, so the finished errand is not paid
        // again.
        assertEquals(1, web.requestsTo("/api/mc/reward").size(), "paid once");
        assertTrue(Host.messages(ann).contains("  ✔ Bring two loaves."), Host.messages(ann).toString());
    }

    @Test
    void aRelicIsGrantedOnceAndItsFindingTold() throws Exception {
        var arrow = ForgeRegistries.ITEMS.getValue(new ResourceLocation("auren_laf", "golden_arrow"));
        Host.type(ann, "/laf admin relic grant golden_arrow");
        // The second grant is refused, so the count stays at one.
        Host.type(ann, "/laf admin relic grant golden_arrow");
        assertEquals(1, ann.m_150109_().m_18947_(arrow));
        assertTrue(Relics.isFound(Host.server(), "golden_arrow"));
        assertTrue(Host.messages(ann).contains("not granted: already found, relics are off, or no such relic"), Host.messages(ann).toString());
        JsonArray deeds = (JsonArray) web.state.get("deeds");
        // The array fetched once above is re-read on each pass, so this wait relies on the site
        // adding to that same array; it polls up to 200 × 20 ms.
        for (int i = 0; i < 200 && !deeds.toString().contains("golden_arrow"); i++) Thread.sleep(20);
        // Matching the key in quotes counts only deeds naming golden_arrow exactly; the two grants
        // must leave one.
        var arrows = deeds.asList().stream().filter(d -> d.toString().contains("\"golden_arrow\"")).toList();
        assertEquals(1, arrows.size());
        JsonObject deed = arrows.get(0).getAsJsonObject();
        assertEquals("relic_found", deed.get("kind").getAsString());
        assertEquals("golden_arrow", deed.get("key").getAsString());
        assertEquals("c-ann", deed.get("character_id").getAsString());
    }
    @Test
    void theWeeksGafolIsAskedThenChargedOnceAtTheExactor() throws Exception {
        // Bob's site account holds c-bob in house Oak with rank 2, and his purse starts at 100
        // pence.
        JsonObject account = AurenApi.account(web, "a-bob", "Bob");
        JsonObject rung = new JsonObject();
        rung.addProperty("rank", 2);
        rung.addProperty("name", "Ceorl");
        AurenApi.character(web, account, "c-bob", "Bob of Wic", "Oak").getAsJsonObject("house").add("rung", rung);
        AurenApi.root(web).getAsJsonObject("purses").addProperty("c-bob", 100);
        // This is the code Boot.character would build for Bob: BOB with O as P, padded with Z to
        // six letters.
        AurenApi.code(web, "BPBZZZ", "a-bob");
        ServerPlayer bob = Host.join("Bob", 0);
        // The login's own roster check answers "not linked" first; a late answer would undo the link.
        for (int i = 0; i < 250 && Host.messages(bob).stream().noneMatch(m -> m.contains("link your Auren account")); i++) { Host.tick(1); Thread.sleep(20); }
        Host.type(bob, "/auren link BPBZZZ");
        // Each of these waits ticks once and sleeps 20 ms, up to 250 times.
        for (int i = 0; i < 250 && Host.messages(bob).stream().noneMatch(m -> m.contains("Found ")); i++) { Host.tick(1); Thread.sleep(20); }
        Host.type(bob, "/auren switch Bob of Wic");
        // The switch counts as done once a house id is known for Bob.
        for (int i = 0; i < 250 && xyz.fennerix.auren.api.AurenApi.houseId(bob) == null; i++) { Host.tick(1); Thread.sleep(20); }
        Cow exactor = new Cow(EntityType.f_20557_, level);
        exactor.m_20049_("auren_exactor");
        // The first ask comes without m_20260_(true) set, and the exactor only names the price.
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(bob, InteractionHand.MAIN_HAND, exactor));
        bob.m_20260_(true);
        // With m_20260_(true) set, this second ask is the one expected to pay.
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(bob, InteractionHand.MAIN_HAND, exactor));
        // Waits for the charge request of that payment, then 100 ms and two ticks for its answer
        // to be handled.
        for (int i = 0; i < 200 && web.requestsTo("/api/mc/charge").isEmpty(); i++) Thread.sleep(10);
        Thread.sleep(100);
        Host.tick(2);
        // A third ask after paying only says nothing is owed; the single charge request below
        // shows no second payment.
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(bob, InteractionHand.MAIN_HAND, exactor));
        bob.m_20260_(false);
        var said = Host.messages(bob);
        assertTrue(said.contains("The exactor asks 48 pence for 1 weeks of gafol. Sneak and ask again to pay."), said.toString());
        // 100 − 48 = 52.
        assertTrue(said.contains("The gafol is paid; your purse now holds 52 pence."), said.toString());
        assertTrue(said.contains("Your House owes no gafol this week."), said.toString());
        assertEquals(1, web.requestsTo("/api/mc/charge").size());
    }
    @Test
    void aZombieSlainCountsForTheDaysErrand() {
        var zombie = new net.minecraft.world.entity.monster.Zombie(EntityType.f_20501_, level);
        level.m_7967_(zombie);
        // 100 damage from Ann kills the zombie, which counts toward the slay errand.
        zombie.m_6469_(zombie.m_269291_().m_269075_(ann), 100f);
        assertTrue(Host.messages(ann).contains("[bar] An errand is done: tell the reeve."), Host.messages(ann).toString());
    }
    @Test
    void morgensHatBoundByOneOfItsRungOpensHerEnderChest() throws Exception {
        JsonObject house = new JsonObject();
        house.addProperty("id", "h-wic");
        house.addProperty("name", "Wic");
        JsonObject rung = new JsonObject();
        rung.addProperty("rank", 4);
        house.add("rung", rung);
        // House Wic with rank 4 goes on Ann's first site character; /auren sync should bring it to
        // the server, and the loop waits until a rung is known.
        AurenApi.root(web).getAsJsonObject("accounts").getAsJsonObject("a-ann").getAsJsonArray("characters")
                .get(0).getAsJsonObject().add("house", house);
        Host.type(ann, "/auren sync");
        for (int i = 0; i < 250 && xyz.fennerix.auren.api.AurenApi.rung(ann) == null; i++) { Host.tick(1); Thread.sleep(20); }
        Host.type(ann, "/laf admin relic grant morgens_bottomless_hat");
        var hat = ForgeRegistries.ITEMS.getValue(new ResourceLocation("auren_laf", "morgens_bottomless_hat"));
        ItemStack stack = ann.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(hat)).findFirst().orElseThrow();
        ann.m_21008_(InteractionHand.MAIN_HAND, stack);
        // The hat is bound while Ann holds it and after her rung is known.
        Host.type(ann, "/laf admin relic bind");
        hat.m_7203_(level, ann, InteractionHand.MAIN_HAND);
        // The assertion message reads a ChestMenu as the ender chest, which vanilla opens as a
        // ChestMenu.
        assertTrue(ann.f_36096_ instanceof net.minecraft.world.inventory.ChestMenu, "the hat opens onto the ender chest");
    }
}

/*
 * Dom through the start and the web-app stand-in: a blow between players is a crime recorded once per
 * cooldown and makes the striker wanted; fetters bind a wanted one who yields and pay the bounty, and the
 * fettered cannot fight; the Holm's duel (first blood, yield) and the islet's peace; the Thing's ring,
 * its reading and its vote; a Crown engine placed without a writ, and under one.
 */
package xyz.fennerix.dom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.level.BlockEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import webapp.SmallModsApi;
import xyz.fennerix.small.Boot;

/**
 * The server, the temporary game folder and the four players are static, so all four tests share
 * them; each test works at its own coordinates (near 0, near 1000, near -300/200 and near
 * 500/-500) so one test's players and blocks stay clear of another's.
 */
class DomTest {
    @TempDir
    static Path game;
    static MinecraftServer server;
    static ServerPlayer ann, bob, cyn, dag;

    @BeforeAll
    static void boot() throws Exception {
        // The engines file is written before Boot.boot, so its table is already on disk when the
        // mod starts; its "latin" entry gives the anvil the name "incus", which every engine
        // message in aCrownEngineNeedsAWrit begins with.
        Files.createDirectories(game.resolve("config/auren-dom"));
        Files.writeString(game.resolve("config/auren-dom/engines.json"), "{\"crown\": {\"minecraft:anvil\": 120}, \"latin\": {\"minecraft:anvil\": \"incus\"}}");
        // Each of the six sections (crimes, fetters, thing, holm, engines, writs) is switched on
        // here, and each test below needs at least one of them.
        server = Boot.boot(game, "auren-dom.toml", "[crimes]\nenabled = true\n[fetters]\nenabled = true\n[thing]\nenabled = true\n"
                + "[holm]\nenabled = true\n[engines]\nenabled = true\n[writs]\nenabled = true\n");
        ann = Boot.character("Ann", 2, "ann", "Ann");
        bob = Boot.character("Bob", 0, "bob", "Bob");
        cyn = Boot.character("Cyn", 0, "cyn", "Cyn");
        dag = Boot.character("Dag", 0, "dag", "Dag");
    }

    @AfterAll
    static void stop() { Boot.stop(); }

    /**
     * Only x and z are taken; the height handed on is always 65 and the last two arguments are
     * always zero, which is why the Holm's peg is expected at y 65.
     */
    static void at(ServerPlayer p, double x, double z) { p.m_8999_(server.m_129783_(), x, 65, z, 0, 0); }

    /**
     * Looks a character up by its lower-case id ("bob"), not by the display name the chat lines
     * use.
     */
    static JsonObject standing(String id) { return SmallModsApi.standing(Boot.site, id); }

    /**
     * Checks the whole message history for an exact line, so a line told earlier in the run still
     * counts; to see only the newest reply, the engine test reads the last message instead.
     */
    static boolean told(ServerPlayer p, String line) { return Host.messages(p).contains(line); }

    @Test
    void aBlowIsACrimeOncePerCooldownAndFettersBindTheWanted() throws Exception {
        at(bob, 0.5, 0.5);
        at(cyn, 3.5, 0.5);
        // Bob strikes Cyn twice in a row, 2 damage each time, well inside any cooldown, so the
        // expected count of one crime shows that the second blow is not recorded.
        cyn.m_6469_(cyn.m_269291_().m_269075_(bob), 2f);
        cyn.m_6469_(cyn.m_269291_().m_269075_(bob), 2f);
        Boot.await(() -> told(bob, "The crime of assault is recorded against you."), "the crime recorded");
        // Five ticks pass before counting, so a late second record would have time to show up in
        // the count.
        Host.tick(5);
        assertEquals(1, standing("bob").getAsJsonArray("crimes").size(), "one fight, one crime");
        assertEquals("cyn", standing("bob").getAsJsonArray("crimes").get(0).getAsJsonObject().get("victim_id").getAsString());
        Host.type(bob, "/dom wanted");
        Boot.await(() -> told(bob, "You are wanted by the Crown; the bounty is 100 pence."), "wanted told");

        // Cyn holds two fetters so that using one leaves the 1 checked further down.
        cyn.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(AurenDom.FETTERS.get(), 2));
        // The first try comes while Bob stands, and its refusal is asserted at once rather than
        // awaited.
        cyn.m_36157_(bob, InteractionHand.MAIN_HAND);
        assertTrue(told(cyn, "Bob Oak cannot be fettered: not wanted, or not yielding."), "he stands");
        // Holding sneak through the interaction is what counts as yielding here; it is released
        // straight after because Bob is shared with the other tests.
        bob.setShiftKeyDown(true);
        cyn.m_36157_(bob, InteractionHand.MAIN_HAND);
        bob.setShiftKeyDown(false);
        Boot.await(() -> told(cyn, "Bob Oak is fettered; the bounty of 100 pence is paid."), "the bounty paid");
        assertTrue(told(bob, "Cyn Oak has put you in fetters."));
        assertEquals(1, cyn.m_21120_(InteractionHand.MAIN_HAND).m_41613_());
        // EventBus.post returns true when a handler cancels the event, so true means Bob's attack
        // on Cyn is stopped.
        assertTrue(MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(bob, cyn)), "the fettered cannot fight");
    }

    @Test
    void theHolmsDuelFirstBloodYieldAndTheIsletsPeace() throws Exception {
        // Ann and Dag stand six blocks apart, at x 1040.5 and 1046.5.
        at(ann, 1040.5, 1000.5);
        at(dag, 1046.5, 1000.5);
        Host.type(ann, "/dom holm challenge Dag");
        assertTrue(told(dag, "Ann Oak challenges you to a holmgang. /dom holm accept"));
        Host.type(dag, "/dom holm accept");
        // The expected peg x of 1043 is the whole part of the midpoint 1043.5 of the two x
        // positions, and y 65 comes from the at helper; on failure Ann's full message list is
        // shown.
        assertTrue(told(ann, "The duel has begun. The peg stands at 1043, 65, 1000."), Host.messages(ann).toString());
        dag.m_6469_(dag.m_269291_().m_269075_(ann), 2f);
        assertTrue(told(dag, "Ann Oak draws first blood from Dag Oak: the duel is won."));
        // The first-blood blow leaves Ann with no crime, the opposite of the blow in the first
        // test.
        assertEquals(0, standing("ann").getAsJsonArray("crimes").size(), "a duel blow is lawful");

        // The second duel ends by yielding with no blow struck, so no duel is running when Ann
        // strikes Dag on the islet below.
        Host.type(ann, "/dom holm challenge Dag");
        Host.type(dag, "/dom holm accept");
        Host.type(dag, "/dom holm yield");
        assertTrue(told(ann, "Dag Oak yields: the duel is over."));

        at(ann, 1000.5, 1000.5);
        at(dag, 1002.5, 1000.5);
        dag.m_6469_(dag.m_269291_().m_269075_(ann), 2f);
        assertTrue(told(dag, "Ann Oak struck a blow on the meeting islet: the peace of the Holm is broken."));
        // The breach shows up in the site's law state rather than as a line told to the player, so
        // the test waits for it.
        Boot.await(() -> SmallModsApi.law(Boot.site).getAsJsonArray("breaches").size() == 1, "the breach told");
    }

    @Test
    void theThingReadsACaseToItsRingAndTakesAVote() throws Exception {
        at(ann, -300.5, 200.5);
        // Boot.said returns the command's reply; only its start is fixed, so the rest of the reply
        // may change.
        assertTrue(Boot.said(ann, "/dom thing build north").startsWith("The Thing ring of north is built"));
        assertTrue(Files.readString(game.resolve("config/auren-dom/things.json")).contains("\"north\""));
        SmallModsApi.law(Boot.site).getAsJsonObject("cases").add("7",
                JsonParser.parseString("{\"kind\": \"blood_feud\", \"text\": \"Oak against Ash\"}"));
        Host.type(ann, "/dom thing read 7");
        Boot.await(() -> told(ann, "Case 7, blood feud: Oak against Ash"), "the case read");
        Host.type(ann, "/dom thing vote 7 yes");
        Boot.await(() -> told(ann, "You vote nay on case 7."), "the vote taken");
        // The vote is stored under the voter's id, "ann", inside the case's votes object.
        assertEquals("nay", SmallModsApi.law(Boot.site).getAsJsonObject("cases").getAsJsonObject("7")
                .getAsJsonObject("votes").get("ann").getAsString());
    }

    @Test
    void aCrownEngineNeedsAWrit() throws Exception {
        at(ann, 500.5, -500.5);
        // Two blocks from Ann; Ann holds no writ yet, so this placing is refused and recorded as a
        // crime.
        place(new BlockPos(500, 65, -498));
        assertTrue(told(ann, "incus: you hold no writ for it. This is an unlicensed engine."));
        Boot.await(() -> standing("ann").getAsJsonArray("crimes").size() == 1, "the unlicensed engine recorded");
        // The writ allows one engine, and its island is null.
        standing("ann").add("writs", JsonParser.parseString("[{\"id\": 4, \"engines\": 1, \"island\": null}]"));
        Host.type(ann, "/dom wanted");
        // Placing before Law.STATE, keyed by Ann's UUID, holds the one writ would be judged
        // without it, so the test waits for the writ to arrive.
        Boot.await(() -> Law.STATE.containsKey(ann.m_20148_()) && Law.STATE.get(ann.m_20148_()).has("writs")
                && Law.STATE.get(ann.m_20148_()).getAsJsonArray("writs").size() == 1, "the writ known");
        place(new BlockPos(502, 65, -498));
        assertTrue(told(ann, "incus: entered under your writ."));
        // A third anvil goes past the writ's single engine; only the last message is checked,
        // because the same refusal was already told for the first anvil, so told() would pass
        // either way.
        place(new BlockPos(504, 65, -498));
        List<String> m = Host.messages(ann);
        assertEquals("incus: you hold no writ for it. This is an unlicensed engine.", m.get(m.size() - 1), "the writ is full");
    }

    /**
     * Sets the block in the level before posting the place event, so the handler finds it already
     * there; Ann is always the placer.
     */
    static void place(BlockPos at) {
        server.m_129783_().m_46597_(at, Blocks.f_50322_.m_49966_());
        MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(server.m_129783_(), at, Blocks.f_50322_.m_49966_(), ann));
    }
}

/*
 * Galdor through the start: the shipped tables copied into config/auren/galdor and loaded, a
 * character choosing a lineage (shown to the web app's soul endpoint), the keypad's Key packet
 * working the first art (mana, cooldown, the stage gate), the lock on Iron's Spells weighing a
 * cast by the caster's blood and stage, and godsblood that staff take away staying taken.
 */
package xyz.fennerix.galdor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static xyz.fennerix.small.Boot.said;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;

import host.Host;
import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import webapp.WebApp;
import xyz.fennerix.auren.otherworld.OwHooks;
import xyz.fennerix.galdor.gods.Ladder;
import xyz.fennerix.galdor.net.Net;
import xyz.fennerix.small.Boot;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GaldorTest {
    /**
     * Being static, this one temporary game folder serves every test in the class; the config
     * files and the world live in it.
     */
    @TempDir
    static Path game;
    static WebApp web;
    static ServerPlayer ann;
    static ServerPlayer bob;

    @BeforeAll
    static void boot() throws Exception {
        // Writes config/auren-galdor.toml with every section switched on; the trailing empty
        // string ends the text with a newline. Boot.boot also starts the web app and points
        // auren-common.toml at it.
        Boot.boot(game, "auren-galdor.toml", String.join("\n",
                "[lineages]", "enabled = true", "[arts]", "enabled = true", "[locks]", "enabled = true", "[patrons]", "enabled = true", "[words]", "enabled = true", "[stirring]", "enabled = true", ""));
        web = Boot.site;
        // Ann joins with permission 3 and types every admin command in these tests, including
        // those that change Bob; Bob joins with 0.
        ann = Host.join("Ann", 3);
        bob = Host.join("Bob", 0);
        // Only Ann plays a character from the start; Bob has none until test 7, which the earlier
        // refusals for Bob rely on.
        Boot.play(ann, "c-ann", "Ann of Wic");
        Host.tick(5);
    }

    @AfterAll
    static void stop() {
        Boot.stop();
    }

    @Test
    @Order(1)
    void theShippedTablesAreCopiedAndLoaded() {
        assertTrue(Files.exists(game.resolve("config/auren/galdor/gods.json")));
        // This is the command's whole reply, so the counts of the shipped tables are fixed here;
        // changing those tables means changing this string.
        assertEquals("galdor data reloaded: 8 lineages, 12 gods, 2 paths", said(ann, "/galdor admin reload"));
    }

    @Test
    @Order(2)
    void aCharacterChoosesALineageOnceAndTheSiteIsTold() throws Exception {
        // Bob has no active character, so the command sends him nothing and said returns the empty
        // string.
        assertEquals("", said(bob, "/galdor choose icca"), "no character, no soul, no choice");
        assertEquals("You are of Eadweard's line.", said(ann, "/galdor choose eadweard"));
        // The second choice is refused, so Ann stays of Eadweard's line for every later test.
        assertEquals("Your blood is already chosen.", said(ann, "/galdor choose icca"));
        // The soul request may reach the web app after the command returns, so this polls up to
        // 100 times, 20 ms apart, for about two seconds. If nothing arrives, get(0) throws and the
        // test fails.
        for (int i = 0; i < 100 && web.requestsTo("/api/mc/soul").isEmpty(); i++) Thread.sleep(20);
        JsonObject told = web.requestsTo("/api/mc/soul").get(0).json();
        assertEquals("eadweard", told.get("lineage").getAsString());
        assertEquals("c-ann", told.get("character_id").getAsString());
        // Forty ticks run before the health check, so the bonus need not apply in the same tick as
        // the choice.
        Host.tick(40);
        assertEquals(22.0f, ann.m_21233_(), "Eadweard's blood gives two more health");
    }

    @Test
    @Order(3)
    void theFirstArtKeyAsksStageTwoThenSpendsManaAndCoolsDown() {
        // Ann's stage is still below two here, so the first art is refused and the bar line is the
        // last message she gets.
        Net.CHANNEL.receive(ann, new Net.Key(1));
        assertEquals("[bar] Nothing answers.", last(ann));
        said(ann, "/galdor admin set Ann stage 2");
        float before = MagicData.getPlayerMagicData(ann).getMana();
        // With stage 2 set, the same key now works; mana is compared with the value read just
        // before, not with a fixed cost.
        Net.CHANNEL.receive(ann, new Net.Key(1));
        assertTrue(MagicData.getPlayerMagicData(ann).getMana() < before, "the staff strike drew mana");
        // Pressed again with no tick between, so the cooldown from the strike above has not run
        // out.
        Net.CHANNEL.receive(ann, new Net.Key(1));
        assertEquals("[bar] Not yet: it is still spent.", last(ann));
        // Stage 2 falls short of the second art's stage four, so it gets the same refusal the
        // first art gave below stage two.
        Net.CHANNEL.receive(ann, new Net.Key(2));
        assertEquals("[bar] Nothing answers.", last(ann), "the second art needs stage four");
    }

    @Test
    @Order(4)
    void theLockWeighsAnIronsCastByBloodAndStage() {
        // cancelled is true when a listener cancels the cast; Bob still has no character here.
        assertTrue(cancelled(bob), "no soul, no spell");
        assertTrue(cancelled(ann), "Eadweard's line at stage 2 is short of the path's stage 3");
        // Her lineage is unchanged from test 2; raising her to the path's stage 3 is the only
        // change that lets the next cast through.
        said(ann, "/galdor admin set Ann stage 3");
        assertFalse(cancelled(ann));
        // Bob's last message still comes from his refused cast at the start of this test, since
        // nothing after it was sent to him.
        assertEquals("[bar] Your blood does not answer to this working.", last(bob));
    }

    @Test
    @Order(5)
    void aGodWhoseResonanceIsActedOftenEnoughTakesNoticeUntilRenounced() {
        // Eleven acts of one resonance leave her one short of the god's twelve; the twelfth act
        // follows the check.
        for (int i = 0; i < 11; i++) said(ann, "/galdor admin act Ann crop_planted");
        assertEquals("", Souls.of(ann).patron, "eleven acts are short of the god's twelve");
        said(ann, "/galdor admin act Ann crop_planted");
        assertEquals("thalara", Souls.of(ann).patron, "the first god of that resonance");
        // Once Ann has a patron, an act of another resonance does not replace thalara.
        said(ann, "/galdor admin act Ann stood_in_storm");
        assertEquals("thalara", Souls.of(ann).patron, "one patron at a time");
        assertEquals("You have renounced your patron.", said(ann, "/galdor renounce"));
        // Renouncing leaves the patron field as the empty string, not null.
        assertEquals("", Souls.of(ann).patron);
    }

    @Test
    @Order(6)
    void wordsLearnedFromLeavesAreCarvedOnTheStaffAndCast() {
        for (String w : new String[]{"lif", "self"}) {
            said(ann, "/galdor admin word " + w);
            // Takes the first WORD stack in the inventory; orElseThrow fails the test if the admin
            // command gave no leaf.
            ItemStack leaf = ann.m_150109_().f_35974_.stream().filter(st -> st.m_150930_(AurenGaldor.WORD.get())).findFirst().orElseThrow();
            ann.m_21008_(InteractionHand.MAIN_HAND, leaf);
            leaf.m_41720_().m_7203_(ann.m_284548_(), ann, InteractionHand.MAIN_HAND);
        }
        // Only the first word's message is checked here; that self was learned shows below, when
        // carving lif self succeeds.
        assertTrue(Host.messages(ann).contains("You have learned the word lif."));
        ann.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(AurenGaldor.STAFF.get()));
        // hring was never given as a leaf, so this pair is refused, while lif and self, both
        // learned, carve.
        assertEquals("Those words will not bind together.", said(ann, "/galdor carve lif hring"), "hring is not known");
        assertEquals("The word is carved.", said(ann, "/galdor carve lif self"));
        float before = MagicData.getPlayerMagicData(ann).getMana();
        ann.m_21205_().m_41720_().m_7203_(ann.m_284548_(), ann, InteractionHand.MAIN_HAND);
        // Using the carved staff must cost exactly 25 mana, checked to within 0.01.
        assertEquals(before - 25, MagicData.getPlayerMagicData(ann).getMana(), 0.01f);
        // The cooldown sits on the STAFF item itself.
        assertTrue(ann.m_36335_().m_41519_(AurenGaldor.STAFF.get()), "the staff cools down");
    }

    @Test
    @Order(7)
    void aBlowThatAlmostKillsStirsDormantBloodOnce() {
        // Bob gets an active character with no name, which the lineage choice below needs.
        Boot.play(bob, "c-bob", null);
        said(bob, "/galdor choose icca");
        bob.m_21153_(20);
        // By the assertions, a blow of 10 from 20 leaves ten, which stirs nothing; the 7 after it
        // leaves three and raises Bob's stage from 0 to 1.
        bob.m_6469_(bob.m_269291_().m_269264_(), 10);
        assertEquals(0, Souls.of(bob).stage, "ten left is no near death");
        bob.m_6469_(bob.m_269291_().m_269264_(), 7);
        assertEquals(1, Souls.of(bob).stage);
        assertEquals("Something stirs in your blood: Icca's line.", last(bob));
    }

    @Test
    @Order(8)
    void godsbloodRemovedByStaffIsNotRemadeOnTheNextTick() {
        // Adds godsblood and spark to GaldorConfig.TEST before any of the steps below.
        GaldorConfig.TEST.add("godsblood");
        GaldorConfig.TEST.add("spark");
        said(ann, "/galdor admin set Bob patron thalara");
        said(ann, "/otherworld step Bob godsblood grant a blooded parent for the heir");
        said(ann, "/galdor admin set Ann patron thalara");
        said(ann, "/galdor admin set Ann step 5");
        // Ann becomes Bob's heir through a succession chronicle from c-bob, whose player holds
        // thalara and a granted godsblood step, followed by seal_restored. With the spark, the
        // assertion expects these to make her godsblood.
        OwHooks.chronicle(Host.server(), "succession", "c-ann", "from=c-bob");
        OwHooks.chronicle(Host.server(), "seal_restored", "c-ann", "");
        Host.tick(200);
        assertTrue(Ladder.godsblood(ann), "spark and a deed make the heir godsblood");
        said(ann, "/otherworld step Ann godsblood remove staff takes the blood back");
        // The same 200 ticks that made her godsblood run again, so any ticking that remade the
        // removed blood would show here.
        Host.tick(200);
        assertFalse(Ladder.godsblood(ann), "the removal holds");
    }

    /**
     * Posts a pre-cast event for the player and returns Forge's post result, which is true when a
     * listener cancelled it.
     */
    static boolean cancelled(ServerPlayer p) {
        return MinecraftForge.EVENT_BUS.post(new SpellPreCastEvent(p));
    }

    /**
     * Returns the empty string when the player was sent nothing, whereas Boot.last would throw on
     * the empty list.
     */
    static String last(ServerPlayer p) {
        List<String> all = Host.messages(p);
        return all.isEmpty() ? "" : all.get(all.size() - 1);
    }
}

/*
 * Spraec through the start: speech carries by its range and in the speaker's tongue (scrambled for a
 * listener who does not know it, plain once taught), a whisper unheard is noted; a speaking horn
 * carries a voice farther through the voice-chat stand-in's distance event, and a staff voice speaks
 * through an NPC's throat to those near it.
 */
package xyz.fennerix.spraec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static xyz.fennerix.small.Boot.last;

import java.nio.file.Path;

import host.Host;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.fennerix.small.Boot;

class SpraecTest {
    @TempDir
    static Path game;
    static MinecraftServer server;
    static ServerPlayer ann, bob, cyn;

    @BeforeAll
    static void boot() throws Exception {
        // The property is set before Boot.boot, so it is already in place while the server starts.
        System.setProperty("auren.spraec.test", "true");
        // The config turns on local speech, tongues, the horn and the throat; hornRange 96.0 is
        // the figure the horn test later expects to find in the test log.
        server = Boot.boot(game, "auren-spraec.toml",
                "[local]\nenabled = true\n[tongues]\nenabled = true\n[voice]\nhorn = true\nhornRange = 96.0\nthroat = true\n");
        // Ann is given 2 where Bob and Cyn get 0, and Ann is the one who types every /tongue and
        // /spraec command in the tests.
        ann = Boot.character("Ann", 2, "ann", "Ann");
        bob = Boot.character("Bob", 0, "bob", "Bob");
        cyn = Boot.character("Cyn", 0, "cyn", "Cyn");
        // The three characters share y 65 and z 0.5 and differ only in x: 0.5, 10.5 and 200.5. Bob
        // is therefore ten blocks from Ann and within her speech, and Cyn is two hundred away and
        // out of it.
        ann.m_8999_(server.m_129783_(), 0.5, 65, 0.5, 0, 0);
        bob.m_8999_(server.m_129783_(), 10.5, 65, 0.5, 0, 0);
        cyn.m_8999_(server.m_129783_(), 200.5, 65, 0.5, 0, 0);
    }

    @AfterAll
    static void stop() { Boot.stop(); }

    @Test
    void speechCarriesByRangeAndInTheSpeakersTongue() {
        // Ann has to know the old tongue before she can switch her speech to it on the next line.
        Boot.said(ann, "/tongue teach Ann old");
        assertEquals("You speak the old tongue now.", Boot.said(ann, "/tongue old"));
        // Cyn's message count is taken before Ann speaks, so the later equality shows that nothing
        // new reached her.
        int cynHeard = Host.messages(cyn).size();
        Host.type(ann, "hello there friends");
        // The speaker reads her own words plain, tagged with the tongue's name.
        assertEquals("<Ann Oak> [the old tongue] hello there friends", last(ann));
        assertTrue(last(bob).startsWith("<Ann Oak> [the old tongue] "));
        // Bob sees the same prefix, but the words after it differ, because he does not know the
        // tongue.
        assertNotEquals(last(ann), last(bob), "scrambled for one who does not know it");
        assertEquals(cynHeard, Host.messages(cyn).size(), "too far to hear");
        // Once Bob is taught the tongue, the same line reaches both of them identically.
        Boot.said(ann, "/tongue teach Bob old");
        Host.type(ann, "hello there friends");
        assertEquals(last(ann), last(bob));
        // A leading ~ makes the line a whisper. Even Bob, at ten blocks, is too far to hear it, so
        // Ann is told that no one heard.
        Host.type(ann, "~psst");
        assertEquals("[bar] No one is close enough to hear your whisper.", last(ann));
        // Lines in double parentheses reach Cyn at two hundred blocks, tagged [OOC] and left
        // unscrambled.
        Host.type(ann, "((brb))");
        assertEquals("[OOC] Ann: brb", last(cyn), "out of character reaches everyone, plainly");
    }

    @Test
    void aSpeakingHornCarriesTheVoiceFarther() {
        // Bob gets a test mic event before and after he holds the horn, and only the log read
        // after the second one is checked.
        Boot.said(ann, "/spraec test mic Bob 2");
        Boot.said(ann, "/spraec horn give Bob");
        // Takes the first stack in that Bob list that Horn::is accepts, and throws if the give
        // command put none there.
        var horn = bob.m_150109_().f_35974_.stream().filter(Horn::is).findFirst().orElseThrow();
        bob.m_21008_(InteractionHand.MAIN_HAND, horn);
        // A few ticks pass so the held horn takes effect before the second mic event.
        Host.tick(5);
        Boot.said(ann, "/spraec test mic Bob 2");
        String heard = Boot.said(ann, "/spraec test heard");
        // The logged distance must be the configured hornRange of 96.0.
        assertTrue(heard.contains("TEST distance Bob 96.0"), heard);
        assertTrue(heard.contains("TEST connection Bob installed connected"), heard);
    }

    @Test
    void aStaffVoiceSpeaksThroughAThroat() {
        // A Villager is made in Bob's level and placed at x 12.5, two blocks past Bob, so he is
        // near it while Cyn stays far.
        Villager npc = EntityType.f_20492_.m_20615_(bob.m_284548_());
        npc.m_7678_(12.5, 65, 0.5, 0, 0);
        bob.m_284548_().m_7967_(npc);
        // The throat command takes the villager's id as m_20148_ gives it, and answers by naming
        // where Ann's voice now comes from.
        assertTrue(Boot.said(ann, "/spraec throat " + npc.m_20148_()).startsWith("Your voice now comes from "));
        Boot.said(ann, "/spraec test mic Ann 3");
        String heard = Boot.said(ann, "/spraec test heard");
        assertTrue(heard.contains("TEST carried Ann 3"), heard);
        // Bob hears Ann through the villager's entity; the log names that entity and a distance of
        // 48.0.
        assertTrue(heard.contains("TEST heard Bob 3 ") && heard.contains("entity=" + npc.m_20148_() + " distance=48.0"), heard);
        assertTrue(!heard.contains("TEST heard Ann") && !heard.contains("TEST heard Cyn"), "not the speaker, not the far");
        // Turning the throat off afterwards leaves Ann's voice as it was for any later test.
        assertEquals("Your voice is your own again.", Boot.said(ann, "/spraec throat off"));
    }
}

/*
 * Wund through the start and the web-app stand-in: a killing blow downs a character instead, the
 * downed cannot fight or build, a bandage raises them; a sneak-strike finishes them and the site
 * judges the death; then the rules: the unsaveable deaths, the veto, the characterless.
 */
package xyz.fennerix.wund;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.google.gson.JsonObject;

import host.Host;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import webapp.SmallModsApi;
import xyz.fennerix.small.Boot;

/**
 * The game is booted once for the class and bob strikes every blow, so each test downs a different
 * victim; ann, cyn and hal are each downed only once, and nothing here resets a downed state
 * between tests.
 */
class WundTest {
    @TempDir
    static Path game;
    static ServerPlayer ann, bob, cyn;

    @BeforeAll
    static void boot() throws Exception {
        // riseHealth = 6 is the value a bandaged character rises with, which the first test reads
        // back after the bandage.
        Boot.boot(game, "auren-wund.toml", "[wounds]\nenabled = true\nbleedSeconds = 60\nriseHealth = 6\n");
        ann = Boot.character("Ann", 0, "ann", "Ann");
        bob = Boot.character("Bob", 0, "bob", "Bob");
        cyn = Boot.character("Cyn", 0, "cyn", "Cyn");
    }

    @AfterAll
    static void stop() { Boot.stop(); }

    @Test
    void aKillingBlowDownsAndABandageRaises() {
        // A 100-point blow credited to bob is the killing blow; the victim is to be held at 1 and
        // downed instead of dying.
        ann.m_6469_(ann.m_269291_().m_269075_(bob), 100f);
        assertTrue(WundApi.downed(ann.m_20148_()));
        assertEquals(1f, ann.m_21223_());
        assertTrue(Host.messages(bob).contains("Ann Oak is down and bleeding nearby."), Host.messages(bob).toString());
        // EVENT_BUS.post returns true when a listener cancelled the event, so this asserts that an
        // attack by the downed ann is cancelled.
        assertTrue(MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(ann, bob)), "the downed do not fight");
        // Two bandages are given so that the count of 1 left afterwards shows exactly one is spent
        // per raising.
        bob.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(AurenWund.BANDAGE.get(), 2));
        bob.m_36157_(ann, InteractionHand.MAIN_HAND);
        assertFalse(WundApi.downed(ann.m_20148_()));
        assertEquals(6f, ann.m_21223_());
        assertEquals(1, bob.m_21120_(InteractionHand.MAIN_HAND).m_41613_());
        assertTrue(Host.messages(ann).contains("Bob Oak has bound your wounds."));
    }

    @Test
    void aSneakStrikeFinishesAndTheSiteJudgesTheDeath() throws Exception {
        // Cyn's site standing is flagged doomed before the blow, so the death the site later
        // judges is one she will not rise from, as the awaited message says.
        SmallModsApi.standing(Boot.site, "cyn").addProperty("doomed", true);
        cyn.m_6469_(cyn.m_269291_().m_269075_(bob), 100f);
        assertTrue(WundApi.downed(cyn.m_20148_()));
        // Sneaking is switched on only around the posted attack and off again, so bob's later
        // blows in other tests are plain blows, not sneak-strikes.
        bob.setShiftKeyDown(true);
        MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(bob, cyn));
        bob.setShiftKeyDown(false);
        assertFalse(WundApi.downed(cyn.m_20148_()));
        // The site judges the death away from the calling thread, so the test polls with
        // Boot.await for bob's message instead of checking at once.
        Boot.await(() -> Host.messages(bob).contains("Cyn Oak has died, and will not rise again."), "the death judged");
        JsonObject death = SmallModsApi.law(Boot.site).getAsJsonArray("deaths").get(0).getAsJsonObject();
        assertEquals("cyn", death.get("character_id").getAsString());
        assertTrue(Host.messages(cyn).contains("Your character is gone. An heir may take up the name on the site."));
    }

    @Test
    void theUnsaveableTheVetoedAndTheCharacterlessDieOutright() throws Exception {
        // Host.join alone gives a player with no character, so the blow kills him outright.
        ServerPlayer dan = Host.join("Dan", 0);
        dan.m_6469_(dan.m_269291_().m_269075_(bob), 100f);
        assertFalse(WundApi.downed(dan.m_20148_()), "no character, no wound");
        ServerPlayer fay = Boot.character("Fay", 0, "fay", "Fay");
        // generic_kill is the damage type /kill uses; it must never leave a wound.
        fay.m_6469_(new DamageSource("generic_kill"), 100f);
        assertFalse(WundApi.downed(fay.m_20148_()), "/kill is never a wound");
        ServerPlayer gil = Boot.character("Gil", 0, "gil", "Gil");
        // The veto matches only gil struck by bob, so other victims of bob stay downable; it is
        // left registered after this test.
        WundApi.NOT_DOWNED.add((victim, killer) -> victim == gil && killer == bob);
        gil.m_6469_(gil.m_269291_().m_269075_(bob), 100f);
        assertFalse(WundApi.downed(gil.m_20148_()), "vetoed");
    }

    @Test
    void theDownedKilledByCommandAreNoLongerDowned() throws Exception {
        ServerPlayer hal = Boot.character("Hal", 0, "hal", "Hal");
        hal.m_6469_(hal.m_269291_().m_269075_(bob), 100f);
        assertTrue(WundApi.downed(hal.m_20148_()));
        // A downed character killed by command must have both the downed state and the stored
        // bleed deadline cleared, or they would still be bleeding after respawn.
        hal.m_6469_(new DamageSource("generic_kill"), 100f);
        assertFalse(WundApi.downed(hal.m_20148_()), "no stale bleed after the respawn");
        // A stored AurenDownedUntil of 0 shows no bleed deadline survives the death.
        assertEquals(0L, hal.getPersistentData().m_128454_("AurenDownedUntil"));
    }
}

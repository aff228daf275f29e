/*
 * Villager life through the stand-in server: a villager named on joining, the talk panel sent on a
 * sneaking right-click, a greeting once a day, gifts scored by the item tags once a day, a proposal
 * with the ring, and a child whose recorded sex is the baby's own.
 */
package xyz.fennerix.villagers.life;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.Host;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import xyz.fennerix.villagers.AurenVillagers;
import xyz.fennerix.villagers.net.C2SAction;
import xyz.fennerix.villagers.net.Net;
import xyz.fennerix.villagers.net.S2CTalk;

/**
 * Each test spawns its villager at its own offset from Ann, so no two share a spot, and hearts are
 * set by command before they matter.
 */
class LifeTest {
    @TempDir
    static Path game;
    static ServerLevel level;
    static ServerPlayer ann;
    static JsonObject lang;

    @BeforeAll
    static void boot() throws Exception {
        level = Host.boot(game, false).m_129783_();
        ann = Host.join("Ann", 2);
        // The lang file is read once so that said() can compare against the real text of the
        // villager lines.
        try (var in = LifeTest.class.getResourceAsStream("/assets/auren_villagers/lang/en_us.json")) {
            lang = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    @AfterAll
    static void stop() {
        Host.stop();
    }

    /**
     * dx places the villager along the first axis, always one block off Ann on the third.
     */
    static Villager villager(double dx) {
        Villager v = EntityType.f_20492_.m_20615_(level);
        v.m_6034_(ann.m_20185_() + dx, ann.m_20186_(), ann.m_20189_() + 1);
        level.m_7967_(v);
        return v;
    }

    /** Sneaking right-click with what the player holds in the main hand. */
    static void rightClick(Villager v, ItemStack held) {
        // The very stack passed in goes into Ann's hand, so what the handler leaves there is read
        // afterwards from the hand.
        ann.m_21008_(InteractionHand.MAIN_HAND, held);
        ann.setShiftKeyDown(true);
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(ann, InteractionHand.MAIN_HAND, v));
        // Dropped straight after, so no later action counts as sneaking.
        ann.setShiftKeyDown(false);
    }

    /** The last talk panel Ann was sent. */
    static S2CTalk panel() {
        // Scans the sent list from the newest end and stops at the first talk message addressed to
        // Ann by identity.
        List<SimpleChannel.Sent> sent = Net.CHANNEL.sent;
        for (int i = sent.size() - 1; i >= 0; i--)
            if (sent.get(i).to() == ann && sent.get(i).message() instanceof S2CTalk t) return t;
        throw new AssertionError("no talk panel sent");
    }

    /** Whether Ann was told one of the three variants of a villager's line. */
    static boolean said(String line) {
        // Keys run .0 to .2 after the line name, and any message Ann received, from any test,
        // matches if it contains one.
        for (int v = 0; v < 3; v++) {
            String text = lang.get("auren_villagers.say." + line + "." + v).getAsString();
            if (Host.messages(ann).stream().anyMatch(m -> m.contains(text))) return true;
        }
        return false;
    }

    static int hearts(Villager v) {
        return LifeCapability.of(v).orElseThrow().hearts(Keys.of(ann));
    }

    @Test
    void aVillagerIsNamedAndTalksOnceADay() {
        Villager v = villager(1);
        VillagerLife life = LifeCapability.of(v).orElseThrow();
        // Spawning alone initialises the life data, with no tick in between.
        assertTrue(life.isInitialised());
        assertEquals(life.fullName(), v.m_7755_().getString(), "the name tag shows the generated name");

        rightClick(v, ItemStack.f_41583_);
        S2CTalk talk = panel();
        assertEquals(v.m_19879_(), talk.entityId());
        assertEquals(life.fullName(), talk.name());
        // A new villager has no profession, shown by the ".none" key.
        assertEquals("entity.minecraft.villager.none", talk.professionKey());

        int before = hearts(v);
        // receive feeds the action in as if Ann's client had sent it.
        Net.CHANNEL.receive(ann, new C2SAction(v.m_19879_(), Action.GREET));
        assertTrue(hearts(v) >= before, "a greeting never costs hearts");
        assertTrue(said("greet.ok") || said("greet.fail"));
        assertFalse(said("again"));
        Net.CHANNEL.receive(ann, new C2SAction(v.m_19879_(), Action.GREET));
        // A second greeting on the same day gets the "again" line, and bit 1 of the newest panel's
        // mask marks the greeting as used.
        assertTrue(said("again"), "the second greeting of the day is a snub");
        assertTrue((panel().usedMask() & 1) != 0, "the panel shows the greeting used");
    }

    @Test
    void giftsAreScoredByTheTagsOnceADay() {
        Villager v = villager(-1);
        // Hearts are set to 0 first so that the gift's effect reads as an absolute 8.
        Host.type(ann, "/aurenvillagers hearts " + v.m_20149_() + " Ann 0");
        rightClick(v, new ItemStack(Items.f_42616_, 2));
        // Of the two emeralds only one is taken, and it scores 8.
        assertEquals(8, hearts(v), "an emerald is liked by everyone");
        assertEquals(1, ann.m_21205_().m_41613_(), "the gift is taken");
        assertTrue(said("gift.like"));

        rightClick(v, ann.m_21205_());
        assertEquals(8, hearts(v));
        // The second gift on the same day is refused: hearts stay at 8 and the one emerald
        // remains.
        assertEquals(1, ann.m_21205_().m_41613_(), "a second gift the same day is kept");
        assertTrue(said("gift.again"));
    }

    @Test
    void aRingWedsAndAChildIsBornToTheMarriage() {
        Villager v = villager(2);
        ItemStack ring = new ItemStack(AurenVillagers.BETROTHAL_RING.get());
        // At 50 hearts the proposal is too soon and costs 5, leaving 45; at 100 it succeeds.
        Host.type(ann, "/aurenvillagers hearts " + v.m_20149_() + " Ann 50");
        rightClick(v, ring);
        assertTrue(said("propose.too_soon"));
        assertEquals(45, hearts(v), "a refused proposal costs five hearts");
        assertEquals(1, ann.m_21205_().m_41613_(), "and keeps the ring");

        Host.type(ann, "/aurenvillagers hearts " + v.m_20149_() + " Ann 100");
        rightClick(v, ann.m_21205_());
        String name = v.m_7755_().getString();
        assertTrue(Host.messages(ann).contains("You and " + name + " are wed."));
        // The ring leaves Ann's hand and the panel now marks her as spouse.
        assertTrue(ann.m_21205_().m_41619_(), "the ring is given");
        assertTrue(panel().spouse());

        // Villagers within 4 blocks of the parent's box are counted before and after the CHILD
        // action, so exactly one new villager must appear.
        int before = level.m_6443_(Villager.class, v.m_20191_().m_82400_(4), e -> true).size();
        Net.CHANNEL.receive(ann, new C2SAction(v.m_19879_(), Action.CHILD));
        List<Villager> near = level.m_6443_(Villager.class, v.m_20191_().m_82400_(4), e -> e.m_6162_());
        assertEquals(before + 1, level.m_6443_(Villager.class, v.m_20191_().m_82400_(4), e -> true).size());
        assertEquals(1, near.size(), "one baby stands by its parent");
        Villager baby = near.get(0);
        // Ann's first child record names the baby's UUID, and its sex and name match the baby's
        // own life data.
        Children.Child child = Children.get(Host.server()).of(Keys.of(ann)).get(0);
        assertEquals(baby.m_20148_(), child.villager());
        VillagerLife babyLife = LifeCapability.of(baby).orElseThrow();
        assertEquals(child.female(), babyLife.isFemale(), "the record and the baby agree on its sex");
        assertEquals(child.name(), babyLife.fullName());
        assertTrue(Host.messages(ann).contains("A child is born: " + child.name() + "."));

        Net.CHANNEL.receive(ann, new C2SAction(v.m_19879_(), Action.CHILD));
        // A second CHILD right away is refused by the cooldown.
        assertTrue(said("child.too_soon"), "the next child waits for the cooldown");

        // The baby's death, from a level-made damage source, removes the child record.
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(baby, level.m_269111_().m_269264_()));
        assertTrue(Host.messages(ann).contains("Your child " + child.name() + " has died."));
        assertTrue(Children.get(Host.server()).of(Keys.of(ann)).isEmpty());
        // The spouse's death ends the marriage, and Ann is told she is widowed.
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(v, level.m_269111_().m_269264_()));
        assertTrue(Host.messages(ann).contains(name + " has died. You are widowed."));
        assertTrue(Marriages.get(Host.server()).spouseOf(Keys.of(ann)).isEmpty(), "the marriage ends");
    }

    @Test
    void aBlowFromThePlayerCostsHeartsAndOneFromElsewhereDoesNot() {
        Villager v = villager(-2);
        Host.type(ann, "/aurenvillagers hearts " + v.m_20149_() + " Ann 50");
        MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(v, ann.m_269291_().m_269075_(ann), 1f));
        // A hurt event from Ann's damage source drops hearts from 50 to 40; one from a level-made
        // source leaves them at 40.
        assertEquals(40, hearts(v), "the configured penalty is ten");
        MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(v, level.m_269111_().m_269264_(), 1f));
        assertEquals(40, hearts(v));
    }
}

/*
 * Laf through the stand-in server: a hoard chest opened is rolled once and handed over after its
 * delay, skill xp laid in the way blot's forge rites do (LafApi by reflection) raises the level,
 * and the guarded-ore rule that the admin command asks.
 */
package xyz.fennerix.laf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import host.Host;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import xyz.fennerix.small.Boot;

/**
 * No order is set, so JUnit chooses it. The tests share one server, Ann and the laf data, so each
 * assertion must hold whichever test ran first, as the zero bread count and the single waiting
 * roll do.
 */
class LafTest {
    @TempDir
    static Path game;
    static ServerLevel level;
    static ServerPlayer ann;

    @BeforeAll
    static void boot() throws Exception {
        // The toml and the table are written by hand and the host is started directly, so no web
        // app runs in this class.
        Path config = Files.createDirectories(game.resolve("config/auren/laf"));
        Files.writeString(game.resolve("config/auren-laf.toml"),
                "[craeft]\nenabled = true\n[hord]\nenabled = true\n[ores]\nenabled = true\n[enchants]\nenabled = true\n");
        // Only the lytel table has an item: two rolls of bread with a minimum of three. One lytel
        // chest therefore yields the 2 × 3 = 6 loaves the later assertions expect when each roll
        // gives three.
        Files.writeString(config.resolve("hord.json"), """
                {"lytel": {"rolls": 2, "word": 0, "fragment": 0, "relic": 0,
                           "items": [{"item": "minecraft:bread", "weight": 1, "min": 3}]},
                 "god": {"items": []}, "micel": {"items": []}, "cynelic": {"items": []}}
                """);
        // false is Host.boot's client flag, as Boot passes it; the level kept here is the one
        // every test places things in.
        level = Host.boot(game, false).m_129783_();
        ann = Host.join("Ann", 3);
        // Sets c-ann as Ann's active character on the server directly, with no site link.
        Boot.play(ann, "c-ann", "Ann of Wic");
    }

    @AfterAll
    static void stop() {
        // Uses Host.stop rather than Boot.stop, since no site was started.
        Host.stop();
    }

    @Test
    void aHoardChestIsRolledOnceAndHandedOverAfterItsDelay() {
        // Hord.chest(0) must be the lytel chest, since only that table can give the six loaves
        // asserted below.
        ann.m_21008_(InteractionHand.MAIN_HAND, Hord.chest(0));
        ann.m_21205_().m_41720_().m_7203_(level, ann, InteractionHand.MAIN_HAND);
        assertTrue(ann.m_21205_().m_41619_(), "the chest is spent");
        assertEquals(1, LafData.get(Host.server()).rolled.size(), "rolled once, waiting");
        assertEquals(0, ann.m_150109_().m_18947_(Items.f_42406_));
        // Delivery must land within these 41 ticks; before them Ann held no bread.
        Host.tick(41);
        assertEquals(6, ann.m_150109_().m_18947_(Items.f_42406_), "two rolls of three loaves");
        assertTrue(LafData.get(Host.server()).rolled.isEmpty(), "the record is gone once delivered");
    }

    @Test
    void xpLaidInByReflectionRaisesTheSkill() throws Exception {
        assertEquals(0, Craeft.level(ann, "smithing"));
        // Works by name and parameter types, so renaming gain or level, or changing their
        // parameters, breaks these lookups just as it would for any caller using reflection.
        Class.forName("xyz.fennerix.laf.LafApi")
                .getMethod("gain", ServerPlayer.class, String.class, int.class)
                .invoke(null, ann, "smithing", 4000);
        int level = (int) Class.forName("xyz.fennerix.laf.LafApi")
                .getMethod("level", ServerPlayer.class, String.class).invoke(null, ann, "smithing");
        // 40 × 10² = 4000, so 4000 xp is exactly level 10; level 11 would need 40 × 121 = 4840.
        assertEquals(10, level, "4000 xp at 40 per level squared");
        assertTrue(Host.messages(ann).contains("Your smithing rises to 10."), Host.messages(ann).toString());
        // juggling is not one of the six skills, so its xp counts for nothing.
        LafApi.gain(ann, "juggling", 4000);
        assertEquals(0, Craeft.level(ann, "juggling"), "only the six skills earn");
    }

    @Test
    void oreIsAllowedOnlyInChunksWhollyPastTheOldWorldsEdge() {
        // In 16-block chunks, 12399 lies in 12384 to 12399 and 12400 starts the next chunk. On the
        // other side, -12385 shares the chunk -12400 to -12385, while -12401 lies in -12416 to
        // -12401. Each pair therefore straddles a chunk edge.
        Host.type(ann, "/laf admin ore 12399 0");
        Host.type(ann, "/laf admin ore 12400 0");
        Host.type(ann, "/laf admin ore -12385 5");
        Host.type(ann, "/laf admin ore -12401 5");
        assertTrue(Host.messages(ann).contains("ore at 12399, 0: refused"), Host.messages(ann).toString());
        assertTrue(Host.messages(ann).contains("ore at 12400, 0: allowed"));
        assertTrue(Host.messages(ann).contains("ore at -12385, 5: refused"));
        assertTrue(Host.messages(ann).contains("ore at -12401, 5: allowed"));
    }
    @Test
    void aBladeOfGledhandSetsWhatItStrikesAlight() {
        ItemStack sword = new ItemStack(Items.f_42383_);
        sword.m_41663_(Enchants.GLEDHAND.get(), 2);
        ann.m_21008_(InteractionHand.MAIN_HAND, sword);
        Cow cow = new Cow(EntityType.f_20557_, level);
        level.m_7967_(cow);
        cow.m_6469_(cow.m_269291_().m_269075_(ann), 2f);
        // Two levels at two seconds each: 2 × 2 × 20 ticks = 80.
        assertEquals(80, cow.m_20094_(), "two levels, four seconds of fire");
    }
    @Test
    void aNihtsceaduHelmSeesInTheNight() throws InterruptedException {
        ItemStack helm = new ItemStack(Items.f_42383_);
        helm.m_41663_(Enchants.NIHTSCEADU.get(), 1);
        ann.m_8061_(net.minecraft.world.entity.EquipmentSlot.HEAD, helm);
        // Her character is a human on her roster, as a switch leaves it, so auren's race sweep runs for her.
        var human = new xyz.fennerix.auren.roster.RosterCharacter();
        human.id = "c-ann";
        human.race = "human";
        var roster = new xyz.fennerix.auren.roster.PlayerRoster();
        roster.characters.add(human);
        xyz.fennerix.auren.AurenServer.rosters().put(ann.m_20148_(), roster);
        level.m_8615_(18000);
        // Boot.until ticks up to 200 times, 10 ms apart, and fails if night vision never appears.
        Boot.until(200, () -> ann.m_21023_(net.minecraft.world.effect.MobEffects.f_19611_));
        // A second on, auren's race sweep for the played character has passed.
        Host.tick(20);
        // Checking again after the race sweep means an effect the sweep takes away fails the test.
        assertTrue(ann.m_21023_(net.minecraft.world.effect.MobEffects.f_19611_), "night vision at night");
    }
    @Test
    void fellingALogTeachesWoodcraft() {
        BlockPos log = ann.m_20183_().m_7918_(0, 0, 4);
        level.m_7731_(log, Blocks.f_49999_.m_49966_(), 3);
        // Posts the break event directly instead of breaking the block, so only the event's
        // listeners run.
        MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, log, level.m_8055_(log), ann));
        // The skill data is keyed first by character id, c-ann, and then by skill; one log gives
        // 1.5.
        assertEquals(1.5, LafData.get(Host.server()).craeft.get("c-ann").get("woodcraft"));
    }
    @Test
    void ultimineWaitsForTheMinersLevel() {
        // Takes the first registered ultimine plugin, expected to be laf's gate.
        var gate = dev.ftb.mods.ftbultimine.integration.FTBUltiminePlugin.PLUGINS.get(0);
        assertFalse(gate.canUltimine(ann));
        // 40 × 15² = 9000, so this xp is exactly mining level 15.
        LafApi.gain(ann, "mining", 9000);
        assertTrue(gate.canUltimine(ann), "mining 15 opens the seam");
    }
    @Test
    void aHoardOpenedByOneWhoThenLeavesWaitsForHerReturn() {
        ServerPlayer bob = Host.join("Bob", 0);
        bob.m_21008_(InteractionHand.MAIN_HAND, Hord.chest(0));
        bob.m_21205_().m_41720_().m_7203_(level, bob, InteractionHand.MAIN_HAND);
        // Bob is offline when the delay runs out, so his roll keeps waiting.
        Host.leave(bob);
        Host.tick(41);
        assertEquals(1, LafData.get(Host.server()).rolled.size(), "still waiting");
        // The rejoin gives a new player object, and the six loaves are already in it when join
        // returns, so delivery happens at login.
        ServerPlayer back = Host.join("Bob", 0);
        assertEquals(6, back.m_150109_().m_18947_(Items.f_42406_), "handed over at login");
        assertTrue(LafData.get(Host.server()).rolled.isEmpty());
    }
    @Test
    void anAdminReloadsTheTablesAndIsGivenAHoardChest() {
        Host.type(ann, "/laf admin reload");
        assertTrue(Host.messages(ann).contains("laf data reloaded"), Host.messages(ann).toString());
        // Asks for chest 2 and expects the micel chest from it.
        Host.type(ann, "/laf admin hord 2");
        var chest = net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation("auren_laf", "hord_chest_micel"));
        assertEquals(1, ann.m_150109_().m_18947_(chest));
    }
}

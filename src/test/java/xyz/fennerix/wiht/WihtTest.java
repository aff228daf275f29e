/*
 * The wihts through the start: /wiht's switch board, summons and their refusals, the hob's night
 * (cream, chores, the boggart), the four handlers the config promises (a robbed grave, a felled
 * ancient tree, a taken selkie skin, iron on a kelpie), the lindworm's egg, a place built and
 * recorded, and the Wild Hunt riding, taking a lone player and reporting to the web app.
 */
package xyz.fennerix.wiht;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import webapp.WebApp;
import net.minecraft.nbt.CompoundTag;
import xyz.fennerix.wiht.entity.Draugr;
import xyz.fennerix.wiht.entity.Hob;
import xyz.fennerix.wiht.entity.Kelpie;
import xyz.fennerix.wiht.entity.Lindworm;
import xyz.fennerix.wiht.entity.Selkie;
import xyz.fennerix.wiht.entity.Woodwose;
import xyz.fennerix.small.Boot;

/**
 * One booted server, level, operator and web app are shared by all tests through static fields.
 * Most tests therefore move the operator to their own coordinates (-400, 100, 300, 500, 700 and so
 * on), which keeps one test's blocks and creatures out of another's search boxes.
 */
class WihtTest {
    @TempDir
    static Path game;
    static WebApp web;
    static ServerLevel level;
    static ServerPlayer op;

    @BeforeAll
    static void boot() throws Exception {
        // Only the sections written here are enabled. A creature with no section, such as wisp or
        // redcap, stays off, and switchBoardAndSummons and the bestiary test rely on that.
        // ancientLogs = 8 is below the ten-log trunk built in the felled-tree test.
        level = Boot.boot(game, "auren-wiht.toml", String.join("\n",
                "[hob]", "enabled = true", "[draugr]", "enabled = true", "[fair_folk]", "enabled = true", "[black_dog]", "enabled = true", "[kelpie]", "enabled = true", "[green_man]", "enabled = true",
                "[selkie]", "enabled = true", "[lindworm]", "enabled = true", "[wild_hunt]", "enabled = true",
                "[places]", "enabled = true", "[tuning]", "ancientLogs = 8", "spawnChancePercent = 100", "")).m_129783_();
        // The tests read the requests the mod sends to /api/mc/wiht from this web app.
        web = Boot.site;
        // Op is the player that every command in said is issued as.
        op = Host.join("Op", 2);
        Host.tick(5);
    }

    @AfterAll
    static void stop() {
        Boot.stop();
    }

    /**
     * Returns the reply text for a command run as op, and tests compare it against exact strings.
     */
    static String said(String line) {
        return Boot.said(op, line);
    }

    /**
     * Finds entities of the given type in a box of reach r around a block, for example r = 2
     * around a summon point.
     */
    static <T extends net.minecraft.world.entity.Entity> List<T> near(Class<T> type, BlockPos at, int r) {
        return level.m_45976_(type, new AABB(at).m_82400_(r));
    }

    @Test
    void theBestiaryIsReadFromDataAndABeastTakesItsSpec() {
        // The count 44 is every entry Lore reads from its data, so adding or removing an entry
        // changes this number.
        assertEquals(44, xyz.fennerix.wiht.folk.Lore.all().size());
        assertTrue(!WihtConfig.on("redcap"), "a bestiary creature needs the master switch and its own");
        xyz.fennerix.wiht.folk.Beast b = xyz.fennerix.wiht.folk.Haunts.spawn(level, xyz.fennerix.wiht.folk.Lore.get("redcap"), op, 5);
        assertNotNull(b);
        assertEquals("redcap", b.id());
        // The value 30.0f checked here comes from redcap's Lore spec, not from a default.
        assertEquals(30.0f, b.m_21233_());
    }

    @Test
    void switchBoardAndSummons() {
        String board = said("/wiht");
        // Hob and places have enabled sections, so they show as on; wisp has none, so it shows as
        // off.
        assertTrue(board.contains("hob=on") && board.contains("wisp=off") && board.contains("places=on"), board);
        assertTrue(said("/wiht summon wisp").contains("refused: wisp is switched off"));
        // Troll is not in Lore at all, so the reply is "no such creature" rather than a refusal.
        assertTrue(said("/wiht summon troll").contains("no such creature: troll"));
        assertTrue(said("/wiht summon kelpie").contains("kelpie summoned at"));
    }

    @Test
    void atDuskAHobComesToALitHearth() {
        // The hearth is placed on the ground surface at (-150, -150), and op stands about two and
        // a half blocks from it.
        BlockPos fire = new BlockPos(-150, level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, -150, -150), -150);
        level.m_46597_(fire, Blocks.f_50683_.m_49966_());
        op.m_6034_(-147.5, fire.m_123342_(), -149.5);
        level.m_8615_(12000);
        Host.tick(200);
        Hob hob = near(Hob.class, fire, 4).get(0);
        assertEquals(fire, hob.hearth);
        // The second run of 200 ticks checks that a hearth which already has a hob does not draw
        // another one from 32 blocks around.
        Host.tick(200);
        assertEquals(1, near(Hob.class, fire, 32).size(), "one hob to a hearth");
    }

    @Test
    void theHobKeptWithCreamAndSouredWithout() {
        op.m_6034_(100.5, level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 100, 100), 100.5);
        assertTrue(said("/wiht summon hob").contains("hob summoned at"));
        Hob hob = near(Hob.class, op.m_20183_(), 2).get(0);
        // The cream is dropped on the hob's own hearth, so the night's reckoning finds it there.
        ItemEntity cream = new ItemEntity(level, hob.hearth.m_123341_(), hob.hearth.m_123342_(), hob.hearth.m_123343_(),
                new ItemStack(Items.f_42455_));
        level.m_7967_(cream);
        assertEquals("1 hob(s) reckoned", said("/wiht night"));
        // After the reckoning the same dropped entity holds a different item, which the test takes
        // to mean the cream was eaten.
        assertTrue(cream.m_32055_().m_150930_(Items.f_42446_), "the cream was taken");
        for (int i = 0; i < 2; i++) said("/wiht night");
        assertTrue(!hob.boggart(), "two nights' neglect is not yet three");
        said("/wiht night");
        assertTrue(hob.boggart());
    }

    @Test
    void aHobReloadedAtDawnDoesNotJudgeTheSameNightAgain() {
        op.m_6034_(-400.5, level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, -401, 400), 400.5);
        said("/wiht summon hob");
        Hob hob = near(Hob.class, op.m_20183_(), 2).get(0);
        // Time is moved forward, and two ticks let the hob judge the night once before it is
        // copied.
        level.m_8615_(24000L * 3 + 100);
        Host.tick(2);
        // The hob is rebuilt from its saved tag into a new entity of the same type. The old one is
        // removed before the copy is added, so only one hob exists at this spot.
        Hob again = (Hob) hob.m_6095_().m_20615_(level);
        again.m_20258_(hob.m_20240_(new CompoundTag()));
        hob.m_146870_();
        level.m_7967_(again);
        Host.tick(2);
        // The copied hob's Neglect is still 1 after two more ticks, so the night the original
        // already judged is not judged again.
        assertEquals(1, again.m_20240_(new CompoundTag()).m_128451_("Neglect"), "one night without cream, judged once");
        // The level is given 1000 again at the end so the next test does not start from this
        // test's time.
        level.m_8615_(1000);
    }

    @Test
    void aBeastIsAppeasedByTheOfferingItsRuleAsksFor() {
        op.m_6034_(300.5, level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 300, 300), 300.5);
        xyz.fennerix.wiht.folk.Beast knocker = xyz.fennerix.wiht.folk.Haunts.spawn(level, xyz.fennerix.wiht.folk.Lore.get("knocker"), op, 3);
        // The bread is dropped right at the knocker's position, and 40 ticks are given for it to
        // be taken.
        ItemEntity bread = new ItemEntity(level, knocker.m_20185_(), knocker.m_20186_(), knocker.m_20189_(), new ItemStack(Items.f_42406_));
        level.m_7967_(bread);
        Host.tick(40);
        assertTrue(knocker.appeased);
        assertTrue(!bread.m_6084_(), "the offering was taken");
    }

    @Test
    void aGraveRobbedByOneNotOfTheDeadsHouseRaisesADraugr() {
        BlockPos grave = op.m_20183_().m_7918_(0, 0, 5);
        level.m_46597_(grave, xyz.fennerix.auren.wede.WedeRegistry.GRAVE_MARKER.get().m_49966_());
        CompoundTag dead = new CompoundTag();
        dead.m_128359_("name", "Eadric");
        dead.m_128359_("house", "Wulfstead");
        // The grave record names the dead person's house as Wulfstead. Op belongs to no such
        // house, so breaking the grave counts as robbery.
        xyz.fennerix.auren.yrfe.YrfeData.get(Host.server()).graves.put(grave, dead);
        // Posting the BreakEvent directly runs the mod's handler without the block actually being
        // broken by play.
        MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, grave, level.m_8055_(grave), op));
        Draugr d = near(Draugr.class, grave, 2).get(0);
        assertEquals(op.m_20148_(), d.robber);
    }

    @Test
    void theFairFolkSlipAWalkerInTimeAndFleeColdIron() {
        op.m_6034_(500.5, level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 500, 500), 500.5);
        level.m_8615_(18000);
        assertTrue(said("/wiht summon fair_folk").startsWith("the Fair Folk dance at"));
        Host.tick(20);
        assertTrue(Host.messages(op).contains("You stepped into the ring. The dance took a while longer than it seemed."));
        // The walker must end at least 5 blocks from the ring centre at (500.5, 500.5).
        assertTrue(op.m_20182_().m_82554_(new net.minecraft.world.phys.Vec3(500.5, op.m_20186_(), 500.5)) >= 5, "moved away");
        ServerPlayer smith = Host.join("Smith", 0);
        smith.m_6034_(500.5, op.m_20186_(), 500.5);
        smith.m_150109_().m_36054_(new ItemStack(Items.f_42416_));
        Host.tick(20);
        assertTrue(Host.messages(smith).contains("The music stops. Cold iron is here, and the dancers are gone."));
        assertTrue(near(xyz.fennerix.wiht.entity.FairFolk.class, new BlockPos(500, op.m_20183_().m_123342_(), 500), 8).isEmpty());
        level.m_8615_(1000);
    }

    @Test
    void theBlackDogStaredAtGivesAnOmenAndIsGone() throws Exception {
        int y = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 700, 700);
        op.m_6034_(700.5, y, 700.5);
        level.m_8615_(18000);
        said("/wiht summon black_dog");
        xyz.fennerix.wiht.entity.BlackDog dog = near(xyz.fennerix.wiht.entity.BlackDog.class, op.m_20183_(), 2).get(0);
        // The dog is set 14 blocks east of op. Op then looks at a point 0.6 above the dog's
        // position, and 70 ticks are given for the stare to register.
        dog.m_6034_(714.5, y, 700.5);
        op.m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, dog.m_20182_().m_82520_(0, 0.6, 0));
        Host.tick(70);
        assertTrue(Host.messages(op).contains("You met the black dog's eyes. Ill luck walks with you this season."));
        assertTrue(dog.m_213877_(), "it is gone");
        // The report may reach the web app after the ticks end, so the test polls up to 100 times,
        // 20 ms apart, about two seconds in all.
        for (int i = 0; i < 100 && web.requestsTo("/api/mc/wiht").stream().noneMatch(r -> r.json().get("kind").getAsString().equals("omen")); i++) Thread.sleep(20);
        assertTrue(web.requestsTo("/api/mc/wiht").stream().anyMatch(r -> r.json().get("kind").getAsString().equals("omen")
                && r.json().get("mc_uuid").getAsString().equals(op.m_20148_().toString())));
        level.m_8615_(1000);
    }

    @Test
    void anAncientTreeFelledRaisesTheGreenManOnTheFeller() {
        BlockPos base = new BlockPos(40, level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 40, 40), 40);
        // Ten logs are stacked from the base upward, more than the ancientLogs = 8 set at boot.
        for (int y = 0; y < 10; y++) level.m_46597_(base.m_7918_(0, y, 0), Blocks.f_49999_.m_49966_());
        op.m_6034_(42.5, base.m_123342_(), 40.5);
        MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, base, level.m_8055_(base), op));
        Woodwose w = near(Woodwose.class, base, 16).get(0);
        assertEquals(op.m_20148_(), w.feller);
    }

    @Test
    void aTakenSkinBindsTheSelkieAndIronBreaksTheKelpie() {
        op.m_6034_(-60.5, level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, -61, -61), -60.5);
        said("/wiht summon selkie");
        // The reply counts the selkies that dropped a skin; only one was summoned here.
        assertEquals("1 selkie(s) shed their skins", said("/wiht shed"));
        Selkie s = near(Selkie.class, op.m_20183_(), 2).get(0);
        ItemEntity skin = near(ItemEntity.class, op.m_20183_(), 4).stream()
                .filter(e -> e.m_32055_().m_150930_(AurenWiht.SELKIE_SKIN.get())).findFirst().orElseThrow();
        // The pickup is posted as an event with a copy of the skin stack, so op becomes the holder
        // without walking over the item.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemPickupEvent(op, skin, skin.m_32055_().m_41777_()));
        assertEquals(op.m_20148_(), s.holder);
        // A block is set two blocks beside the selkie. Ten ticks later she is gone and a villager
        // stands within 4 blocks.
        level.m_46597_(s.m_20183_().m_7918_(2, 0, 0), Blocks.f_50066_.m_49966_());
        Host.tick(10);
        assertTrue(Host.messages(op).contains("She will stay, for as long as you keep her skin."));
        assertTrue(s.m_213877_() && !near(net.minecraft.world.entity.npc.Villager.class, op.m_20183_(), 4).isEmpty(), "a bride in her place");

        said("/wiht summon kelpie");
        Kelpie k = near(Kelpie.class, op.m_20183_(), 2).get(0);
        // Op is made to ride the kelpie; two ticks later it must both carry op and report holding.
        op.m_7998_(k, true);
        Host.tick(2);
        assertTrue(op.m_20202_() == k && k.holding());
        op.m_150109_().m_36054_(new ItemStack(Items.f_42416_));
        Host.tick(2);
        assertTrue(op.m_20202_() == null, "iron broke the hold");
    }

    @Test
    void breakingTheEggWakesTheLindwormOnTheBreaker() {
        BlockPos egg = op.m_20183_().m_7918_(3, 0, 0);
        level.m_46597_(egg, AurenWiht.LINDWORM_EGG.get().m_49966_());
        // The egg block's own hook is called with op as the player, rather than posting an event.
        AurenWiht.LINDWORM_EGG.get().m_5707_(level, egg, level.m_8055_(egg), op);
        Lindworm worm = near(Lindworm.class, egg, 2).get(0);
        assertEquals(op, worm.m_5448_());
        assertTrue(Host.messages(op).contains("The egg cracks. Something vast uncoils, and it knows who woke it."));
    }

    @Test
    void aPlaceIsBuiltAndRecorded() throws Exception {
        op.m_6034_(200.5, level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 200, 200), 200.5);
        assertEquals("built", said("/wiht place standing_stones The Nine Maidens"));
        // The built place is written to config/auren-wiht/places.json under the game directory,
        // and a reload must still succeed afterwards.
        assertTrue(Files.readString(game.resolve("config/auren-wiht/places.json")).contains("The Nine Maidens"));
        assertEquals("reloaded", said("/wiht reload"));
    }

    @Test
    void aHillfortLeavesItsGateOpen() {
        int y = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 900, 912);
        op.m_6034_(900.5, level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 900, 900), 900.5);
        op.m_146922_(0); // facing south, so the gate lies twelve blocks along +z
        assertEquals("built", said("/wiht place hillfort"));
        assertTrue(level.m_8055_(new BlockPos(900, y, 912)).m_60795_(), "no bank across the gate");
    }

    @Test
    void aHallIsNotBuiltOverAHouseEighteenAhead() {
        op.m_6034_(600.5, level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 600, 600), 600.5);
        op.m_146922_(0); // facing south, so the hall runs along +z
        BlockPos house = op.m_20183_().m_7918_(0, 1, 18);
        // The house is a 3 by 3 wall, one block wide on each side of op's line and at three
        // heights, 18 blocks ahead. That is 9 blocks, the number the refusal reports.
        for (BlockPos p : BlockPos.m_121940_(house.m_7918_(-1, -1, 0), house.m_7918_(1, 1, 0))) level.m_46597_(p, Blocks.f_50705_.m_49966_());
        assertTrue(said("/wiht place hall").startsWith("refused: 9 made blocks"));
        // The refused build leaves the house block unchanged.
        assertEquals(Blocks.f_50705_, level.m_8055_(house).m_60734_());
    }

    @Test
    void theHuntRidesTakesALonePlayerAndReports() throws Exception {
        BlockPos at = new BlockPos(-300, 0, 300);
        ServerPlayer lone = Host.join("Lone", 0);
        lone.m_6034_(at.m_123341_() + 0.5, level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, -300, 300), at.m_123343_() + 0.5);
        // The operator names the spot where Lone stands, and the reply must start with "the Wild
        // Hunt rides: 13".
        String rode = said("/wiht hunt -300 300 5");
        assertTrue(rode.startsWith("the Wild Hunt rides: 13"), rode);
        // Up to 800 ticks are run, one at a time, stopping early once Lone receives the taken
        // message.
        for (int i = 0; i < 800 && !Host.messages(lone).contains("The Hunt took you up, and set you down far from where you stood."); i++) Host.tick(1);
        assertTrue(Host.messages(lone).contains("The Hunt took you up, and set you down far from where you stood."), Host.messages(lone).toString());
        // Lone must end at least 150 blocks from the starting point (-299.5, 300.5).
        assertTrue(lone.m_20182_().m_82554_(new net.minecraft.world.phys.Vec3(-299.5, lone.m_20186_(), 300.5)) >= 150);
        assertEquals("the Hunt is gone", said("/wiht hunt stop"));
        // The test waits up to two seconds for at least two reports, then requires both a hunt
        // report and a taken report among them.
        for (int i = 0; i < 100 && web.requestsTo("/api/mc/wiht").size() < 2; i++) Thread.sleep(20);
        List<String> kinds = web.requestsTo("/api/mc/wiht").stream().map(r -> r.json().get("kind").getAsString()).toList();
        assertTrue(kinds.contains("hunt") && kinds.contains("taken"), kinds.toString());
    }
}

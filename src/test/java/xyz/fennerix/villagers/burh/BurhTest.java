/*
 * Burhs and the fyrd through the stand-in server: a bell with villagers round it is entered on the
 * roll, the moot speaks, a gift of emeralds raises stores and the House's standing, a raid comes and
 * is broken, killing a villager costs standing, and a hire past the fyrd's cap is refused.
 */
package xyz.fennerix.villagers.burh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.talhanation.recruits.RecruitEvent;

import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One server and the burh found at boot serve every test. Tests run in no fixed order, so the
 * standing checks read the value just before acting and assert the change.
 */
class BurhTest {
    @TempDir
    static Path game;
    static ServerLevel level;
    static ServerPlayer ann;
    static Burhs.Burh burh;

    @BeforeAll
    static void boot() throws Exception {
        Path config = Files.createDirectories(game.resolve("config"));
        // Config is written before boot so it is read at startup. Both raid chances at 0.0 keep
        // raids from starting on their own, which leaves the staff command to start the one raid
        // the tests expect.
        Files.writeString(config.resolve("auren-burhs.toml"), "[burhs]\nenabled = true\n[raids]\nchancePerDay = 0.0\nskirmishChancePerDay = 0.0\n");
        Files.writeString(config.resolve("auren-fyrd.toml"), "[fyrd]\nenabled = true\n");
        level = Host.boot(game, false).m_129783_();
        ann = Host.join("Ann", 2);
        // The standing checks use "north", the end of this string.
        ann.m_20049_("auren_house_north");
        // The block goes on top of the column at x 6, z 6, which is why burh.x is 6.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 6, 6);
        level.m_46597_(new BlockPos(6, y, 6), Blocks.f_50680_.m_49966_());
        // Four villagers at x 4 to 7 on z 9 make the population of 4.
        for (int i = 0; i < 4; i++) villager(4 + i, y);
        // The roll fills in on later ticks, so boot waits for it before taking the first burh.
        until(() -> !Burhs.get(level).all().isEmpty());
        burh = Burhs.get(level).all().iterator().next();
    }

    @AfterAll
    static void stop() {
        Host.stop();
    }

    /**
     * The 0.5 offsets centre the villager on its block; z is always 9.5.
     */
    static Villager villager(int x, int y) {
        Villager v = EntityType.f_20492_.m_20615_(level);
        v.m_6034_(x + 0.5, y, 9.5);
        level.m_7967_(v);
        return v;
    }

    static void until(BooleanSupplier done) {
        // The condition is checked before each tick, so one that is already true costs no ticks;
        // after 600 ticks the assertion fails with "timed out".
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) Host.tick(1);
        assertTrue(done.getAsBoolean(), "timed out");
    }

    static boolean heard(String text) {
        // Searches every message Ann ever received, so a line from an earlier test also counts.
        return Host.messages(ann).stream().anyMatch(m -> m.contains(text));
    }

    @Test
    void aBellWithVillagersIsEnteredOnTheRollAndTheMootSpeaks() {
        assertEquals(4, burh.population);
        assertEquals(6, burh.x);
        Host.type(ann, "/burh");
        assertTrue(heard("— The moot of " + burh.name + " —"));
        assertTrue(heard("A free burh."));

        int stores = burh.stores, standing = burh.standingOf("north");
        ann.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42616_, 12));
        Host.type(ann, "/burh give");
        assertTrue(heard("The reeve weighs it and thanks you."));
        // Twelve emeralds add 3 to stores, capped at 100: from 98, stores would end at 100, not
        // 101.
        assertEquals(Math.min(100, stores + 3), burh.stores, "twelve emeralds are worth 3 in stores");
        // The same gift raises the House's standing by 4, and the whole stack of 12 is taken.
        assertEquals(standing + 4, burh.standingOf("north"));
        assertTrue(ann.m_21205_().m_41619_());
    }

    @Test
    void aHouseThatStandsHighIsSwornToAndTributeTakenTwiceBreaksTheOath() {
        // Shifting by 59 minus the current value sets standing to exactly 59, one short of what
        // the oath needs. Stores are set to 60 so that the two demands below have known amounts.
        burh.shift("north", 59 - burh.standingOf("north"));
        burh.stores = 60;
        Host.type(ann, "/burh oath");
        assertTrue(heard("\"We do not know your House well enough for that.\""));
        burh.shift("north", 1);
        Host.type(ann, "/burh oath");
        assertTrue(heard(burh.name + " swears to your House. Keep faith with it."));
        assertEquals("north", burh.sworn);

        // The first demand pays 60 / 6 = 10 emeralds and leaves 40 in stores, and the oath holds
        // at 40.
        Host.type(ann, "/burh demand");
        assertTrue(heard("They pay, and say nothing."));
        assertEquals("north", burh.sworn, "at 40 the oath holds");
        assertEquals(40, burh.stores);
        Host.type(ann, "/burh demand");
        assertTrue(heard("They pay. And they tear up their oath in front of you."));
        assertEquals("", burh.sworn);
        // The second demand pays 40 / 6 = 6 in integer division, so Ann holds 10 + 6, and it
        // breaks the oath, which leaves sworn empty.
        assertEquals(10 + 6, ann.m_150109_().m_18947_(Items.f_42616_), "tribute is paid in emeralds, a sixth of the stores");
        ann.m_150109_().m_6211_();
    }

    @Test
    void aRaidComesAndIsBrokenWhenEveryBrigandFalls() {
        Host.type(ann, "/burh staff raid " + burh.id);
        assertTrue(Raids.underWay(burh.id));
        // Brigands are found by the tag that carries the burh's id, within 64 blocks of its
        // position.
        List<Mob> band = level.m_6443_(Mob.class, new AABB(burh.pos()).m_82400_(64),
                m -> m.m_19880_().contains("auren_raid_" + burh.id));
        assertFalse(band.isEmpty());
        assertTrue(heard(band.size() + " brigand(s) have come."));
        // Every brigand is one of the two entity types compared here.
        assertTrue(band.stream().allMatch(m -> m.m_6095_() == EntityType.f_20513_ || m.m_6095_() == EntityType.f_20493_));

        int standing = burh.standingOf("north");
        // Each fall is posted as a death caused by Ann, before the mob's own removal call.
        for (Mob m : band) {
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(m, ann.m_269291_().m_269075_(ann)));
            m.m_146870_();
        }
        // The raid ends on a later tick, not inside the event post.
        until(() -> !Raids.underWay(burh.id));
        assertTrue(heard("The brigands are broken. " + burh.name + " will remember this."));
        // Breaking the raid gives 15, plus 2 per brigand with that bonus capped at 10: 3 brigands
        // give 21, and 5 or more give 25.
        assertEquals(standing + 15 + Math.min(10, band.size() * 2), burh.standingOf("north"));
    }

    @Test
    void killingAVillagerCostsTheHouseStanding() {
        // The first villager within 16 blocks of the burh's position is the one whose death is
        // posted, caused by Ann.
        Villager v = level.m_6443_(Villager.class, new AABB(burh.pos()).m_82400_(16), e -> true).get(0);
        int standing = burh.standingOf("north");
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(v, ann.m_269291_().m_269075_(ann)));
        assertEquals(standing - 25, burh.standingOf("north"));
        assertTrue(heard(burh.name + " will not forget that."));
    }

    @Test
    void sneakingOnTheBellOpensTheMoot() {
        int before = Host.messages(ann).size();
        ann.setShiftKeyDown(true);
        PlayerInteractEvent.RightClickBlock use = new PlayerInteractEvent.RightClickBlock(ann, InteractionHand.MAIN_HAND,
                burh.pos(), new BlockHitResult(Vec3.m_82512_(burh.pos()), Direction.UP, burh.pos(), false));
        // Forge's post returns true when the event is cancelled, so the bell's own right-click
        // does not run.
        assertTrue(MinecraftForge.EVENT_BUS.post(use), "the bell is not rung");
        ann.setShiftKeyDown(false);
        // Only messages after the snapshot count, so a moot header from another test cannot
        // satisfy this.
        assertTrue(Host.messages(ann).subList(before, Host.messages(ann).size()).contains("— The moot of " + burh.name + " —"));
    }

    @Test
    void aSurveyReadsTheGroundAndKeepsAKeptClearDiscFree() {
        Host.type(ann, "/burh staff grow survey 64");
        // The survey reports on a later tick, so the test waits for its line.
        until(() -> heard("Survey of "));
        String first = Host.messages(ann).stream().filter(m -> m.startsWith("Survey of ")).findFirst().orElseThrow();
        // Before any keep-clear disc is set, the survey keeps no ground clear yet still chooses
        // some.
        assertTrue(first.contains(" 0 kept clear"), first);
        assertFalse(first.contains(" 0 chosen"), first);
        // A disc of 40 named Green is added; the second survey's line, the last "Survey of " line,
        // must then show some ground kept clear.
        Host.type(ann, "/burh staff grow keepclear add 40 Green");
        Host.type(ann, "/burh staff grow survey 64");
        until(() -> Host.messages(ann).stream().filter(m -> m.startsWith("Survey of ")).count() == 2);
        String second = Host.messages(ann).stream().filter(m -> m.startsWith("Survey of ")).reduce((a, b) -> b).orElseThrow();
        assertFalse(second.contains(" 0 kept clear"), second);
    }

    @Test
    void aHirePastTheFyrdsCapIsRefused() {
        Host.type(ann, "/fyrd muster 1");
        // Ann has room for 0 soldiers, so a hire must fail.
        assertTrue(heard("You have room for 0 more soldiers."));
        // The event carries no recruit; posting it returns true, meaning it was cancelled.
        RecruitEvent.Hired hired = new RecruitEvent.Hired(null, ann);
        assertTrue(MinecraftForge.EVENT_BUS.post(hired), "no rung, no room: the hire is cancelled");
    }
}

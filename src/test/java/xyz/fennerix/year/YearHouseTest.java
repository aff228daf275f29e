/*
 * Year's house and road through the stand-in server: a ferry boarded sails on the minute and lands
 * its passenger; a fed Cold Sweat hearth under a roof with a bed and a door is made a household,
 * keeps Lammas and the corn dolly, makes a guest of one who eats there and takes him in, has its
 * bounds beaten, and /year home leads back to it, where the hall is heard; food in the pack gets a spoil date and rots once it has passed,
 * and the same food three times running costs saturation; long jumps are counted against the
 * day's travel, and one past it is undone; wheat and water a day in a barrel are ale.
 */
package xyz.fennerix.year;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import sereneseasons.season.SeasonHandler;
import xyz.fennerix.small.Boot;

/**
 * Order matters because the tests share one world and build on each other: the household claimed
 * second is used by the Lammas, guest, household, home, hall and bounds tests, the barrel made
 * twelfth is filled again fourteenth, and the travel tests count moves made by earlier ones.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class YearHouseTest {
    @TempDir
    static Path game;
    static ServerLevel level;
    static ServerPlayer ann;
    static BlockPos spawn;

    @BeforeAll
    static void boot() throws Exception {
        // Only the folder is made here; the toml beside it enables every year feature and caps
        // travel at two counted journeys a day with perDay = 2.
        Path config = Files.createDirectories(game.resolve("config/auren-year"));
        Files.writeString(game.resolve("config/auren-year.toml"), String.join("\n", "[customs]", "enabled = true", "[hearth]", "enabled = true", "[guestright]", "enabled = true",
                "[household]", "enabled = true", "[larder]", "enabled = true", "[diet]", "enabled = true", "[travel]", "enabled = true", "perDay = 2",
                "[ferries]", "enabled = true", "[sounds]", "enabled = true", ""));
        // The single route sund starts at (0.5, 64, 0.5), where ann is placed at boot, so she
        // boards at its start; its to point at x = 600.5 is the landing the first test checks.
        Files.writeString(config.resolve("ferries.json"), """
                {"routes": [{"id": "sund", "name": "Sund ferry", "everyMinutes": 1, "sailMinutes": 0,
                             "from": {"x": 0.5, "y": 64, "z": 0.5}, "to": {"x": 600.5, "y": 64, "z": 0.5}}]}
                """);
        level = Host.boot(game, false).m_129783_();
        ann = Host.join("Ann", 0);
        Boot.play(ann, "c-ann", "Ann of Wic");
        // Ann's block here becomes spawn, the origin that the hearth, roof, bed, door and home
        // position are all measured from.
        ann.m_6034_(0.5, 64, 0.5);
        spawn = ann.m_20183_();
    }

    @AfterAll
    static void stop() {
        Host.stop();
    }

    @Test
    @Order(1)
    void aFerryBoardedSailsOnTheMinuteAndLands() {
        Cow ferryman = new Cow(EntityType.f_20557_, level);
        // The string auren_ferryman_sund carries the route id sund from ferries.json; the cow only
        // serves as the body that holds it.
        ferryman.m_20049_("auren_ferryman_sund");
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(ann, InteractionHand.MAIN_HAND, ferryman));
        // Twenty ticks is one second of server time, enough here for both the boarding and the
        // landing messages.
        Host.tick(20);
        var said = Host.messages(ann);
        assertTrue(said.stream().anyMatch(s -> s.startsWith("You board the Sund ferry;")), said.toString());
        assertTrue(said.contains("The ferry lands."), said.toString());
        assertEquals(600.5, ann.m_20185_());
        // Two more ticks give the travel guard its chance to act; ann staying at 600.5 shows the
        // ferry's own move is not undone as an over-limit jump.
        Host.tick(2);
        assertEquals(600.5, ann.m_20185_(), "the guard lets the ferry's own move pass");
    }

    @Test
    @Order(2)
    void aFedHearthUnderARoofWithABedAndADoorIsMadeAHousehold() {
        BlockPos hearth = spawn.m_7918_(3, 0, 0);
        // The hearth sits three blocks east of spawn; the block three above it and the two at (5,
        // 0, 2) and (6, 0, -2) from spawn supply the roof, bed and door the household check asks
        // for.
        level.m_7731_(hearth, ForgeRegistries.BLOCKS.getValue(new ResourceLocation("cold_sweat", "hearth_bottom")).m_49966_(), 3);
        CompoundTag fuel = new CompoundTag();
        // HotFuel 500 loaded into the hearth's block entity is what makes it a fed hearth.
        fuel.m_128405_("HotFuel", 500);
        level.m_7702_(hearth).m_142466_(fuel);
        level.m_7731_(hearth.m_6630_(3), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(spawn.m_7918_(5, 0, 2), Blocks.f_50066_.m_49966_(), 3);
        level.m_7731_(spawn.m_7918_(6, 0, -2), Blocks.f_50166_.m_49966_(), 3);
        // Using the hearth while sneaking is what claims it; sneaking is turned off right after so
        // later uses of the hearth are plain uses.
        ann.m_20260_(true);
        Boot.use(ann, hearth);
        ann.m_20260_(false);
        var said = Host.messages(ann);
        assertTrue(said.contains("This hearth is your home now."), said.toString());
        // 16 blocks is the household's reach about the hearth; the bounds test walks to corners
        // exactly 16 blocks off on each axis.
        assertTrue(said.contains("A household is made here, 16 blocks about the hearth."), said.toString());
        // The claim also moves ann's respawn point to the block above the hearth, where /year home
        // later lands her.
        assertEquals(hearth.m_7494_(), ann.m_8961_());
        assertEquals(1, YearData.get(Host.server()).claimsOf("c-ann").size());
    }

    @Test
    @Order(3)
    void atLammasALoafOnTheHouseholdHearthBlessesItsFieldsAndAtHarvestWheatMakesADolly() {
        BlockPos hearth = spawn.m_7918_(3, 0, 0);
        // Each folk month is 8 days of 24000 ticks, so 5 × 8 × 24000 + 1 = 960001 sits one tick
        // into month 5 for Lammas and 6 × 8 × 24000 + 1 = 1152001 one tick into month 6 for the
        // harvest; the clock goes back to 0 afterwards for the tests that follow.
        SeasonHandler.getSeasonSavedData(level).seasonCycleTicks = 5 * 8 * 24000 + 1;
        ann.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42406_));
        Boot.use(ann, hearth);
        SeasonHandler.getSeasonSavedData(level).seasonCycleTicks = 6 * 8 * 24000 + 1;
        ann.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42405_));
        Boot.use(ann, hearth);
        SeasonHandler.getSeasonSavedData(level).seasonCycleTicks = 0;
        var said = Host.messages(ann);
        assertTrue(said.contains("The first loaf is laid on the hearth: the household's fields are blessed."), said.toString());
        // lammasYear 1 records the folk year the loaf was laid in.
        assertEquals(1, YearData.get(Host.server()).claimsOf("c-ann").get(0).lammasYear);
        assertEquals(1, ann.m_150109_().m_18947_(AurenYear.CORN_DOLLY.get()), "the last sheaf plaited");
    }

    @Test
    @Order(4)
    void oneWhoEatsAtAFedHearthIsAGuestOfTheHouseForTheYear() {
        ServerPlayer bob = Host.join("Bob", 0);
        Boot.play(bob, "c-bob", "Bob of Wic");
        // Eating is simulated by posting the finish event twice; a single welcome message shows
        // guest-right is granted once, not on every meal.
        MinecraftForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(bob, new ItemStack(Items.f_42406_)));
        MinecraftForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(bob, new ItemStack(Items.f_42406_)));
        assertEquals(1, Host.messages(bob).stream().filter(m -> m.startsWith("You have eaten at this hearth")).count());
    }

    @Test
    @Order(5)
    void theHolderTakesAGuestIntoHerHousehold() {
        // Bob is already ann's guest from the previous test, and this command takes him into the
        // household.
        Host.type(ann, "/year household add Bob");
        assertTrue(Host.messages(ann).contains("Bob is of your household now."), Host.messages(ann).toString());
        assertTrue(YearData.get(Host.server()).claimsOf("c-ann").get(0).members.contains("c-bob"));
    }

    @Test
    @Order(6)
    void homeTakesTheTravellerToHerHearthAndCountsTheJourney() {
        Host.type(ann, "/year home");
        assertTrue(Host.messages(ann).contains("You are home."), Host.messages(ann).toString());
        // spawn + (3, 1, 0) is the block above the hearth, the respawn point the claim set.
        assertEquals(spawn.m_7918_(3, 1, 0), ann.m_20183_());
        // The tick after arriving lets the travel guard run; her place staying unchanged shows the
        // journey home is not undone.
        Host.tick(1);
        assertEquals(spawn.m_7918_(3, 1, 0), ann.m_20183_(), "the guard lets the journey home pass");
    }

    @Test
    @Order(7)
    void underHerRoofByTheHearthTheHallIsHeard() {
        // Clearing the level's sound record first means only sounds played during the next twenty
        // ticks are checked.
        level.sounds.clear();
        Host.tick(20);
        assertTrue(level.sounds.contains(Ambience.HALL.get()));
    }

    @Test
    @Order(8)
    void inTheSecondMonthTheBoundsAreBeatenAtAllFourCorners() {
        // 8 × 24000 + 1 = 192001 ticks is one tick into month 1, the second month, when the bounds
        // are beaten.
        SeasonHandler.getSeasonSavedData(level).seasonCycleTicks = 8 * 24000 + 1;
        BlockPos hearth = spawn.m_7918_(3, 0, 0);
        // The four corners lie 16 blocks from the hearth on both axes, at the household's edge;
        // twenty ticks at each lets the corner be noticed before she moves on, and the fourth
        // yields the 4 of 4 message.
        for (int[] c : new int[][] {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}}) {
            ann.m_6034_(hearth.m_123341_() + 16 * c[0], 64, hearth.m_123343_() + 16 * c[1]);
            Host.tick(20);
        }
        ann.m_6034_(hearth.m_123341_() + 0.5, 65, hearth.m_123343_() + 0.5);
        Host.tick(1);
        // The clock is reset to 0 before the checks, so the tests after this one start in month 0.
        SeasonHandler.getSeasonSavedData(level).seasonCycleTicks = 0;
        assertTrue(Host.messages(ann).contains("A corner of the bounds is beaten (4 of 4)."), Host.messages(ann).toString());
        assertTrue(Host.messages(ann).contains("The bounds are beaten for the year."));
    }

    @Test
    @Order(9)
    void foodInThePackRotsOnceItsDateHasPassed() {
        ann.m_150109_().m_36054_(new ItemStack(Items.f_42406_, 4));
        Host.tick(100);
        CompoundTag bread = ann.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(Items.f_42406_)).findFirst().orElseThrow().m_41783_();
        // AurenSpoils holds the spoil date in Unix seconds, the same scale as
        // System.currentTimeMillis() / 1000; a value above now + 86400 means over a day of keeping
        // is left.
        long spoils = bread.m_128454_("AurenSpoils");
        assertTrue(spoils > System.currentTimeMillis() / 1000 + 86400, "bread keeps two days");
        // If bread keeps two days, spoils is about now + 172800, and taking 259200 from it leaves
        // the date about a day in the past.
        bread.m_128356_("AurenSpoils", spoils - 3 * 86400);
        Host.tick(100);
        // All four loaves turn into the spoiled item together, since they share one stack and so
        // one date.
        assertEquals(4, ann.m_150109_().m_18947_(Items.f_42583_));
        assertTrue(Host.messages(ann).contains("Some of your food has spoiled."));
    }

    @Test
    @Order(10)
    void theSameBreadThreeTimesRunningCostsSaturation() {
        // Saturation is set to 5 first so the loss can be measured; posting the finish events only
        // simulates eating, so the meal adds nothing back.
        ann.m_36324_().m_38717_(5f);
        for (int i = 0; i < 3; i++) MinecraftForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(ann, new ItemStack(Items.f_42406_)));
        // Bread gives 5 food at a 0.6 saturation modifier, so the expected value is 5 − 5 × 0.6 ×
        // 2 / 3 = 5 − 2 = 3.
        assertEquals(5f - 5 * 0.6f * 2 / 3, ann.m_36324_().m_38722_(), 0.001f);
    }

    @Test
    @Order(11)
    void theDaysJourneysAreCountedAndTheNextUndone() {
        // From beside the hearth to x = 900.5 is a jump of about 900 blocks and is counted; the
        // jump back to 600.5 then finds no travel left and is undone, leaving her at 900.5.
        ann.m_6034_(900.5, 64, 0.5);
        Host.tick(1);
        assertTrue(Host.messages(ann).contains("That journey is counted against today's travel."), Host.messages(ann).toString());
        ann.m_6034_(600.5, 64, 0.5);
        Host.tick(1);
        assertTrue(Host.messages(ann).contains("You have no travel left today."));
        assertEquals(900.5, ann.m_20185_(), "sent back to where she was");
    }
    @Test
    @Order(12)
    void wheatAndWaterADayInTheBarrelAreAle() {
        // The barrel is set in the block under ann's feet, where the overflow test finds it again.
        BlockPos under = ann.m_20183_().m_7495_();
        level.m_7731_(under, Blocks.f_50618_.m_49966_(), 3);
        var barrel = (net.minecraft.world.level.block.entity.BarrelBlockEntity) level.m_7702_(under);
        // Two wheat go in slot 0 and one water bottle in slot 1, and AurenFerment is set a day and
        // a minute ago in Unix seconds, so the brew is due when the barrel is opened.
        barrel.m_6836_(0, new ItemStack(Items.f_42405_, 2));
        ItemStack water = new ItemStack(Items.f_42589_);
        water.m_41784_().m_128359_("Potion", "minecraft:water");
        barrel.m_6836_(1, water);
        barrel.getPersistentData().m_128356_("AurenFerment", System.currentTimeMillis() / 1000 - 86400 - 60);
        ann.m_146926_(90f);
        // Opening is simulated by posting the event with ann's current menu, and the brewing is
        // done on that open.
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerContainerEvent.Open(ann, ann.f_36096_));
        // The one bottle used one of the two wheat, leaving 1; the bottle is emptied, and one ale
        // lands in slot 2, the first slot left empty.
        assertEquals(1, barrel.m_8020_(0).m_41613_(), "one wheat a bottle");
        assertTrue(barrel.m_8020_(1).m_150930_(Items.f_42590_), "the bottle is emptied");
        assertEquals(1, barrel.m_8020_(2).m_41613_());
        assertTrue(barrel.m_8020_(2).m_150930_(AurenYear.ALE.get()));
    }

    @Test
    @Order(13)
    void foodTakenFromASmokerIsSmokedAndItsDateStartsAfresh() {
        ItemStack food = new ItemStack(Items.f_42406_);
        // A spoil date 1 second after the epoch is long past; smoking must clear it rather than
        // leave the food to rot.
        food.m_41784_().m_128356_("AurenSpoils", 1L);
        // The open menu is swapped to a smoker menu so the smelted event reads as coming from a
        // smoker, then set back to the menu held in f_36095_.
        ann.f_36096_ = new net.minecraft.world.inventory.SmokerMenu(null, 1);
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.ItemSmeltedEvent(ann, food));
        ann.f_36096_ = ann.f_36095_;
        assertEquals("smoked", food.m_41783_().m_128461_("AurenKept"));
        assertTrue(!food.m_41783_().m_128441_("AurenSpoils"));
    }

    @Test
    @Order(14)
    void aleThatFindsNoEmptySlotInTheBarrelIsDroppedOnIt() {
        var barrel = (net.minecraft.world.level.block.entity.BarrelBlockEntity) level.m_7702_(ann.m_20183_().m_7495_());
        // Slots 1 to 26 are filled first and slots 0 and 1 are then reset to the wheat and water,
        // so slots 2 to 26 stay full and the ale has no room among the barrel's 27 slots.
        for (int i = 1; i < 27; i++) barrel.m_6836_(i, new ItemStack(Items.f_42398_));
        barrel.m_6836_(0, new ItemStack(Items.f_42405_, 2));
        ItemStack water = new ItemStack(Items.f_42589_);
        water.m_41784_().m_128359_("Potion", "minecraft:water");
        barrel.m_6836_(1, water);
        barrel.getPersistentData().m_128356_("AurenFerment", System.currentTimeMillis() / 1000 - 86400 - 60);
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerContainerEvent.Open(ann, ann.f_36096_));
        // Exactly one ale item entity within two blocks of the barrel shows the ale was dropped on
        // it.
        assertEquals(1, level.m_45976_(net.minecraft.world.entity.item.ItemEntity.class, new net.minecraft.world.phys.AABB(barrel.m_58899_()).m_82400_(2))
                .stream().filter(e -> e.m_32055_().m_150930_(AurenYear.ALE.get())).count());
    }

    @Test
    @Order(15)
    void aJourneyHomeFromBesideTheHearthLeavesTheNextJumpCounted() {
        // Ann is exempted and set beside the hearth, and the teleports entry for c-ann is removed,
        // so only the moves that follow can make up the count.
        Travel.exempt(ann);
        ann.m_6034_(4.5, 65, 0.5);
        Host.tick(2);
        YearData.get(Host.server()).teleports.remove("c-ann");
        Host.type(ann, "/year home");
        Host.tick(1);
        ann.m_6034_(600.5, 64, 0.5);
        Host.tick(1);
        // A count of 2 means both the journey home and the jump to 600.5 were counted, so going
        // home from beside the hearth does not leave the next jump uncounted.
        assertEquals(2, Travel.spent(YearData.get(Host.server()), "c-ann"));
    }
}

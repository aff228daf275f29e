/*
 * Blot through the stand-in server: the default rites load from the jar, and a kneeling rite at a
 * lit hearth takes its offering and blesses the one who knelt; an offering taken up mid-rite
 * brings nothing.
 */
package xyz.fennerix.blot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlotTest {
    /**
     * The game folder is a fresh temporary directory for the class, and its config files are
     * written before Host.boot so the server reads them at start.
     */
    @TempDir
    static Path game;
    static ServerLevel level;
    static ServerPlayer ann;
    /**
     * home is Ann's block right after she joins, and each test builds at its own offset from it
     * because the level and Ann are shared by every test.
     */
    static BlockPos home;

    @BeforeAll
    static void boot() throws Exception {
        Files.createDirectories(game.resolve("config"));
        // eard's kinds are switched on for the hallowing check, which reads a place kind back
        // through EardApi.
        Files.writeString(game.resolve("config/auren-eard.toml"), "[kinds]\nenabled = true\n");
        // kneelTicks = 40 sets the kneel length that the 70-tick waits exceed, and the otherworld
        // switches turn on the tools, wards, stepped rites and wheel the later tests use.
        Files.writeString(game.resolve("config/auren-blot.toml"), "[rites]\nenabled = true\nkneelTicks = 40\n[summoning]\nenabled = true\n[otherworld]\ntools = true\nwards = true\nsteps = true\nwheel = true\n");
        level = Host.boot(game, false).m_129783_();
        ann = Host.join("Ann", 3);
        home = ann.m_20183_();
    }

    @AfterAll
    static void stop() {
        Host.stop();
    }

    /** A lit campfire beside Ann and a loaf laid on it; returns the loaf. */
    static ItemEntity hearthWithBread(int dx) {
        BlockPos at = home.m_7918_(dx, 0, 0);
        level.m_7731_(at, Blocks.f_50683_.m_49966_().m_61124_(CampfireBlock.f_51227_, true), 3);
        // Ann's x is the fire block's corner minus 1.5, so her block is two back along x with one
        // block between her and the fire, and the loaf lands centred one block above the fire.
        ann.m_6034_(at.m_123341_() - 1.5, at.m_123342_(), at.m_123343_() + 0.5);
        ItemEntity bread = new ItemEntity(level, at.m_123341_() + 0.5, at.m_123342_() + 1, at.m_123343_() + 0.5,
                new ItemStack(Items.f_42406_));
        level.m_7967_(bread);
        return bread;
    }

    @Test
    void theDefaultRitesLoad() {
        // The reported count must match the defaults found on reload exactly, so adding or
        // removing a default rite changes this expectation.
        Host.type(ann, "/blot admin reload");
        assertTrue(Host.messages(ann).contains("9 rites loaded"), Host.messages(ann).toString());
    }

    @Test
    void breadGivenAtALitHearthBlessesTheOneWhoKnelt() {
        // blessed is a static map shared across tests, so it is emptied first and the check then
        // reflects only this rite.
        Rites.blessed.clear();
        ItemEntity bread = hearthWithBread(0);
        ann.m_20260_(true);
        // Ann kneels for 70 ticks, past the 40 kneelTicks from the config, then stands.
        Host.tick(70);
        ann.m_20260_(false);
        assertTrue(Rites.blessed.containsKey(ann.m_20148_()), "blessed");
        assertFalse(bread.m_6084_(), "the loaf is taken");
    }

    @Test
    void anOfferingTakenUpMidRiteBringsNothing() {
        Rites.blessed.clear();
        // This hearth sits 40 blocks along x, apart from the first test's hearth at home.
        ItemEntity bread = hearthWithBread(40);
        ann.m_20260_(true);
        Host.tick(15);
        // After 15 ticks the loaf is removed, and 55 more make the same 70 as the rite that
        // succeeds, so only the missing offering differs.
        bread.m_146870_();
        Host.tick(55);
        ann.m_20260_(false);
        assertFalse(Rites.blessed.containsKey(ann.m_20148_()));
        // Ann's inventory holds none of the item, so the loaf did not come back to her either.
        assertEquals(0, ann.m_150109_().m_18947_(Items.f_42406_));
    }

    @Test
    void sneakUsingALeatherCoatTurnsItAndBackAgain() {
        ItemStack coat = new ItemStack(Items.f_42408_);
        ann.m_21008_(InteractionHand.MAIN_HAND, coat);
        ann.m_20260_(true);
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(ann, InteractionHand.MAIN_HAND));
        // The chest slot gets the very same stack object the first event acted on, and the second
        // event, still kneeling, turns it back.
        ann.m_8061_(EquipmentSlot.CHEST, coat);
        assertTrue(BlotApi.coatTurned(ann));
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(ann, InteractionHand.MAIN_HAND));
        ann.m_20260_(false);
        assertFalse(BlotApi.coatTurned(ann));
    }
    @Test
    void aSteppedRiteWalkedSunwiseSaltedAndSpokenWardsTheHearth() {
        BlockPos at = home.m_7918_(80, 0, 0);
        level.m_7731_(at, Blocks.f_50683_.m_49966_().m_61124_(CampfireBlock.f_51227_, true), 3);
        // Ann starts 2.5 blocks along x from the fire's centre, which is angle 0 of the circle
        // walked below.
        ann.m_6034_(at.m_123341_() + 3, at.m_123342_(), at.m_123343_() + 0.5);
        for (var id : new Item[] {Tools.SALT.get(), Items.f_42404_}) {
            level.m_7967_(new ItemEntity(level, at.m_123341_() + 0.5, at.m_123342_() + 1, at.m_123343_() + 0.5, new ItemStack(id)));
        }
        // Ten ticks of kneeling are enough for the stepped rite to begin, which the HOLDING check
        // confirms.
        ann.m_20260_(true);
        Host.tick(10);
        ann.m_20260_(false);
        assertTrue(Ritual.HOLDING.containsKey(ann.m_20148_()), "the rite begins");
        for (int i = 1; i <= 12; i++) {
            // Each step adds 2π/8, an eighth of a turn, so 12 steps walk one and a half turns at
            // radius 2.5 with cos on x and sin on z, 5 ticks at each point; step 2, for example,
            // is at angle π/2, 2.5 blocks along z from the centre.
            double a = 2 * Math.PI * i / 8;
            ann.m_6034_(at.m_123341_() + 0.5 + 2.5 * Math.cos(a), at.m_123342_(), at.m_123343_() + 0.5 + 2.5 * Math.sin(a));
            Host.tick(5);
        }
        Host.tick(5);
        // The words are spoken after the walk and a further 5-tick pause, and the rite is checked
        // as finished 10 ticks later.
        Host.type(ann, "Keep this house, hearth");
        Host.tick(10);
        assertFalse(Ritual.HOLDING.containsKey(ann.m_20148_()), "the rite is finished");
        // The grade's roll is seeded by the world's secret: half heard (radius 8) or better, so 4 blocks out holds.
        assertTrue(Wards.warded(level, at.m_7918_(4, 0, 0), "any"), "the hearth's ward holds");
    }
    @Test
    void aPlaceIsMarkedListedAndUnmarked() {
        // mark takes a kind, a radius of 8 and a display name, unmark clears places within 3 of
        // Ann, and the lists before and after show one place and then none.
        Host.type(ann, "/blot place mark seal_chamber 8 The Old Seal");
        Host.type(ann, "/blot place list");
        Host.type(ann, "/blot place unmark");
        Host.type(ann, "/blot place list");
        var said = Host.messages(ann);
        // The expected text is built from Ann's current block, so she must not move between the
        // mark and this check.
        assertTrue(said.contains("marked seal_chamber \"The Old Seal\" at " + ann.m_20183_().m_123344_() + ", radius 8"), said.toString());
        assertTrue(said.contains("1 marked place(s)"), said.toString());
        assertTrue(said.contains("1 place(s) unmarked within 3"), said.toString());
        assertTrue(said.contains("0 marked place(s)"), said.toString());
    }

    @Test
    void anAdminHoldsARiteAndAFragmentReadsItsHint() {
        Rites.blessed.clear();
        // hold runs the rite at once with no kneel or offering, so blessed gains Ann's id
        // directly.
        Host.type(ann, "/blot admin hold hearth_blessing");
        assertTrue(Host.messages(ann).contains("held"));
        assertTrue(Rites.blessed.containsKey(ann.m_20148_()));
        Host.type(ann, "/blot admin hold hallowing");
        // The hallowing shows up through eard as a rich place kind at Ann's x and z.
        assertEquals("rich", xyz.fennerix.eard.EardApi.placeKind(level, ann.m_20185_(), ann.m_20189_()), "eard keeps the hallowed ground");
        // Ann is moved 200 blocks back along x, an offset no other test here builds at, before the
        // stepped hearth ward is held there.
        ann.m_6034_(home.m_123341_() - 200, home.m_123342_(), home.m_123343_());
        Host.type(ann, "/blot admin hold hearth_ward");
        assertTrue(Wards.warded(level, ann.m_20183_(), "any"), "the stepped rite held by an admin wards");
        Host.type(ann, "/blot admin fragment hearth_blessing 1");
        // The fragment is taken from the main inventory list and used through its item, which
        // posts the rite's hint as a quoted line.
        ItemStack fragment = ann.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(AurenBlot.FRAGMENT.get())).findFirst().orElseThrow();
        ann.m_21008_(InteractionHand.MAIN_HAND, fragment);
        fragment.m_41720_().m_7203_(level, ann, InteractionHand.MAIN_HAND);
        assertTrue(Host.messages(ann).contains("“Kneel at a lit hearth with a loaf laid down.”"), Host.messages(ann).toString());
    }

    @Test
    void aFestivalDayForcesTheTidesHigh() {
        // The season cycle is forced to 9 × 8 × 24000 + 1 = 1,728,001 ticks, which Wheel reads as
        // the yule festival.
        sereneseasons.season.SeasonHandler.getSeasonSavedData(level).seasonCycleTicks = 9 * 8 * 24000 + 1;
        assertEquals("yule", Wheel.festivalToday(level));
        // A whole day of 24000 ticks is added and 400 ticks run, after which festivalUntil in the
        // otherworld data must lie past the current game time.
        level.m_8615_(level.m_46468_() + 24000);
        Host.tick(400);
        long until = xyz.fennerix.auren.otherworld.OwData.get(Host.server()).root.m_128454_("festivalUntil");
        assertTrue(until > level.m_46467_(), "the tides are held high until dawn");
        // The cycle goes back to 0 because the season data belongs to the shared level.
        sereneseasons.season.SeasonHandler.getSeasonSavedData(level).seasonCycleTicks = 0;
    }
    @Test
    void bonesAndABottleInTheBowlAtNightCallAShadeThatIsHeardAbout() {
        BlockPos bowl = home.m_7918_(0, 0, 40);
        level.m_7731_(bowl, AurenBlot.BOWL.get().m_49966_(), 3);
        ann.m_6034_(bowl.m_123341_() + 1.5, bowl.m_123342_(), bowl.m_123343_() + 0.5);
        for (var id : new Item[] {Items.f_42499_, Items.f_42590_}) {
            level.m_7967_(new ItemEntity(level, bowl.m_123341_() + 0.5, bowl.m_123342_() + 1, bowl.m_123343_() + 0.5, new ItemStack(id)));
        }
        // Integer division floors the day time to the start of the day before adding 18000; for a
        // day time of 30500 the clock becomes 24000 + 18000 = 42000, night of that same day.
        level.m_8615_(level.m_46468_() / 24000 * 24000 + 18000);
        ann.m_20260_(true);
        Host.tick(70);
        ann.m_20260_(false);
        assertTrue(Host.messages(ann).contains("A cold voice answers from the bowl."), Host.messages(ann).toString());
        // Exactly one shade must be within 3 blocks of the bowl.
        assertEquals(1, level.m_6443_(ShadeEntity.class, new net.minecraft.world.phys.AABB(bowl).m_82400_(3), e -> true).size());
        Host.type(ann, "/blot noise");
        // /blot noise lists each loud rite with its place and radius, here 4 around the bowl, then
        // counts the summoned things still alive, of which the shade is the one.
        assertTrue(Host.messages(ann).contains("shade_calling at " + bowl.m_123344_() + " radius 4"), Host.messages(ann).toString());
        assertTrue(Host.messages(ann).contains("1 loud rite(s) can be sensed; 1 summoned thing(s) alive"));
    }

    @Test
    void aWitchBottleSetDownWardsAroundItUntilItIsTakenUp() {
        BlockPos at = home.m_7918_(-30, 0, 0);
        level.m_7731_(at, Tools.WITCH_BOTTLE.get().m_49966_(), 3);
        // After the block is set, its hook is called with Ann and the bottle item as the one who
        // set it down, and the witch ward is then checked 5 blocks out.
        Tools.WITCH_BOTTLE.get().m_6402_(level, at, level.m_8055_(at), ann, new ItemStack(Tools.WITCH_BOTTLE_ITEM.get()));
        assertTrue(Wards.warded(level, at.m_7918_(5, 0, 0), "witch"));
        // Replacing the block with another takes the ward away, so the same check fails.
        level.m_7731_(at, Blocks.f_50016_.m_49966_(), 3);
        assertFalse(Wards.warded(level, at.m_7918_(5, 0, 0), "witch"));
    }

    @Test
    void aKnotCordTakesOneKnotAUseAndRestsBetween() {
        ItemStack cord = new ItemStack(Tools.KNOT_CORD.get());
        ann.m_21008_(InteractionHand.MAIN_HAND, cord);
        cord.m_41720_().m_7203_(level, ann, InteractionHand.MAIN_HAND);
        // The second use comes in the same tick as the first, so only one knot is tied.
        cord.m_41720_().m_7203_(level, ann, InteractionHand.MAIN_HAND);
        assertEquals(1, cord.m_41783_().m_128451_("knots"), "the second pull comes too soon");
        // After 11 ticks the rest is over, and a third use ties the second knot.
        Host.tick(11);
        cord.m_41720_().m_7203_(level, ann, InteractionHand.MAIN_HAND);
        assertEquals(2, cord.m_41783_().m_128451_("knots"));
    }
    @Test
    void amongTheStonesAWalkAndBloodGivenBlessTheHarvest() {
        BlockPos bowl = home.m_7918_(0, 0, -40);
        level.m_7731_(bowl, AurenBlot.BOWL.get().m_49966_(), 3);
        // Three standing stones stand 4 blocks from the bowl, on +x, -x and +z.
        for (BlockPos stone : new BlockPos[] {bowl.m_7918_(4, 0, 0), bowl.m_7918_(-4, 0, 0), bowl.m_7918_(0, 0, 4)}) {
            level.m_7731_(stone, xyz.fennerix.auren.wede.WedeRegistry.STANDING_STONE.get().m_49966_(), 3);
        }
        level.m_7967_(new ItemEntity(level, bowl.m_123341_() + 0.5, bowl.m_123342_() + 1, bowl.m_123343_() + 0.5, new ItemStack(Items.f_42405_)));
        // Ann starts 2.5 blocks along x from the bowl's centre, angle 0 of the 45-degree steps
        // walked after the first kneel.
        ann.m_6034_(bowl.m_123341_() + 3, bowl.m_123342_(), bowl.m_123343_() + 0.5);
        ann.m_20260_(true);
        Host.tick(10);
        ann.m_20260_(false);
        for (int i = 1; i <= 12; i++) {
            double a = 2 * Math.PI * i / 8;
            ann.m_6034_(bowl.m_123341_() + 0.5 + 2.5 * Math.cos(a), bowl.m_123342_(), bowl.m_123343_() + 0.5 + 2.5 * Math.sin(a));
            Host.tick(5);
        }
        // Health is read after the walk, so the 2-point drop checked later, one heart, comes only
        // from the second kneel, the one that gives blood.
        float health = ann.m_21223_();
        ann.m_20260_(true);
        Host.tick(10);
        ann.m_20260_(false);
        Host.tick(10);
        assertEquals(health - 2, ann.m_21223_(), 0.001f, "a heart's blood given");
        assertTrue(Wards.warded(level, bowl, "blessing:harvest"), "the fields about are blessed");
    }
    @Test
    void aShellDroppedByTheHolyWellInADrySpellCallsAStorm() {
        BlockPos well = home.m_7918_(-40, 0, -40);
        level.m_7731_(well, xyz.fennerix.auren.otherworld.OwContent.HOLY_WELL.get().m_49966_(), 3);
        level.m_7967_(new ItemEntity(level, well.m_123341_() + 0.5, well.m_123342_() + 1, well.m_123343_() + 0.5, new ItemStack(Items.f_42715_)));
        ann.m_6034_(well.m_123341_() + 1.5, well.m_123342_(), well.m_123343_() + 0.5);
        // The sound list is cleared first so only this rite's sounds are seen; one event marks the
        // storm and the other marks failure.
        level.sounds.clear();
        ann.m_20260_(true);
        Host.tick(70);
        ann.m_20260_(false);
        assertTrue(level.sounds.contains(net.minecraft.sounds.SoundEvents.f_11736_), "the rite took: storms aimed one over the well");
        assertFalse(level.sounds.contains(net.minecraft.sounds.SoundEvents.f_11937_), "no failure");
    }

    @Test
    void gravelBrokenNowAndThenTurnsUpAHagStone() {
        // 2 in 100 a break: 700 breaks all miss with a chance under 1e-6.
        BlockPos at = home.m_7918_(0, 0, -30);
        // Each pass sets the block back and asserts the break succeeds, so all 700 breaks happen
        // at the same spot and any drop lies inside the 1-block box searched after.
        for (int i = 0; i < 700; i++) {
            level.m_7731_(at, Blocks.f_49994_.m_49966_(), 3);
            assertTrue(ann.f_8941_.m_9280_(at));
        }
        var drops = level.m_45976_(ItemEntity.class, new net.minecraft.world.phys.AABB(at).m_82400_(1));
        assertTrue(drops.stream().anyMatch(d -> d.m_32055_().m_150930_(Tools.HAG_STONE.get())), drops.size() + " drops");
    }

    @Test
    void aShardLaidInTwoBowlsOpensADoorThatTakesTheKneelerThrough() {
        BlockPos a = home.m_7918_(-60, 0, 60), b = home.m_7918_(-60, 0, 90);
        // Each bowl gets one offering and a full 70-tick kneel, first a and then b 30 blocks along
        // z, and Ann stays kneeling through both.
        for (BlockPos bowl : new BlockPos[] {a, b}) {
            level.m_7731_(bowl, AurenBlot.BOWL.get().m_49966_(), 3);
            ann.m_6034_(bowl.m_123341_() + 1.5, bowl.m_123342_(), bowl.m_123343_() + 0.5);
            level.m_7967_(new ItemEntity(level, bowl.m_123341_() + 0.5, bowl.m_123342_() + 1, bowl.m_123343_() + 0.5, new ItemStack(Items.f_151049_)));
            ann.m_20260_(true);
            Host.tick(70);
        }
        ann.m_20260_(false);
        // The door at the second bowl sends Ann to the first, one block up and one along z from
        // bowl a.
        assertEquals(a.m_7918_(0, 1, 1), ann.m_20183_(), "through the door to the first bowl");
    }

    @Test
    void aDoorOpenedInAnotherDimensionDoesNotPairWithOneHere() {
        ServerLevel elfhame = Host.server().m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                new ResourceLocation("auren_elfhame", "elfhame")));
        BlockPos a = home.m_7918_(-90, 0, 90);
        for (ServerLevel l : new ServerLevel[] {elfhame, level}) {
            // The elfhame bowl is 30 blocks back along z from a and is laid first, then the bowl
            // at a, so a pairing would send Ann across.
            BlockPos bowl = l == level ? a : a.m_7918_(0, 0, -30);
            l.m_7731_(bowl, AurenBlot.BOWL.get().m_49966_(), 3);
            // Ann is moved into each level beside its bowl before the offering is dropped there.
            ann.m_8999_(l, bowl.m_123341_() + 1.5, bowl.m_123342_(), bowl.m_123343_() + 0.5, 0, 0);
            l.m_7967_(new ItemEntity(l, bowl.m_123341_() + 0.5, bowl.m_123342_() + 1, bowl.m_123343_() + 0.5, new ItemStack(Items.f_151049_)));
            ann.m_20260_(true);
            Host.tick(70);
        }
        ann.m_20260_(false);
        Rites.clear();
        // Ann is still on the block she knelt at, x + 1.5 floored to x + 1 beside a, so no door
        // took her.
        assertEquals(a.m_7918_(1, 0, 0), ann.m_20183_(), "no door leads to the spot in elfhame");
    }
}

/*
 * Year through the stand-in server and web app: /year reads the folk date off the season clock, and
 * the mummers' deed is told to the web app only in month 9 (Yule), keyed by the folk year.
 */
package xyz.fennerix.year;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import host.Host;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AnvilUpdateEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import sereneseasons.season.SeasonHandler;
import webapp.AurenApi;
import webapp.WebApp;
import xyz.fennerix.auren.wede.WedeRegistry;
import xyz.fennerix.small.Boot;

/**
 * The tests are not ordered and share one world; those that read the folk calendar set the season
 * clock with month first, and each grave, stone, tree or fire is placed at its own offset from ann
 * so the tests do not meet.
 */
class YearTest {
    @TempDir
    static Path game;
    static WebApp web;
    static ServerLevel level;
    static ServerPlayer ann;
    static ServerPlayer bob;

    @BeforeAll
    static void boot() throws Exception {
        // Two config files are written: the year features for customs, runes, runestones, funerals
        // and the apprentice mark, and the laf craeft feature.
        level = Boot.boot(game,
                "auren-year.toml", "[customs]\nenabled = true\n[runes]\nenabled = true\n[runestones]\nenabled = true\n[funerals]\nenabled = true\n[apprentice]\nenabled = true\n",
                "auren-laf.toml", "[craeft]\nenabled = true\n").m_129783_();
        web = Boot.site;
        ann = Host.join("Ann", 2);
        bob = Host.join("Bob", 0);
        // Only bob is given a character, c-bob, and the mummers' deed is recorded against him.
        Boot.play(bob, "c-bob", "Bob of Wic");
    }

    @AfterAll
    static void stop() {
        Boot.stop();
    }

    /** Sets the season clock to the start of the 0-based folk month. */
    static void month(int m) {
        // A folk month is 8 days of 24000 ticks; the extra tick keeps the clock inside month m
        // rather than on its boundary, so month 9 is 9 × 192000 + 1 = 1728001.
        SeasonHandler.getSeasonSavedData(level).seasonCycleTicks = m * 8 * 24000 + 1;
    }

    @Test
    void theFolkDateFollowsTheSeasonClock() {
        month(0);
        Host.type(ann, "/year");
        month(9);
        Host.type(ann, "/year");
        var said = Host.messages(ann);
        // Month 0 reads as Hrēþmōnaþ (Martius) and month 9 as Ǣrra Gēola (December), both in folk
        // year 1, so the clock's zero is the start of year 1.
        assertTrue(said.stream().anyMatch(s -> s.endsWith("of Hrēþmōnaþ, in the year 1 (Martius).")), said.toString());
        assertTrue(said.stream().anyMatch(s -> s.endsWith("of Ǣrra Gēola, in the year 1 (December).")), said.toString());
    }

    @Test
    void theMummersDeedIsToldOnlyAtYule() throws Exception {
        month(3);
        Host.type(ann, "/year mummers Bob notable");
        // Month 3 is outside Yule, so the command is refused; the single deed found later shows
        // nothing was sent for it.
        assertTrue(Host.messages(ann).contains("The mummers play only at Yule."));
        month(9);
        Host.type(ann, "/year mummers Bob notable");
        assertTrue(Host.messages(ann).contains("Bob's mummers' play is remembered."), Host.messages(ann).toString());
        // The deed reaches the web app's state on another thread, so the array is polled every 20
        // ms up to 200 times, about four seconds.
        JsonArray deeds = (JsonArray) web.state.get("deeds");
        for (int i = 0; i < 200 && deeds.isEmpty(); i++) Thread.sleep(20);
        assertEquals(1, deeds.size());
        JsonObject deed = deeds.get(0).getAsJsonObject();
        assertEquals("mummers_notable", deed.get("kind").getAsString());
        // The key yule-1 joins the Yule feast with folk year 1, the year that month 9 falls in
        // here.
        assertEquals("yule-1", deed.get("key").getAsString());
        assertEquals("c-bob", deed.get("character_id").getAsString());
    }

    @Test
    void aStaveOnTheAnvilCarvesItsRuneOnce() {
        // The sword goes in the left slot and the feoh stave in the right, with no rename and a
        // cost of 0 coming in; the listener sets the output and the cost.
        AnvilUpdateEvent carve = new AnvilUpdateEvent(new ItemStack(Items.f_42383_), new ItemStack(Runes.STAVE_FEOH.get()), "", 0, ann);
        MinecraftForge.EVENT_BUS.post(carve);
        ItemStack carved = carve.getOutput();
        assertEquals(1, carved.getEnchantmentLevel(Runes.FEOH.get()));
        // 7301 is asserted exactly as the carving writes it into CustomModelData.
        assertEquals(7301, carved.m_41783_().m_128451_("CustomModelData"));
        assertEquals(3, carve.getCost());
        AnvilUpdateEvent again = new AnvilUpdateEvent(carved, new ItemStack(Runes.STAVE_UR.get()), "", 0, ann);
        MinecraftForge.EVENT_BUS.post(again);
        // An empty output means the anvil offers nothing, so a piece already carved cannot take a
        // second rune.
        assertTrue(again.getOutput().m_41619_(), "one rune to a piece");
    }

    @Test
    void aRunestoneIsCarvedFromABookOnceAndToldAsALegacy() throws Exception {
        BlockPos stone = ann.m_20183_().m_7918_(3, 0, 0);
        level.m_7731_(stone, Legacy.RUNESTONE.get().m_49966_(), 3);
        ItemStack book = new ItemStack(Items.f_42615_);
        ListTag pages = new ListTag();
        // A written page is stored as a JSON text component, so the carving has to read its text
        // field.
        pages.add(StringTag.m_129297_("{\"text\":\"For Ealdred, who fell at the ford\"}"));
        book.m_41784_().m_128365_("pages", pages);
        ann.m_21008_(InteractionHand.MAIN_HAND, book);
        // The first use with the book cuts the runes; the second, empty-handed, reads them back,
        // giving the Carved by Ann: line and the text indented by two spaces.
        Boot.use(ann, stone);
        ann.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        Boot.use(ann, stone);
        var said = Host.messages(ann);
        assertTrue(said.contains("The runes are cut into the stone."), said.toString());
        assertTrue(said.contains("Carved by Ann:"), said.toString());
        assertTrue(said.contains("  For Ealdred, who fell at the ford"), said.toString());
        JsonArray legacy = (JsonArray) web.state.get("legacy");
        // The legacy array may also hold the mound entry from another test, so the wait looks for
        // runestone and the filter counts only runestone actions.
        for (int i = 0; i < 200 && !legacy.toString().contains("runestone"); i++) Thread.sleep(20);
        var stones = legacy.asList().stream().filter(l -> l.toString().contains("\"runestone\"")).toList();
        assertEquals(1, stones.size());
        JsonObject told = stones.get(0).getAsJsonObject();
        assertEquals("runestone", told.get("action").getAsString());
        // for_name is the page text without its leading "For ", as this comparison shows.
        assertEquals("Ealdred, who fell at the ford", told.get("for_name").getAsString());
    }
    @Test
    void aTreeWassailedInMonthTenIsBlessedAndTheBottleKept() {
        // Wassailing is tied to month 10; the tree three blocks west of ann is given the held
        // item, and one empty bottle then in her inventory shows the bottle is handed back.
        month(10);
        BlockPos tree = ann.m_20183_().m_7918_(-3, 0, 0);
        level.m_7731_(tree, Blocks.f_49999_.m_49966_(), 3);
        ann.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42787_));
        Boot.use(ann, tree);
        assertTrue(Host.messages(ann).contains("You wassail the tree; may it bear well."), Host.messages(ann).toString());
        // blessedTrees is keyed by the long from tree.m_121878_(), the same key form openedFurrows
        // uses.
        assertEquals(1, YearData.get(Host.server()).blessedTrees.get(tree.m_121878_()));
        assertEquals(1, ann.m_150109_().m_18947_(Items.f_42590_), "the empty bottle comes back");
    }

    @Test
    void aShovelAtAGraveRaisesAMoundOnceAndTellsTheLegacy() throws Exception {
        BlockPos grave = ann.m_20183_().m_7918_(0, 0, -6);
        level.m_7731_(grave, WedeRegistry.GRAVE_MARKER.get().m_49966_(), 3);
        // The marker is set up as if placed by ann, with Wulfstan's name and the dead id
        // d-wulfstan, which the legacy record must carry.
        WedeRegistry.GRAVE_MARKER.get().m_6402_(level, grave, level.m_8055_(grave), ann,
                xyz.fennerix.auren.yrfe.GraveMarkerBlock.marker("Wulfstan", "Oak", "", 0, "d-wulfstan"));
        ann.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(new ShovelItem(new Item.Properties())));
        // Using a shovel while sneaking raises the mound; the second, identical use is refused as
        // a funeral already given.
        ann.m_20260_(true);
        Boot.use(ann, grave);
        Boot.use(ann, grave);
        ann.m_20260_(false);
        var said = Host.messages(ann);
        assertTrue(said.contains("A mound is raised over Wulfstan."), said.toString());
        assertTrue(said.contains("Wulfstan was given a funeral already (mound)."), said.toString());
        JsonArray legacy = (JsonArray) web.state.get("legacy");
        for (int i = 0; i < 200 && !legacy.toString().contains("d-wulfstan"); i++) Thread.sleep(20);
        assertTrue(legacy.toString().contains("\"dead_id\":\"d-wulfstan\""), legacy.toString());
    }
    @Test
    void aBladeCutWithUrStrikesHarder() {
        ItemStack sword = new ItemStack(Items.f_42383_);
        sword.m_41663_(Runes.UR.get(), 1);
        ann.m_21008_(InteractionHand.MAIN_HAND, sword);
        var cow = new net.minecraft.world.entity.animal.Cow(net.minecraft.world.entity.EntityType.f_20557_, level);
        level.m_7967_(cow);
        float before = cow.m_21223_();
        cow.m_6469_(cow.m_269291_().m_269075_(ann), 2f);
        // The strike is passed 2 and the cow loses 3.5, so the ur rune adds 1.5 on top of it.
        assertEquals(before - 3.5f, cow.m_21223_(), 0.001f);
    }
    /** A player linked on the site to a character of the Smith trade, switched to it. */
    static ServerPlayer smith(String name) throws Exception {
        // Each smith gets account a-<name>, character c-<name> named <Name> the Smith with trade
        // Smith, and a link code of the name in capitals plus ZZZ, for example CYNZZZ for Cyn.
        String id = name.toLowerCase(), code = name.toUpperCase() + "ZZZ";
        JsonObject account = AurenApi.account(web, "a-" + id, name);
        AurenApi.character(web, account, "c-" + id, name + " the Smith", null).addProperty("trade", "Smith");
        AurenApi.code(web, code, "a-" + id);
        ServerPlayer p = Host.join(name, 0);
        Host.type(p, "/auren link " + code);
        // Linking and switching are answered from the site on another thread; each wait ticks the
        // server and sleeps 20 ms per round, up to 250 rounds, until the Found message or a trade
        // appears.
        for (int i = 0; i < 250 && Host.messages(p).stream().noneMatch(m -> m.contains("Found ")); i++) { Host.tick(1); Thread.sleep(20); }
        Host.type(p, "/auren switch " + name + " the Smith");
        for (int i = 0; i < 250 && Trades.trade(p) == null; i++) { Host.tick(1); Thread.sleep(20); }
        return p;
    }
    @Test
    void aSmithSignsTheBladeHeMakesAndLearnsFasterAtHisTrade() throws Exception {
        ServerPlayer cyn = smith("Cyn");
        // 4000 xp at the Smith's half-again rate is what gives the level 12 that the maker tag
        // records.
        xyz.fennerix.laf.LafApi.gain(cyn, "smithing", 4000);
        ItemStack sword = new ItemStack(Items.f_42383_);
        // The craft is simulated with a null crafting inventory; the listener writes the
        // AurenMaker tag into the result stack.
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.ItemCraftedEvent(cyn, sword, null));
        CompoundTag maker = sword.m_41783_().m_128469_("AurenMaker");
        assertEquals("Smith", maker.m_128461_("trade"));
        assertEquals(12, maker.m_128451_("level"), "4000 xp at half again is smithing 12");
    }
    @Test
    void aPyreLitAtAGraveBurnsAMinuteThenLiesAsAsh() {
        // This grave lies at (-8, 0, -8) from ann, apart from Wulfstan's at (0, 0, -6).
        BlockPos grave = ann.m_20183_().m_7918_(-8, 0, -8);
        level.m_7731_(grave, WedeRegistry.GRAVE_MARKER.get().m_49966_(), 3);
        WedeRegistry.GRAVE_MARKER.get().m_6402_(level, grave, level.m_8055_(grave), ann,
                xyz.fennerix.auren.yrfe.GraveMarkerBlock.marker("Hrothgar", "Oak", "", 0, "d-hrothgar"));
        ann.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42409_));
        ann.m_20260_(true);
        Boot.use(ann, grave);
        ann.m_20260_(false);
        assertTrue(Host.messages(ann).contains("A pyre burns for Hrothgar."), Host.messages(ann).toString());
        assertEquals(1, YearData.get(Host.server()).burning.size());
        // A minute is 1200 ticks at 20 a second; the extra 20 let the burn-out be handled before
        // the checks.
        Host.tick(1220);
        assertTrue(YearData.get(Host.server()).burning.isEmpty(), "burnt out");
        // The search spans 5 blocks each way across and 2 up and down, so no fire from the pyre
        // may be left near the grave.
        for (BlockPos q : BlockPos.m_121940_(grave.m_7918_(-5, -2, -5), grave.m_7918_(5, 2, 5)))
            assertTrue(!level.m_8055_(q).m_60713_(Blocks.f_50683_), "no fire is left at " + q);
    }
    @Test
    void aHelmCutWithSigelLiftsBlindness() {
        // The helm's armour material is null; only its sigel rune and the head slot matter here.
        ItemStack helm = new ItemStack(new net.minecraft.world.item.ArmorItem(null, new Item.Properties()));
        helm.m_41663_(Runes.SIGEL.get(), 1);
        bob.m_8061_(net.minecraft.world.entity.EquipmentSlot.HEAD, helm);
        // A 600-tick effect would outlast the 20 ticks waited, so its absence afterwards shows the
        // rune cleared it; the helm is taken off after so bob is bare-headed for other tests.
        bob.m_7292_(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19610_, 600));
        Host.tick(20);
        assertTrue(!bob.m_21023_(net.minecraft.world.effect.MobEffects.f_19610_), "the sun-rune clears the eyes");
        bob.m_8061_(net.minecraft.world.entity.EquipmentSlot.HEAD, ItemStack.f_41583_);
    }
    @Test
    void aMasterSmithMarksAnApprenticeOfHisTradeAndTheMarkIsSigned() throws Exception {
        ServerPlayer dag = smith("Dag"), eda = smith("Eda");
        Host.type(dag, "/year mark Eda");
        assertTrue(Host.messages(dag).contains("Only a master of the trade may give a mark."), Host.messages(dag).toString());
        // Dag gains 5000 smithing xp at a time, up to 100 times, until he reaches Trades.MASTER,
        // after which the same mark is given.
        for (int i = 0; i < 100 && xyz.fennerix.laf.LafApi.level(dag, "smithing") < Trades.MASTER; i++) xyz.fennerix.laf.LafApi.gain(dag, "smithing", 5000);
        Host.type(dag, "/year mark Eda");
        assertTrue(Host.messages(eda).contains("Dag the Smith of no House sets a master's mark on your work."), Host.messages(eda).toString());
        // Dag is moved 500 blocks away before Eda crafts, so the mark signed on her sword does not
        // depend on the master being near.
        dag.m_6021_(dag.m_20185_() + 500, dag.m_20186_(), dag.m_20189_());
        xyz.fennerix.laf.LafApi.gain(eda, "smithing", 4000);
        ItemStack sword = new ItemStack(Items.f_42383_);
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.ItemCraftedEvent(eda, sword, null));
        assertEquals("Dag the Smith of no House", sword.m_41783_().m_128469_("AurenMaker").m_128461_("mark"));
    }
    @Test
    void furrowsTilledInTheLastMonthHurryNextSpringsCrop() {
        // Month 11 is the last month of the year; the furrow tilled then is stored with 2, the
        // next folk year, and month 12 is that year's first month.
        month(11);
        BlockPos field = ann.m_20183_().m_7918_(10, -1, 10), bare = field.m_7918_(3, 0, 0);
        // Tilling is simulated by the tool-modification event with HOE_TILL and simulate false, on
        // the block one below ann's level and ten blocks off on each axis.
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.BlockEvent.BlockToolModificationEvent(level, field,
                Blocks.f_50093_.m_49966_(), ann, net.minecraftforge.common.ToolActions.HOE_TILL, false));
        assertEquals(2, YearData.get(Host.server()).openedFurrows.get(field.m_121878_()), "kept for next year");
        month(12);
        int hurried = 0, bareHurried = 0;
        // The hurry is tried 200 times because it is left to chance: over 10 hurried growths on
        // the tilled field and none on the untilled block three blocks east show the difference.
        for (int i = 0; i < 200; i++) {
            hurried += grows(field.m_7494_()) ? 1 : 0;
            bareHurried += grows(bare.m_7494_()) ? 1 : 0;
        }
        assertTrue(hurried > 10 && bareHurried == 0, hurried + " / " + bareHurried);
    }
    static boolean grows(BlockPos crop) {
        // grows reports true only when a listener set the pre-growth event's result to ALLOW.
        var pre = new net.minecraftforge.event.level.BlockEvent.CropGrowEvent.Pre(level, crop, Blocks.f_50092_.m_49966_());
        MinecraftForge.EVENT_BUS.post(pre);
        return pre.getResult() == net.minecraftforge.eventbus.api.Event.Result.ALLOW;
    }
    @Test
    void aBeastLedBetweenTheMayFiresIsSparedTheFrost() {
        // In month 2, two fires four blocks apart on the x axis with the cow between them, and 40
        // ticks for the passage to be noticed and AurenHaleYear 1 stored.
        month(2);
        BlockPos at = ann.m_20183_().m_7918_(-12, 0, 12);
        level.m_7731_(at.m_7918_(2, 0, 0), Blocks.f_50683_.m_49966_(), 3);
        level.m_7731_(at.m_7918_(-2, 0, 0), Blocks.f_50683_.m_49966_(), 3);
        var cow = new net.minecraft.world.entity.animal.Cow(net.minecraft.world.entity.EntityType.f_20557_, level);
        cow.m_6034_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        level.m_7967_(cow);
        Host.tick(40);
        assertEquals(1, cow.getPersistentData().m_128451_("AurenHaleYear"));
        float before = cow.m_21223_();
        // The first hurt uses the warded damage source and leaves the value unchanged, while a
        // blow from ann still lands.
        cow.m_6469_(cow.m_269291_().m_269109_(), 2f);
        assertEquals(before, cow.m_21223_(), 0.001f);
        cow.m_6469_(cow.m_269291_().m_269075_(ann), 2f);
        assertTrue(cow.m_21223_() < before, "only the frost is warded");
    }
    @Test
    void aMidsummerFireAtNightGivesItsBlessingAndCountsForBedsNearby() {
        // Month 3 at time 18000 is midsummer night, and a fire three blocks from ann gives her the
        // effect within 40 ticks.
        month(3);
        level.m_8615_(18000);
        BlockPos fire = ann.m_20183_().m_7918_(3, 0, -3);
        level.m_7731_(fire, Blocks.f_50683_.m_49966_(), 3);
        Host.tick(40);
        assertTrue(ann.m_21023_(net.minecraft.world.effect.MobEffects.f_19621_), "the fire's blessing");
        // The probes at (40, 0, 40) and (80, 0, 0) from the fire fall inside and outside its reach
        // for beds nearby.
        assertTrue(Customs.midsummerNear(level, fire.m_7918_(40, 0, 40)));
        assertTrue(!Customs.midsummerNear(level, fire.m_7918_(80, 0, 0)));
        // Day is restored and the fire removed so other tests see neither.
        level.m_8615_(1000);
        level.m_7731_(fire, Blocks.f_50016_.m_49966_(), 3);
    }
}

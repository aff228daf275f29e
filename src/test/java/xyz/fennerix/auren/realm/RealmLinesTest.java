/*
 * The ǣdre's lines through the start: the dowsing rod dips on a line the config names, crops on a line
 * grow faster while the web app reports it healthy and are held back once it runs dry (and spells cost
 * more there), mana comes back slower off the lines, mana spent on a line and a ritual brazier lit on one
 * draw from it and stain (more debtors on a line than one report holds are reported too), a cast beside a siphon is the god's boon, a god's avatar is unharmed while its
 * siphon stands, and the black dog and the wisps come when called; a first fire kept early in spring, or a
 * wassail in winter, blesses the crops near it in spring, and a well dressed in spring those near it in summer; a hob fed milk works at dawn and leaves when
 * given clothes, a barrow's wight goes back while its line is healthy, and the Wild Hunt, once called,
 * carries off one left out under the sky.
 */
package xyz.fennerix.auren.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;

import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import webapp.AurenApi;
import webapp.AurenRealmApi;
import webapp.WebApp;
import xyz.fennerix.auren.folc.FolcData;
import xyz.fennerix.auren.folc.Wards;
import xyz.fennerix.auren.wede.WedeRegistry;

class RealmLinesTest {
    /**
     * JUnit fills this static field with a fresh directory before boot runs, and the server's
     * config files are written under it.
     */
    @TempDir
    static Path game;
    /**
     * Started once in boot and stopped in stop, after the server, so the web app stays up for as
     * long as the server can poll it.
     */
    static WebApp web;
    /**
     * The web app's realm state, read and changed by the tests directly; the tests that touch it
     * from the test thread while the web app may be serving lock on it first.
     */
    static AurenRealmApi.Books books;
    static ServerLevel level;
    /**
     * Used by several tests, so her held item and position carry over from one to the next; each
     * test that needs her somewhere sets both itself.
     */
    static ServerPlayer ann;
    /**
     * Kept so that a test can change the Wyrd's available count and have the web app's next poll
     * report the change.
     */
    static JsonObject wyrd;

    @BeforeAll
    static void boot() throws Exception {
        // The web app must be up before the config naming its base URL is written and before the
        // server boots and polls it.
        web = WebApp.start();
        books = (AurenRealmApi.Books) web.state.get("realm");
        // Each line starts full: 60 of 60 available, refilling 4 an hour.
        wyrd = new JsonObject();
        wyrd.addProperty("name", "The Wyrd");
        wyrd.addProperty("capacity", 60);
        wyrd.addProperty("available", 60);
        wyrd.addProperty("refill_per_hour", 4);
        books.lines.add(wyrd);
        // A deep copy, so that setting the Wyrd's available count to 0 leaves the Fen full; the
        // barrow and mana tests rely on the Fen staying healthy.
        JsonObject fen = wyrd.deepCopy();
        fen.addProperty("name", "The Fen");
        books.lines.add(fen);
        // createDirectories also makes config, so the files written straight into config below
        // have a parent folder.
        Path config = Files.createDirectories(game.resolve("config/auren"));
        // The token is the web app's own, so its calls from the server are accepted.
        Files.writeString(game.resolve("config/auren-common.toml"),
                "apiBaseUrl = \"" + web.base() + "\"\napiToken = \"" + AurenApi.TOKEN + "\"\n");
        // One tradition placed in a town, so that traditions are judged.
        Files.writeString(config.resolve("traditions.json"), "{\"traditions\": [{\"id\": \"old_rites\", \"name\": \"Ealdriht\","
                + " \"towns\": [\"Wicham\"], \"schools\": [\"ars_nouveau:ritual\"]}]}");
        // Turns the Wild Hunt on and names the mob a barrow wakes, which the barrow test then
        // finds by its wight tag.
        Files.writeString(game.resolve("config/auren-world.toml"), "[folc]\nwildHunt = true\nbarrowMob = \"minecraft:zombie\"\n");
        // The Wyrd runs along z = 0 from x = -100 to 100 and the Fen along z = 5000, each with
        // reach 160. The spots the tests use on a line, such as (0, 2) or (10, 5000), lie within a
        // few blocks of it, while (2000, 2000) lies far from both.
        Files.writeString(config.resolve("aedre.json"),
                "{\"lines\": [{\"name\": \"The Wyrd\", \"reach\": 160, \"points\": [[-100, 0], [100, 0]]},"
                        + " {\"name\": \"The Fen\", \"reach\": 160, \"points\": [[-100, 5000], [100, 5000]]}]}");
        // Boots only after every config file exists, so the server reads them at start.
        level = Host.boot(game, false).m_129783_();
        // The second argument is 0, as for the players who run no admin commands.
        ann = Host.join("Ann", 0);
    }

    @AfterAll
    static void stop() {
        // The server stops first, while the web app can still answer anything sent on the way
        // down.
        Host.stop();
        web.stop();
    }

    @Test
    void aGodsAvatarIsUnharmedWhileItsSiphonStands() {
        // The siphon stands 40 blocks off the Wyrd's line, inside its reach.
        BlockPos siphon = new BlockPos(40, 64, 40);
        level.m_46597_(siphon, WedeRegistry.SIPHON.get().m_49966_());
        // The avatar is tagged with a god's name below, which ties it to the siphon beside it.
        var avatar = net.minecraft.world.entity.EntityType.f_20557_.m_20615_(level);
        avatar.m_20049_("auren_god_brigantis");
        avatar.m_6034_(42, 64, 40);
        level.m_7967_(avatar);
        // Ann is both the direct and the causing entity of the blow, so the chill in the next
        // check lands on her.
        var blow = new net.minecraft.world.damagesource.DamageSource(ann, ann);
        // A false result here is read by the test as the blow not being taken.
        assertTrue(!avatar.m_6469_(blow, 5), "the siphon shields its god");
        assertTrue(ann.m_146888_() >= 300, "the first siphon's ability, chill, answers the blow");
        // Ann is set beside the siphon before she breaks it.
        ann.m_8999_(level, 40.5, 65, 41.5, 0, 0);
        // Ida joins with the same second argument as the players who run admin commands, and she
        // is the one expected to hear that the siphon was broken.
        ServerPlayer ida = Host.join("Ida", 2);
        // This wheat is set at age 0, so any age above 0 afterwards shows that the breaking gave
        // the crops back.
        BlockPos wheat = siphon.m_7918_(5, 0, 5);
        level.m_46597_(wheat, ((CropBlock) Blocks.f_50092_).m_52289_(0));
        // This call must come before the second blow: the avatar is only expected to take harm
        // once the siphon is gone.
        assertTrue(ann.f_8941_.m_9280_(siphon));
        assertTrue(avatar.m_6469_(blow, 5), "with its siphon broken the god can be hurt");
        assertTrue(level.m_8055_(wheat).m_61143_(CropBlock.f_52244_) > 0, "the crops about it are given back");
        assertTrue(Host.messages(ida).stream().anyMatch(m -> m.endsWith("has been broken at 40, 64, 40 by Ann.")), Host.messages(ida).toString());
    }

    @Test
    void anIronsCastBesideAStandingSiphonIsBlessedUnlessTheCasterIsDefiant() {
        // Fyn is given a character, c-fyn, which the census edit below needs in order to mark him
        // defiant.
        ServerPlayer fyn = playing("Fyn");
        // This siphon stands 60 blocks along the Fen's line.
        level.m_46597_(new BlockPos(-60, 64, 5000), WedeRegistry.SIPHON.get().m_49966_());
        fyn.m_8999_(level, -55.5, 64, 5000.5, 0, 0);
        // Each call builds and posts a fresh 40-mana firebolt cast, so the two checks below see
        // the cost as the handlers leave it at that moment.
        java.util.function.IntSupplier cost = () -> {
            var cast = new io.redspace.ironsspellbooks.api.events.SpellOnCastEvent(fyn, "irons_spellbooks:firebolt", 40,
                    new io.redspace.ironsspellbooks.api.spells.SchoolType(new net.minecraft.resources.ResourceLocation("irons_spellbooks", "fire")));
            MinecraftForge.EVENT_BUS.post(cast);
            return cast.getManaCost();
        };
        assertEquals(0, cost.getAsInt(), "the boon pays for the cast");
        // The same supplier is called again, and only the defiance flag differs between the two
        // casts.
        xyz.fennerix.auren.census.CensusRecords.get(Host.server()).edit("c-fyn").defiant = true;
        assertEquals(40, cost.getAsInt(), "not for one who has defied the gods");
        // The block is put back to the one the tests use as cleared, so that no siphon is left
        // beside the Fen when later tests cast or draw on it.
        level.m_46597_(new BlockPos(-60, 64, 5000), Blocks.f_50016_.m_49966_());
    }

    @Test
    void aRowanSprigWardsOnlyOverADoorWithIronByIt() {
        BlockState sprig = WedeRegistry.ROWAN_SPRIG.get().m_49966_();
        // The two sprigs stand 100 blocks apart, too far for one to ward the spot tested for the
        // other.
        BlockPos bare = new BlockPos(400, 70, 400);
        BlockPos overDoor = new BlockPos(500, 70, 500);
        level.m_46597_(bare, sprig);
        level.m_46597_(overDoor, sprig);
        // The iron door goes two blocks under the second sprig; the first has nothing below it.
        level.m_46597_(overDoor.m_6625_(2), Blocks.f_50166_.m_49966_());
        assertTrue(FolcData.get(Host.server()).sprigs.containsAll(java.util.List.of(bare, overDoor)),
                "placed sprigs are registered");
        assertFalse(Wards.warded(level, bare.m_7918_(3, -5, 3)), "a sprig with no door below wards nothing");
        // This spot is 5 blocks across each way and 5 down from the sprig.
        assertTrue(Wards.warded(level, overDoor.m_7918_(5, -5, 5)), "an iron door below: warded within reach");
        // This spot is 30 blocks out on x at the sprig's height, and it is expected to be
        // unwarded.
        assertFalse(Wards.warded(level, overDoor.m_7918_(30, 0, 0)), "out of reach");
    }

    @Test
    void theBlackDogComesToTheRoadWhenCalled() {
        // Oswy joins with the admin argument 2, which the /auren admin commands need.
        ServerPlayer op = Host.join("Oswy", 2);
        op.m_8999_(level, 60.5, 64, 60.5, 0, 0);
        Host.type(op, "/auren admin folc dog");
        assertTrue(Host.messages(op).contains("It is on the road."), Host.messages(op).toString());
        // The search box reaches 96 blocks each way across and 32 up and down around Oswy, and
        // exactly one dog is expected in it.
        var dogs = level.m_45976_(xyz.fennerix.auren.folc.BlackDog.class, new net.minecraft.world.phys.AABB(op.m_20183_()).m_82377_(96, 32, 96));
        assertEquals(1, dogs.size());
        // A truthful wisp shows only near a line: the Wyrd runs 60 blocks off.
        Host.type(op, "/auren admin folc wisp true");
        assertTrue(Host.messages(op).contains("A wisp."), Host.messages(op).toString());
        // At (2000, 2000) both lines are far out of reach, so a truthful wisp should refuse to
        // show.
        op.m_8999_(level, 2000.5, 64, 2000.5, 0, 0);
        Host.type(op, "/auren admin folc wisp true");
        assertTrue(Host.messages(op).stream().anyMatch(m -> m.startsWith("No wisp")), Host.messages(op).toString());
    }

    /** A new player, playing the character c-<name>. */
    static ServerPlayer playing(String name) {
        // Host.join is called before Boot.play, so there is a player to give the character to.
        ServerPlayer p = Host.join(name, 0);
        // The character id is the lowercased name after "c-", so "Cyn" becomes "c-cyn", the key
        // the stain checks look up in the books.
        xyz.fennerix.small.Boot.play(p, "c-" + name.toLowerCase(), name);
        return p;
    }

    /** What a 100-mana Ars Nouveau spell costs Ann where she stands. */
    static int arsCost() {
        // The base cost of 100 makes a changed result easy to read: 100 means no change, and
        // anything above means a surcharge.
        var event = new com.hollingsworth.arsnouveau.api.event.SpellCostCalcEvent(
                new com.hollingsworth.arsnouveau.api.spell.SpellContext(ann), 100);
        MinecraftForge.EVENT_BUS.post(event);
        // Handlers change the cost on the posted event, so it is read back after the post.
        return event.currentCost;
    }

    /** How often, out of 400, growth on the line is allowed and denied. */
    static int[] growth() {
        // (0, 64, 2) is two blocks off the Wyrd's line, well within its reach of 160.
        return growth(new BlockPos(0, 64, 2));
    }

    /** How often, out of 400, growth at a place is allowed and denied. */
    static int[] growth(BlockPos at) {
        // Wheat at age 3 is still growing, so a growth event for it can be allowed or denied.
        BlockState wheat = ((CropBlock) Blocks.f_50092_).m_52289_(3);
        int[] out = new int[2];
        // 400 separate events are posted, so a handler that decides by chance still shows up in
        // the counts.
        for (int i = 0; i < 400; i++) {
            BlockEvent.CropGrowEvent.Pre pre = new BlockEvent.CropGrowEvent.Pre(level, at, wheat);
            MinecraftForge.EVENT_BUS.post(pre);
            if (pre.getResult() == Event.Result.ALLOW) out[0]++;
            // A DEFAULT result counts in neither slot, so out[0] + out[1] can be below 400; for
            // example, 0 allowed and 0 denied means nothing stepped in.
            if (pre.getResult() == Event.Result.DENY) out[1]++;
        }
        return out;
    }

    @Test
    void theRodDipsOnTheLineAndCropsFollowItsHealth() throws Exception {
        // The first poll (at server start) hears the line full.
        for (int i = 0; i < 100; i++) {
            Host.tick(1);
            Thread.sleep(5);
        }
        ann.m_8999_(level, 0.5, 64, 0.5, 0, 0);
        ann.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(WedeRegistry.DOWSING_ROD.get()));
        WedeRegistry.DOWSING_ROD.get().m_7203_(level, ann, InteractionHand.MAIN_HAND);
        assertTrue(Host.messages(ann).stream().anyMatch(m -> m.contains("The rod dips")), Host.messages(ann).toString());

        int[] healthy = growth();
        // Only some growth needs to be forced, because the check is `> 0` and not 400.
        assertTrue(healthy[0] > 0, "a healthy line forces some growth");
        assertEquals(0, healthy[1]);
        assertEquals(100, arsCost(), "a healthy line leaves an Ars Nouveau spell's cost as it is");

        // Dry: the next poll (every 1200 ticks) hears nothing left.
        wyrd.addProperty("available", 0);
        // 1300 ticks is more than the 1200 between polls, so at least one poll falls after the
        // change, wherever the tick count started.
        for (int i = 0; i < 1300; i++) Host.tick(1);
        // The sleeps give the poll's answer, which comes back from the web app and not from
        // ticking, real time to arrive before growth is measured.
        for (int i = 0; i < 100; i++) {
            Host.tick(1);
            Thread.sleep(5);
        }
        int[] dry = growth();
        assertTrue(dry[1] > 0, "a dry line holds some growth back");
        assertEquals(0, dry[0]);
        // The surcharge is checked only as being above 100; the exact figure is not.
        assertTrue(arsCost() > 100, "casting on a dry line costs more");
    }

    @Test
    void manaSpentOnALineIsDrawnFromItAndStainsTheCaster() throws Exception {
        ServerPlayer cyn = playing("Cyn");
        // Cyn stands 10 blocks along the Fen, which is full, so there is mana to draw.
        cyn.m_8999_(level, 10.5, 64, 5000.5, 0, 0);
        Host.tick(41);
        // Iron's Spells takes 300 mana from Cyn on the Fen: three wylm drawn, and stain for it.
        MinecraftForge.EVENT_BUS.post(new io.redspace.ironsspellbooks.api.events.ChangeManaEvent(cyn, 400, 100));
        // The loop ends as soon as c-cyn appears in the books, or after 1300 ticks if the report
        // never comes, and it sleeps every 20th tick so the web app can answer.
        for (int i = 0; i < 1300 && !books.stain.containsKey("c-cyn"); i++) {
            Host.tick(1);
            if (i % 20 == 0) Thread.sleep(5);
        }
        assertTrue(books.stain.getOrDefault("c-cyn", 0) >= 3, "stain reported: " + books.stain);
    }

    @Test
    void aLineOwedByMoreThanOneReportHoldsIsStillReported() throws Exception {
        // Seventy characters owe a wylm each on a third line, the Mere: one report carries 64 of them.
        JsonObject mere = wyrd.deepCopy();
        mere.addProperty("name", "The Mere");
        // The lock keeps this edit from racing the web app's thread, which reads the same lines.
        synchronized (books) {
            books.lines.add(mere);
        }
        // The debts are written straight into the saved data, so no casts are needed: 70 keys,
        // c-many-0 to c-many-69, each owing 1.0 on the Mere.
        var owed = xyz.fennerix.auren.aedre.AedreData.get(level.m_7654_()).owed
                .computeIfAbsent("The Mere", k -> new java.util.HashMap<>());
        for (int i = 0; i < 70; i++) owed.put("c-many-" + i, 1.0);
        java.util.function.LongSupplier reported = () -> {
            synchronized (books) {
                return books.stain.keySet().stream().filter(k -> k.startsWith("c-many-")).count();
            }
        };
        // The loop ends once 64 of these characters have been reported, or after 1300 ticks.
        for (int i = 0; i < 1300 && reported.getAsLong() < 64; i++) {
            Host.tick(1);
            if (i % 20 == 0) Thread.sleep(5);
        }
        assertTrue(reported.getAsLong() >= 64, "reported: " + reported.getAsLong());
    }

    @Test
    void manaComesBackSlowerOffTheLinesThanOnOne() {
        ServerPlayer gyth = Host.join("Gyth", 0);
        // The mana-regen attribute is read after each move, once 20 ticks have passed, so the
        // server has had time to update it for the new place.
        var regen = gyth.m_21051_(io.redspace.ironsspellbooks.IronsSpellbooks.MANA_REGEN.get());
        java.util.function.DoubleSupplier shading = () -> {
            Host.tick(20);
            return regen.m_22135_();
        };
        // Off is measured first, at (2000, -2000), far from both lines; on is measured second, 0.5
        // blocks from the Fen's line.
        gyth.m_8999_(level, 2000.5, 64, -2000.5, 0, 0);
        double off = shading.getAsDouble();
        gyth.m_8999_(level, 0.5, 64, 5000.5, 0, 0);
        double on = shading.getAsDouble();
        assertTrue(off < 1, "off the lines, regen is cut: " + off);
        assertTrue(on > off, "on the Fen it is cut less, if at all: " + on);
    }

    @Test
    void lightingARitualBrazierOnALineDrawsFromItAndStainsOneOutsideTheRite() throws Exception {
        ServerPlayer dun = playing("Dun");
        BlockPos brazier = new BlockPos(30, 64, 5000);
        // The brazier stands on the Fen, 30 blocks along its line.
        level.m_46597_(brazier, com.hollingsworth.arsnouveau.ArsNouveau.RITUAL_BRAZIER.get().m_49966_());
        dun.m_8999_(level, 31.5, 64, 5000.5, 0, 0);
        // Dun holds a sunrise ritual tablet while the right-click on the brazier is posted, so
        // that posting starts the rite.
        dun.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(com.hollingsworth.arsnouveau.ArsNouveau.RITUAL_SUNRISE.get()));
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickBlock(
                dun, InteractionHand.MAIN_HAND, brazier, new net.minecraft.world.phys.BlockHitResult(
                        net.minecraft.world.phys.Vec3.m_82512_(brazier), net.minecraft.core.Direction.UP, brazier, false)));
        // Dun knows no ritual tradition: three wylm drawn at half again, stained at twice.
        for (int i = 0; i < 1300 && !books.stain.containsKey("c-dun"); i++) {
            Host.tick(1);
            if (i % 20 == 0) Thread.sleep(5);
        }
        // Six is the figure in the comment above worked out: three wylm stained at twice gives 6,
        // so the exact total is checked and not a bound.
        assertEquals(6, books.stain.get("c-dun"), "stain reported: " + books.stain);
    }

    @Test
    void aFirstFireKeptEarlyInSpringBlessesTheCropsNearIt() {
        // The season stand-in starts the world on the first day of spring; no line runs out here.
        BlockPos fire = new BlockPos(3000, 64, 3000);
        // The campfire is set with one of its properties false before the rite, and the first
        // check shows it blesses nothing until Ann acts on it.
        level.m_46597_(fire, Blocks.f_50683_.m_49966_().m_61124_(net.minecraft.world.level.block.CampfireBlock.f_51227_, false));
        // The crop checked sits 4 blocks off the fire, and 40 blocks off for the out-of-reach
        // check.
        assertEquals(0, growth(fire.m_7918_(4, 0, 0))[0], "no rite kept yet");
        // Ann's held item is what she offers at the fire.
        ann.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(net.minecraft.world.item.Items.f_42409_));
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickBlock(
                ann, InteractionHand.MAIN_HAND, fire, new net.minecraft.world.phys.BlockHitResult(
                        net.minecraft.world.phys.Vec3.m_82512_(fire), net.minecraft.core.Direction.UP, fire, false)));
        assertTrue(growth(fire.m_7918_(4, 0, 0))[0] > 0, "the rite forces some growth near it");
        assertEquals(0, growth(fire.m_7918_(40, 0, 0))[0], "and none out of its reach");
    }

    @Test
    void aWassailKeptInWinterBlessesTheCropsNearItInSpring() {
        var seasons = sereneseasons.season.SeasonHandler.getSeasonSavedData(level);
        BlockPos log = new BlockPos(3300, 64, 3300);
        level.m_46597_(log, Blocks.f_49999_.m_49966_());
        level.m_46597_(log.m_7494_(), Blocks.f_50050_.m_49966_());
        try {
            // The season is moved only inside try, and finally puts it back to 0, spring, even if
            // a check fails, so the checks after this test, and growth in other tests, run in
            // spring.
            seasons.seasonCycleTicks = 9 * 8 * 24000; // early winter
            // offer returns true only when the right-click event was cancelled, which here marks
            // the wassail as kept.
            assertTrue(offer(log, new ItemStack(net.minecraft.world.item.Items.f_42787_)), "the wassail is kept");
            assertTrue(ann.m_21205_().m_150930_(net.minecraft.world.item.Items.f_42590_), "the bottle comes back empty");
            assertEquals(0, growth(log.m_7918_(4, 0, 0))[0], "it blesses nothing in winter");
        } finally {
            seasons.seasonCycleTicks = 0;
        }
        // This check runs after finally, once the season is back at 0, the spring after the winter
        // rite.
        assertTrue(growth(log.m_7918_(4, 0, 0))[0] > 0, "the spring after, it forces some growth near it");
    }

    @Test
    void aWellDressedInSpringBlessesTheCropsNearItInSummer() {
        var seasons = sereneseasons.season.SeasonHandler.getSeasonSavedData(level);
        BlockPos well = new BlockPos(3400, 64, 3400);
        level.m_46597_(well, Blocks.f_152476_.m_49966_());
        // Two flowers are offered so that the one taken is visible: 2 becomes 1.
        ItemStack flower = new ItemStack(net.minecraft.world.item.Items.f_41939_, 2);
        assertTrue(offer(well, flower), "the dressing is kept");
        assertEquals(1, flower.m_41613_(), "one flower is left at the well");
        assertEquals(0, growth(well.m_7918_(4, 0, 0))[0], "it blesses nothing in spring");
        try {
            seasons.seasonCycleTicks = 3 * 8 * 24000; // early summer
            assertTrue(growth(well.m_7918_(4, 0, 0))[0] > 0, "the summer after, it forces some growth near it");
        } finally {
            seasons.seasonCycleTicks = 0;
        }
    }

    /** Ann right-clicks a block with something in hand; true when the use was taken. */
    static boolean offer(BlockPos at, ItemStack held) {
        // The item set in Ann's main hand is the stack passed in, so a caller can read its count
        // afterwards to see what was taken.
        ann.m_21008_(InteractionHand.MAIN_HAND, held);
        // Forge's post returns true when a cancelable event was cancelled, and that result is
        // handed back as "the use was taken".
        return MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickBlock(
                ann, InteractionHand.MAIN_HAND, at, new net.minecraft.world.phys.BlockHitResult(
                        net.minecraft.world.phys.Vec3.m_82512_(at), net.minecraft.core.Direction.UP, at, false)));
    }

    @Test
    void aHobFedMilkWorksAtDawnAndClothesSendItOff() throws Exception {
        BlockPos hearth = new BlockPos(3200, 64, 3200);
        // The hearth is the same block used for the first fire, but 200 blocks from it and from
        // any line.
        level.m_46597_(hearth, Blocks.f_50683_.m_49966_());
        BlockPos wheat = hearth.m_7918_(3, 0, 0);
        level.m_46597_(wheat, ((CropBlock) Blocks.f_50092_).m_52289_(0));
        BlockPos barrel = hearth.m_7918_(-2, 0, 0);
        level.m_46597_(barrel, Blocks.f_50618_.m_49966_());
        // Three items are dropped near the hearth, and the barrel is later expected to hold a
        // stack of 3.
        level.m_7967_(new net.minecraft.world.entity.item.ItemEntity(level, 3202.5, 65, 3202.5, new ItemStack(net.minecraft.world.item.Items.f_42398_, 3)));
        ItemStack early = new ItemStack(WedeRegistry.HOOD.get());
        // The hood is offered before any milk, and its count staying at 1 shows nothing was taken.
        offer(hearth, early);
        assertEquals(1, early.m_41613_(), "no hob has worked here yet to be sent off");
        assertTrue(offer(hearth, new ItemStack(net.minecraft.world.item.Items.f_42455_)));
        assertTrue(ann.m_21205_().m_150930_(net.minecraft.world.item.Items.f_42446_), "the bucket comes back");
        // The next dawn: the hob bonemeals the crops and puts what lies about into the barrel.
        level.m_8615_((level.m_46468_() / 24000L + 1) * 24000L);
        // Twenty-five ticks give the dawn work time to run before the wheat and barrel are
        // checked.
        Host.tick(25);
        assertTrue(level.m_8055_(wheat).m_61143_(CropBlock.f_52244_) > 0, "the wheat was tended");
        assertEquals(3, ((net.minecraft.world.Container) level.m_7702_(barrel)).m_8020_(0).m_41613_());
        ItemStack hood = new ItemStack(WedeRegistry.HOOD.get());
        assertTrue(offer(hearth, hood));
        assertTrue(hood.m_41619_(), "the hob takes the clothes and leaves");
        // The first hearth in the saved data is read, and it is expected to be the one set up
        // here.
        assertTrue(FolcData.get(Host.server()).hearths.values().iterator().next().gone);
    }

    @Test
    void aBarrowWokenOnAHealthyLineIsLaidToRestAgain() {
        ServerPlayer eda = Host.join("Eda", 2);
        // The barrow stands 20 blocks off the Fen's line, and the Fen is full.
        BlockPos barrow = new BlockPos(0, 64, 5020);
        level.m_46597_(barrow, WedeRegistry.BARROW_STONE.get().m_49966_());
        eda.m_8999_(level, 2.5, 64, 5020.5, 0, 0);
        Host.type(eda, "/auren admin folc wake");
        assertTrue(Host.messages(eda).contains("It wakes, at 0, 64, 5020."), Host.messages(eda).toString());
        var box = new net.minecraft.world.phys.AABB(barrow).m_82377_(16, 16, 16);
        // Only mobs that carry the wight tag and are still alive are counted, inside 16 blocks
        // each way of the barrow.
        java.util.function.Supplier<Integer> wights = () -> level.m_6443_(net.minecraft.world.entity.Mob.class, box,
                m -> m.m_19880_().contains(xyz.fennerix.auren.folc.Barrows.WIGHT) && m.m_6084_()).size();
        assertEquals(1, wights.get());
        // The Fen is full, so at the next round the dead go back.
        Host.tick(101);
        assertEquals(0, wights.get());
    }

    @Test
    void theWildHuntCarriesOffOneLeftUnderTheSky() {
        ServerPlayer hild = Host.join("Hild", 2);
        // Hild starts far from both lines, and the distance she is carried is measured from this
        // point.
        hild.m_8999_(level, -3000.5, 64, -3000.5, 0, 0);
        Host.type(hild, "/auren admin folc hunt");
        assertTrue(Host.messages(hild).contains("The horn has sounded."));
        // The hunt counts down once a second and takes at the twelfth.
        Host.tick(20 * 13);
        // Adding back 3000.5 gives the offset from where she started; for example, landing at
        // (-2000.5, -3000.5) gives 1000.
        double far = Math.hypot(hild.m_20185_() + 3000.5, hild.m_20189_() + 3000.5);
        // The upper bound allows slightly more than 2000, and the lower bound is 800.
        assertTrue(far >= 800 && far <= 2001, "carried " + far + " blocks");
        Host.type(hild, "/auren admin folc");
        assertTrue(Host.messages(hild).stream().anyMatch(m -> m.endsWith("the Hunt has taken 1")), Host.messages(hild).toString());
        // The status line the test expects for her new spot: not warded, under open sky, storm
        // stage 0, season SPRING.
        assertTrue(Host.messages(hild).stream().anyMatch(m -> m.startsWith("here: not warded, under open sky, storm stage 0, season SPRING")));
    }
}

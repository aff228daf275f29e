/*
 * Auren's jobs that need a character being played, through the start: the gaming table a player looks at
 * is registered as the site's venue and linked (a table the site does not know is refused with its
 * reason), and an Easy NPC made its dealer hands out the same link; a character switched away from stays
 * in the world as a body, switching back takes it up where it stands, a body away long enough walks home
 * and its idle hours fill the House chest, a body nothing hunts that only its owner takes up, a character left
 * at logout and taken up at login; the day's omen;
 * the petition rite at a crown god's siphon; the lines' recoil and a wild echo; staff giving books and
 * reloading the library.
 */
package xyz.fennerix.auren.worldpart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.google.gson.JsonObject;

import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import de.markusbordihn.easynpc.EasyNPC;
import webapp.AurenApi;
import webapp.WebApp;
import xyz.fennerix.auren.aedre.Lines;
import xyz.fennerix.auren.body.BodyData;
import xyz.fennerix.auren.body.BodyEntity;
import xyz.fennerix.auren.character.CharacterService;
import xyz.fennerix.auren.gaming.GamingTables;
import xyz.fennerix.auren.godas.Godas;
import xyz.fennerix.auren.library.Library;
import xyz.fennerix.auren.otherworld.CrownBodies;
import xyz.fennerix.auren.otherworld.Ow;
import xyz.fennerix.auren.otherworld.OwData;
import xyz.fennerix.auren.otherworld.OwHooks;
import xyz.fennerix.auren.otherworld.Wild;
import xyz.fennerix.auren.show.Show;
import xyz.fennerix.auren.wede.WedeRegistry;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AurenPlayedCharacterTest {
    @TempDir
    static Path game;
    static WebApp site;
    static MinecraftServer server;
    static ServerPlayer ann;
    static BlockPos table;

    @BeforeAll
    static void boot() throws Exception {
        site = WebApp.start();
        JsonObject account = AurenApi.account(site, "acc1", "Ann");
        AurenApi.character(site, account, "wulf", "Wulf", "Oak");
        AurenApi.character(site, account, "eadgyth", "Eadgyth", "Oak");
        AurenApi.code(site, "ABCDEF", "acc1");
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/auren-common.toml"),
                "apiBaseUrl = \"" + site.base() + "\"\napiToken = \"" + AurenApi.TOKEN + "\"\nswitchCooldownSeconds = 0\n");
        Files.writeString(game.resolve("config/auren-bodies.toml"), "[bodies]\nenabled = true\n");
        Files.writeString(game.resolve("config/auren-gaming.toml"), "gamingTables = true\n");
        Files.writeString(game.resolve("config/auren-otherworld.toml"), "[wyrd]\nomensPerDay = 1\nwildChanceBotch = 100\n");
        server = Host.boot(game, false);
        ann = Host.join("Ann", 2);
    }

    @AfterAll
    static void stop() {
        Host.stop();
        site.stop();
    }

    static void await(Predicate<String> wanted) throws InterruptedException {
        for (int i = 0; i < 750; i++) {
            for (String m : Host.messages(ann)) if (wanted.test(m)) return;
            Host.tick(1);
            Thread.sleep(20);
        }
        throw new AssertionError("no such message in " + Host.messages(ann));
    }

    @Test
    @Order(1)
    void aTableLookedAtIsRegisteredAndLinked() throws Exception {
        Host.type(ann, "/auren link abcdef");
        await(m -> m.contains("Found 2 characters"));
        Host.type(ann, "/auren switch Wulf");
        await(m -> m.contains("Wulf"));

        // Ann looks south; the table stands two blocks ahead at eye height.
        table = BlockPos.m_274561_(ann.m_20185_(), ann.m_20188_(), ann.m_20189_() + 2);
        ann.m_284548_().m_46597_(table, WedeRegistry.GAMING_TABLE.get().m_49966_());
        Host.type(ann, "/gaming register");
        await(m -> m.equals("The inn’s gaming table is registered."));
        await(m -> m.equals("Open the table’s games and odds"));
        @SuppressWarnings("unchecked")
        Map<String, String> venues = (Map<String, String>) site.state.get("auren.venues");
        assertEquals(1, venues.size());

        // Another table the site has never heard of, used directly, is refused with the site's reason.
        BlockPos other = table.m_7918_(10, 0, 0);
        ann.m_284548_().m_46597_(other, WedeRegistry.GAMING_TABLE.get().m_49966_());
        ann.m_284548_().m_8055_(other).m_60664_(ann.m_284548_(), ann, net.minecraft.world.InteractionHand.MAIN_HAND,
                new net.minecraft.world.phys.BlockHitResult(net.minecraft.world.phys.Vec3.m_82512_(other), net.minecraft.core.Direction.UP, other, false));
        await(m -> m.startsWith("This table is not in the town books."));
        assertTrue(venues.size() == 1);
    }

    @Test
    @Order(2)
    void aCharacterSwitchedAwayFromStaysAsABodyAndIsTakenUpThere() throws Exception {
        BlockPos left = ann.m_20183_();
        Host.type(ann, "/auren switch Eadgyth");
        await(m -> m.contains("Eadgyth"));
        assertEquals("wulf", BodyData.get(ann.f_8924_).of("wulf").characterId);
        ann.m_6021_(ann.m_20185_() + 20, ann.m_20186_(), ann.m_20189_());
        Host.tick(100);
        assertEquals(1, ann.m_284548_().m_6443_(BodyEntity.class, new AABB(left).m_82400_(3), b -> true).size(), "Wulf's body stands where he was left");
        Host.type(ann, "/auren switch Wulf");
        await(m -> m.startsWith("You are now Wulf") || m.contains("You are now") && m.contains("Wulf"));
        assertTrue(ann.m_20183_().m_123314_(left, 2), "Wulf is taken up where his body stood: " + ann.m_20183_());
    }

    @Test
    @Order(3)
    void anOmenIsRolledForThePlayedCharacterUpToTheDaysQuota() throws Exception {
        ServerLevel level = ann.m_284548_();
        lineThroughAnn();
        Ow.TEST_SWITCHES.addAll(List.of("lines.sync", "wyrd.tides", "wyrd.omens"));
        // By day in the last fifth of a tide's 6000 ticks the tide is turning, and the wind falls still.
        int sent = Show.CHANNEL.sent.size();
        for (int i = 0; i < 60_000 && omens(sent).isEmpty(); i++) {
            level.m_8615_(5000);
            Host.tick(1);
        }
        assertEquals(1, omens(sent).size(), "one omen shown");
        assertEquals(1, OwData.get(server).character("wulf").m_128451_("omens"));
        assertTrue(Files.readString(game.resolve("logs/auren-otherworld-audit.log")).contains("character=wulf condition="));
        // One omen a day here: the next look rolls no chance at all.
        Path log = game.resolve("logs/auren-rolls.log");
        long chances = Files.readAllLines(log).stream().filter(l -> l.contains("\tomen.chance\t")).count();
        for (int j = 0; j < 1300; j++) {
            level.m_8615_(5000);
            Host.tick(1);
        }
        assertEquals(chances, Files.readAllLines(log).stream().filter(l -> l.contains("\tomen.chance\t")).count());
        assertEquals(1, omens(sent).size());
        Ow.TEST_SWITCHES.clear();
    }

    static List<String> omens(int from) {
        List<String> out = new java.util.ArrayList<>();
        for (var s : Show.CHANNEL.sent.subList(from, Show.CHANNEL.sent.size()))
            if (s.message() instanceof Show.Packet p && p.data().m_128461_("fx").equals("omen")) out.add(p.data().m_128461_("sign"));
        return out;
    }

    /** Waits for a message sent after the first {@code from} ones. */
    static void awaitAfter(int from, Predicate<String> wanted) throws InterruptedException {
        for (int i = 0; i < 750; i++) {
            List<String> all = Host.messages(ann);
            if (all.subList(Math.min(from, all.size()), all.size()).stream().anyMatch(wanted)) return;
            Host.tick(1);
            Thread.sleep(20);
        }
        throw new AssertionError("no such message in " + Host.messages(ann));
    }

    @Test
    @Order(4)
    void anEasyNpcMadeDealerHandsOutTheTablesLink() throws Exception {
        ServerLevel level = ann.m_284548_();
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        zombie.m_6034_(table.m_123341_() + 2, table.m_123342_(), table.m_123343_());
        level.m_7967_(zombie);
        int heard = Host.messages(ann).size();
        String at = " " + table.m_123341_() + " " + table.m_123342_() + " " + table.m_123343_();
        Host.type(ann, "/gaming dealer " + zombie.m_20148_() + at);
        assertEquals("Choose an Easy NPC within eight blocks of a gaming table.", Host.messages(ann).get(heard));

        EasyNPC.Humanoid npc = EasyNPC.HUMANOID.get().m_20615_(level);
        npc.m_6034_(table.m_123341_() + 2, table.m_123342_(), table.m_123343_());
        level.m_7967_(npc);
        Host.type(ann, "/gaming dealer " + npc.m_20148_() + at);
        assertTrue(Host.messages(ann).contains("The dealer is assigned to this table."));
        assertTrue(GamingTables.isDealer(npc));
        heard = Host.messages(ann).size();
        assertEquals(InteractionResult.PASS, ann.m_36157_(npc, InteractionHand.MAIN_HAND), "the dealer's own use gives way");
        awaitAfter(heard, m -> m.equals("Open the table’s games and odds"));
    }

    @Test
    @Order(5)
    void aPetitionAtACrownGodsSiphonGivesAGiftAndTakesItsPrice() throws Exception {
        ServerLevel level = ann.m_284548_();
        BlockPos far = ann.m_20183_().m_7918_(0, 0, 200);
        Ow.TEST_SWITCHES.addAll(List.of("lines.sync", "gods.crown_bodies", "gods.crown_petitions"));
        assertFalse(OwHooks.riteEffect("petition", ann, far, new CompoundTag(), 1.0, List.of(ann)), "no god near, no petition");
        Godas.placed(level, far.m_7918_(3, 0, 0), "Oculus Primus");
        double stain = xyz.fennerix.auren.api.AurenApi.stainForStaff(ann);
        assertTrue(OwHooks.riteEffect("petition", ann, far, new CompoundTag(), 2.0, List.of(ann)));
        assertTrue(ann.m_21023_(MobEffects.f_19600_) || ann.m_21023_(MobEffects.f_19605_) || ann.m_21023_(MobEffects.f_19621_));
        assertTrue(xyz.fennerix.auren.api.AurenApi.stainForStaff(ann) > stain || "vigilans".equals(CrownBodies.tetheredTo(server, "wulf")));
        assertTrue(Files.readString(game.resolve("logs/auren-otherworld-audit.log")).contains("petition to vigilans by wulf gift="));
        Ow.TEST_SWITCHES.clear();
    }

    @Test
    @Order(6)
    void aHomeCallsABodyBackAndItsIdleHoursFillTheHouseChest() throws Exception {
        ServerLevel level = ann.m_284548_();
        int heard = Host.messages(ann).size();
        Host.type(ann, "/auren admin bodies home");
        assertEquals("home set here for the character you are playing", Host.messages(ann).get(heard));
        double hx = ann.m_20185_(), hz = ann.m_20189_();
        ann.m_6021_(hx + 30, ann.m_20186_(), hz);
        Host.type(ann, "/auren switch Eadgyth");
        awaitAfter(heard, m -> m.contains("You are now") && m.contains("Eadgyth"));
        BodyData.Body wulf = BodyData.get(server).of("wulf");
        assertEquals(hx + 30, wulf.x, 1);
        // Left more than half an hour and three hours idle: the body walks home and is seen there.
        wulf.leftAt -= 31 * 60;
        wulf.lastLived -= 3 * 3600 + 60;
        Host.tick(100);
        assertEquals(hx, wulf.x, 0.01);
        assertEquals(1, level.m_6443_(BodyEntity.class, new AABB(BlockPos.m_274561_(hx, wulf.y, hz)).m_82400_(2), b -> true).size());
        heard = Host.messages(ann).size();
        Host.type(ann, "/auren admin bodies");
        assertTrue(Host.messages(ann).stream().skip(heard).anyMatch(m -> m.startsWith("  wulf Wulf") && m.contains("(shown); home " + Math.round(hx))),
                Host.messages(ann).toString());
        assertTrue(Host.messages(ann).stream().skip(heard).anyMatch(m -> m.contains("is owed {minecraft:wheat=6, minecraft:stick=3}") || m.contains("is owed {minecraft:stick=3, minecraft:wheat=6}")));

        // Sneak-using a barrel with an empty hand names it the House chest; using it then delivers.
        BlockPos barrel = ann.m_20183_().m_7918_(2, 0, 0);
        level.m_46597_(barrel, Blocks.f_50618_.m_49966_());
        ann.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        ann.m_20260_(true);
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(barrel), Direction.UP, barrel, false);
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(ann, InteractionHand.MAIN_HAND, barrel, hit));
        ann.m_20260_(false);
        assertTrue(Host.messages(ann).stream().skip(heard).anyMatch(m -> m.startsWith("This chest is now your House's chest.")));
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(ann, InteractionHand.MAIN_HAND, barrel, hit));
        BarrelBlockEntity chest = (BarrelBlockEntity) level.m_7702_(barrel);
        assertTrue(chest.m_8020_(0).m_150930_(Items.f_42405_) && chest.m_8020_(0).m_41613_() == 6, chest.m_8020_(0).toString());
        assertTrue(BodyData.get(server).owed.values().stream().allMatch(Map::isEmpty));
    }

    @Test
    @Order(7)
    void aBodyIsNotHuntedAndOnlyItsOwnerTakesItUp() throws Exception {
        ServerLevel level = ann.m_284548_();
        BodyData.Body wulf = BodyData.get(server).of("wulf");
        BodyEntity body = level.m_6443_(BodyEntity.class, new AABB(BlockPos.m_274561_(wulf.x, wulf.y, wulf.z)).m_82400_(2), b -> true).get(0);
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        zombie.m_6034_(wulf.x + 3, wulf.y, wulf.z);
        level.m_7967_(zombie);
        zombie.m_6710_(body);
        assertEquals(null, zombie.m_5448_(), "nothing hunts a body");

        ServerPlayer cole = Host.join("Cole", 0);
        cole.m_36157_(body, InteractionHand.MAIN_HAND);
        assertTrue(Host.messages(cole).contains("Wulf Oak is resting here and does not stir for you."), Host.messages(cole).toString());
        int heard = Host.messages(ann).size();
        ann.m_36157_(body, InteractionHand.MAIN_HAND);
        awaitAfter(heard, m -> m.contains("You are now") && m.contains("Wulf"));
        assertEquals(null, BodyData.get(server).of("wulf"));
    }

    @Test
    @Order(8)
    void theLinesRecoilFromAHeavilyStainedCharacter() {
        lineThroughAnn();
        Ow.TEST_SWITCHES.addAll(List.of("lines.sync", "lines.visuals", "lines.recoil"));
        int sent = Show.CHANNEL.sent.size();
        Host.tick(40);
        assertFalse(fxSince(sent).contains("recoil"), "an unstained character");
        xyz.fennerix.auren.api.AurenApi.stain(ann, 1000);
        Host.tick(40);
        assertTrue(fxSince(sent).contains("recoil"));
        Ow.TEST_SWITCHES.clear();
    }

    @Test
    @Order(9)
    void aWildEchoRepeatsWhatIsSaidNearby() throws Exception {
        Ow.TEST_SWITCHES.addAll(List.of("lines.sync", "wyrd.tides", "wyrd.wild"));
        for (int i = 0; i < 300 && !Wild.echoing(ann); i++) Wild.maybe(ann, "wending", "botch", null);
        assertTrue(Wild.echoing(ann));
        int heard = Host.messages(ann).size();
        Host.type(ann, "hark");
        awaitAfter(heard, m -> m.startsWith("  ") && m.endsWith("hark"));
        Ow.TEST_SWITCHES.clear();
    }

    @Test
    @Order(10)
    void staffGiveBooksAndReloadTheLibrary() {
        Host.type(ann, "/auren library give Ann crown");
        assertTrue(ann.m_150109_().f_35974_.stream().anyMatch(b -> b.m_41782_() && "crown".equals(b.m_41783_().m_128461_(Library.NBT_KEY))));
        assertTrue(Host.messages(ann).contains("Gave crown to 1 player(s)"));
        Host.type(ann, "/auren library give Ann grimoire");
        assertTrue(Host.messages(ann).contains("No such book: grimoire"));
        Host.type(ann, "/auren library reload");
        assertTrue(Host.messages(ann).contains("Library: 3 volumes, 3 shelves"), Host.messages(ann).toString());
    }

    @Test
    @Order(11)
    void aCharacterLeftAtLogoutStandsThereAndIsTakenUpAtLogin() throws Exception {
        String playing = CharacterService.activeCharacterId(ann.m_20148_()).orElseThrow();
        ann.m_6021_(ann.m_20185_() + 25, ann.m_20186_(), ann.m_20189_() + 25);
        BlockPos left = ann.m_20183_();
        ann.f_8906_.m_9942_(net.minecraft.network.chat.Component.m_237113_("gone"));
        BodyData.Body body = BodyData.get(server).of(playing);
        assertTrue(body != null && BlockPos.m_274561_(body.x, body.y, body.z).equals(left), "the character stays where it was left");
        ann = Host.join("Ann", 2);
        assertEquals(null, BodyData.get(server).of(playing), "taken up again at login");
        assertTrue(ann.m_20183_().m_123314_(left, 2), "and played from where it stood: " + ann.m_20183_());
    }

    /** One line, the Wyrd, running east and west through where Ann stands. */
    static void lineThroughAnn() {
        Lines.Line wyrd = new Lines.Line();
        wyrd.name = "The Wyrd";
        wyrd.reach = 60;
        wyrd.points = List.of(new double[]{ann.m_20185_() - 100, ann.m_20189_()}, new double[]{ann.m_20185_() + 100, ann.m_20189_()});
        Lines.setForTest(List.of(wyrd));
    }

    static List<String> fxSince(int from) {
        List<String> out = new java.util.ArrayList<>();
        for (var s : Show.CHANNEL.sent.subList(from, Show.CHANNEL.sent.size()))
            if (s.message() instanceof Show.Packet p) out.add(p.data().m_128461_("fx"));
        return out;
    }
}

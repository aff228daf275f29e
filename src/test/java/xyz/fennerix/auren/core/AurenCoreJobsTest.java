/*
 * More of auren's core jobs through the stand-in server and the web-app stand-in, with the limen gate
 * on and strangers' names hidden: the arrival hold lifted by choosing a character over the channel,
 * the files written when missing, the hearth, the admin listings, a race's traits reloaded from its
 * file, introductions, the census and its limits, the roster and claim packets, and an admin restore
 * applied at the next login.
 */
package xyz.fennerix.auren.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static xyz.fennerix.small.Boot.await;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.Host;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import webapp.AurenApi;
import webapp.WebApp;
import xyz.fennerix.auren.census.CensusDraft;
import xyz.fennerix.auren.network.AurenNetwork;
import xyz.fennerix.auren.network.C2SCensusHousePacket;
import xyz.fennerix.auren.network.C2SCensusSubmitPacket;
import xyz.fennerix.auren.network.C2SClaimCodePacket;
import xyz.fennerix.auren.network.C2SKinPacket;
import xyz.fennerix.auren.network.C2SRequestRosterPacket;
import xyz.fennerix.auren.network.C2SSelectCharacterPacket;
import xyz.fennerix.auren.network.S2CCensusHousePacket;
import xyz.fennerix.auren.network.S2CCensusResultPacket;
import xyz.fennerix.auren.network.S2CClaimResultPacket;
import xyz.fennerix.auren.network.S2CPagePacket;
import xyz.fennerix.auren.network.S2CRosterPacket;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AurenCoreJobsTest {
    /**
     * Static so boot() can write both config files before the host starts.
     */
    @TempDir
    static Path game;
    static WebApp site;
    static ServerPlayer hild;
    /**
     * Set only in order 40, when the second player joins, and null before that.
     */
    static ServerPlayer ceol;

    /**
     * Both accounts are linked to their players' offline UUIDs, with one character each, before
     * the host boots. Only the first player joins here.
     */
    @BeforeAll
    static void boot() throws Exception {
        site = WebApp.start();
        AurenApi.character(site, linked("acc2", "Hild"), "hild", "Hild", "Ash");
        AurenApi.character(site, linked("acc3", "Ceol"), "ceol", "Ceol", "Elm");
        Files.createDirectories(game.resolve("config"));
        // The zero cooldown stops switches waiting on one another. Presence reporting feeds the
        // presence map read in order 70, and the limen gate holds players without a character, as
        // order 10 checks.
        Files.writeString(game.resolve("config/auren-common.toml"), "apiBaseUrl = \"" + site.base() + "\"\n"
                + "apiToken = \"" + AurenApi.TOKEN + "\"\nswitchCooldownSeconds = 0\npresenceReporting = true\n[arrival]\ngate = \"limen\"\n");
        // Turns on hidden names for strangers, which the introduction in order 40 lifts.
        Files.writeString(game.resolve("config/auren-names.toml"), "[strangers]\nenabled = true\n");
        Host.boot(game, false);
        hild = Host.join("Hild", 0);
    }

    /** The site's account for that player name, linked to the name's offline-mode UUID. */
    static JsonObject linked(String account, String name) {
        JsonObject a = AurenApi.account(site, account, name);
        // The UUID is the name-based one built from "OfflinePlayer:" plus the name in UTF-8. An
        // offline-mode server gives a player of that name the same UUID, so the site can match the
        // joined player to this account.
        a.addProperty("mc_uuid", UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString());
        return a;
    }

    @AfterAll
    static void stop() {
        Host.stop();
        site.stop();
    }

    /** Ticks until the server has sent a packet of that kind matching the test, or fails after five seconds. */
    static <T> T sent(Class<T> kind, Predicate<T> wanted) throws InterruptedException {
        // Each round scans every message sent on the channel since boot, not only new ones, so a
        // packet sent before the call still counts. The first match in send order is returned.
        for (int i = 0; i < 250; i++) {
            for (SimpleChannel.Sent s : AurenNetwork.CHANNEL.sent) {
                if (kind.isInstance(s.message()) && wanted.test(kind.cast(s.message()))) return kind.cast(s.message());
            }
            // If nothing matched, there is one tick and a 20 ms pause before scanning again, for
            // up to 250 rounds.
            Host.tick(1);
            Thread.sleep(20);
        }
        throw new AssertionError("no such " + kind.getSimpleName());
    }

    @Test
    @Order(10)
    void theLimenHoldsAPlayerWithoutACharacterUntilOneIsChosen() throws Exception {
        // The roster message shows the link was read. Sixty more ticks give the gate time to apply
        // its hold.
        await(hild, m -> m.contains("1 character on your roster."));
        Host.tick(60);
        assertEquals(GameType.ADVENTURE, hild.gameMode());
        hild.m_6034_(300, 64, 300);
        Host.tick(20);
        // The player is moved 300 blocks out on x and z. After 20 ticks both must be back under 30
        // from the origin, so the hold kept the player near it.
        assertTrue(Math.abs(hild.m_20185_()) < 30 && Math.abs(hild.m_20189_()) < 30, hild.m_20185_() + ", " + hild.m_20189_());
        // Choosing over the channel, as a screen would, lifts the hold. Survival mode and a tab
        // name starting with the character's name follow.
        AurenNetwork.CHANNEL.receive(hild, new C2SSelectCharacterPacket("hild"));
        await(hild, m -> m.endsWith("You are now Hild, Ash."));
        assertEquals(GameType.SURVIVAL, hild.gameMode());
        assertTrue(hild.getTabListDisplayName().getString().startsWith("Hild"), String.valueOf(hild.getTabListDisplayName()));
    }

    @Test
    @Order(15)
    void theStoreTheKitsAndTheRacesAreFilesWrittenWhenMissing() throws Exception {
        // The temp directory starts empty, so these files exist only because they were written
        // when missing.
        assertTrue(Files.isRegularFile(game.resolve("world/data/auren_characters.dat")));
        assertTrue(Files.readString(game.resolve("config/auren/starting_kits.json")).contains("minecraft:bread"));
        // The inventory must hold eight of one item and one of another.
        assertEquals(8, hild.m_150109_().m_18947_(Items.f_42406_));
        assertEquals(1, hild.m_150109_().m_18947_(Items.f_42428_));
        assertTrue(JsonParser.parseString(Files.readString(game.resolve("config/auren/races.json"))).getAsJsonObject().has("dvergr"));
    }

    @Test
    @Order(20)
    void theHearthOffersFolkNamesAndGivesOne() throws Exception {
        // A plain entity of a vanilla type is marked with the auren_hearth tag and added to the
        // level 2 blocks from the player.
        var hearth = EntityType.f_20501_.m_20615_(hild.m_284548_());
        hearth.m_6034_(hild.m_20185_() + 2, hild.m_20186_(), hild.m_20189_());
        hearth.m_20049_("auren_hearth");
        hild.m_284548_().m_7967_(hearth);
        // The interact event is posted straight on the Forge bus, with the main hand, instead of
        // coming from a click.
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(hild, InteractionHand.MAIN_HAND, hearth));
        await(hild, m -> m.startsWith("The Hearth-keeper · Hild, choose the name the folk will know you by:"));
        Host.type(hild, "/auren hearth name 1");
        String named = await(hild, m -> m.startsWith("The Hearth-keeper · From this day you are Hild "));
        Host.console("auren admin who");
        // "you are " is 8 characters long, so for "… you are Hild X among …" the substring is
        // "Hild X". That full folk name is what the admin listing must show.
        String folk = named.substring(named.indexOf("you are ") + 8, named.indexOf(" among"));
        // Each who line starts with two spaces, the player name, a dash and the character's name
        // with its house.
        assertTrue(Host.consoleMessages().stream().anyMatch(m -> m.startsWith("  Hild — Hild, Ash") && m.contains(folk)),
                Host.consoleMessages().toString());
        Host.console("auren admin wear");
        // The wear listing must report no cloak for this player.
        assertTrue(Host.consoleMessages().stream().anyMatch(m -> m.startsWith("  Hild — cloak: none;")), Host.consoleMessages().toString());
        hearth.m_146870_();
    }

    @Test
    @Order(25)
    void aTeacherTeachesItsWayAndTheRosterIsListed() throws Exception {
        var teacher = EntityType.f_20501_.m_20615_(hild.m_284548_());
        // The tag after auren_teach_ is the way taught. Ten ticks pass before the interaction is
        // posted.
        teacher.m_20049_("auren_teach_hedgecraft");
        Host.tick(10);
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(hild, InteractionHand.MAIN_HAND, teacher));
        // The reply names the way in its own spelling, with the æ written as an escape.
        await(hild, m -> m.equals("The Teacher · You have learned Wyrtcr\u00e6ft."));
        Host.type(hild, "/auren characters");
        // The roster command answers with the roster after syncing it.
        await(hild, m -> m.contains("Your roster, synced"));
    }

    @Test
    @Order(30)
    void aRaceReloadedFromItsFileGivesItsTraitsOnTheTick() throws Exception {
        // The human race is edited in the written file and reloaded through the admin command, so
        // the traits checked below come from the file.
        Path file = game.resolve("config/auren/races.json");
        JsonObject races = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        JsonObject human = races.getAsJsonObject("human");
        human.addProperty("nightVision", "night");
        human.addProperty("healing", 2.0);
        human.add("immune", JsonParser.parseString("[\"minecraft:poison\"]"));
        human.addProperty("experience", 1.0);
        human.addProperty("fallDamage", 0.5);
        human.addProperty("visibility", 0.7);
        human.addProperty("coldResistance", 0.5);
        Files.writeString(file, races.toString());
        Host.console("auren admin races reload");
        hild.m_284548_().m_8615_(18000);
        Host.tick(40);
        assertTrue(hild.m_21023_(MobEffects.f_19611_), String.valueOf(hild.m_21220_()));
        hild.m_21153_(10);
        hild.m_5634_(2);
        // healing 2.0 doubles a heal: 10 health plus 2 healed times 2.0 gives 14.
        assertEquals(14, hild.m_21223_(), 0.01);
        // Once the immune list is set, adding this effect must be refused and return false.
        assertFalse(hild.m_7292_(new net.minecraft.world.effect.MobEffectInstance(MobEffects.f_19614_, 100)));
        int xp = hild.f_36079_;
        hild.m_6756_(5);
        // experience 1.0 adds as much again, so giving 5 points raises the field by 10.
        assertEquals(xp + 10, hild.f_36079_);
        // The host's landing and a mob's look at the player, as Forge posts them.
        var fall = new net.minecraftforge.event.entity.living.LivingFallEvent(hild, 10, 1);
        MinecraftForge.EVENT_BUS.post(fall);
        // The fall event is built with a multiplier of 1 and must come out at the race's 0.5.
        assertEquals(0.5f, fall.getDamageMultiplier(), 0.001f);
        var seen = new net.minecraftforge.event.entity.living.LivingEvent.LivingVisibilityEvent(hild, null, 1.0);
        MinecraftForge.EVENT_BUS.post(seen);
        // A base visibility of 1.0 with no looker must end at the race's 0.7.
        assertEquals(0.7, seen.getVisibilityModifier(), 0.001);
        var cold = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("cold_sweat", "cold_resistance"));
        // The attribute is looked up by its cold_sweat name, and its value must follow
        // coldResistance 0.5.
        assertEquals(0.5, hild.m_21051_(cold).m_22135_(), 1e-9);
    }

    @Test
    @Order(40)
    void anIntroductionMakesStrangersKnown() throws Exception {
        // The second player joins only now, so the first player sees its name hidden until the
        // introduction.
        ceol = Host.join("Ceol", 0);
        await(ceol, m -> m.contains("1 character on your roster."));
        // Takes up the character before the introduction, so the introduction is made under that
        // name.
        Host.type(ceol, "/auren switch ceol");
        // Sneaking, with an empty hand (the starting kit's bread lies in the first slot).
        ceol.m_20260_(true);
        ceol.m_150109_().f_35977_ = 8;
        // The event targets the first player, and the message is checked with no tick in between,
        // so it must arrive within the post.
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(ceol, InteractionHand.MAIN_HAND, hild));
        assertTrue(Host.messages(hild).stream().anyMatch(m -> m.startsWith("You have met Ceol")), Host.messages(hild).toString());
        // The page packet of kind known must name both players' UUID strings.
        sent(S2CPagePacket.class, p -> p.kind.equals("known") && p.json.contains(hild.m_20149_()) && p.json.contains(ceol.m_20149_()));
    }

    @Test
    @Order(45)
    void aProposalOverTheChannelReachesThePlayerBeside() throws Exception {
        // Placed one block from the first player before the proposal is sent.
        ceol.m_6034_(hild.m_20185_() + 1, hild.m_20186_(), hild.m_20189_());
        // The target is the first player's UUID string, and empty strings fill the last two
        // fields.
        AurenNetwork.CHANNEL.receive(ceol, new C2SKinPacket((byte) 1, hild.m_20149_(), "", ""));
        await(hild, m -> m.equals("Ceol asks you to marry them. Type /auren line to answer."));
    }

    @Test
    @Order(50)
    void theCensusEntersACharacterUntilTheRollIsFullAndThenLimits() throws Exception {
        // Ash is the house of the first player's character, so the site's answer must say it
        // stands.
        AurenNetwork.CHANNEL.receive(hild, new C2SCensusHousePacket("Ash"));
        assertTrue(sent(S2CCensusHousePacket.class, p -> true).stands);
        for (String name : List.of("Eorl", "Bera", "Wyn", "Dunn")) {
            CensusDraft draft = new CensusDraft();
            draft.set("name", name);
            draft.set("house", "Ash");
            // Four drafts are sent one after another, each with only a name and a house.
            AurenNetwork.CHANNEL.receive(hild, new C2SCensusSubmitPacket(draft));
        }
        // sent() scans every packet so far, so these answers may come in any order. One must be a
        // petition, one a refusal for a full roll, and one rate-limited.
        sent(S2CCensusResultPacket.class, p -> p.outcome == S2CCensusResultPacket.Outcome.PETITIONED);
        sent(S2CCensusResultPacket.class, p -> p.outcome == S2CCensusResultPacket.Outcome.REFUSED && p.reason.equals("your roll is full"));
        sent(S2CCensusResultPacket.class, p -> p.outcome == S2CCensusResultPacket.Outcome.RATE_LIMITED);
        AurenNetwork.CHANNEL.receive(hild, new C2SRequestRosterPacket());
        // The roster then holds three entries.
        sent(S2CRosterPacket.class, p -> p.entries.size() == 3);
    }

    @Test
    @Order(60)
    void aClaimFromTheScreenIsAnsweredOverTheChannel() throws Exception {
        AurenNetwork.CHANNEL.receive(hild, new C2SClaimCodePacket("ZZZZZZ"));
        // A code the site never issued must be answered with INVALID_CODE.
        sent(S2CClaimResultPacket.class, p -> p.outcome == S2CClaimResultPacket.Outcome.INVALID_CODE);
    }

    @Test
    @Order(70)
    void anAdminRestoreWaitsForTheNextLogin() throws Exception {
        // The loop below reads this same object, so it sees the site change the entry. While the
        // first player is online, its UUID maps to "hild".
        JsonObject presence = AurenApi.root(site).getAsJsonObject("presence");
        assertEquals("hild", presence.get(hild.m_20149_()).getAsString());
        Host.leave(hild);
        // The logout reports Hild gone from the realm.
        for (int i = 0; i < 250 && !presence.get(hild.m_20149_()).isJsonNull(); i++) Thread.sleep(20);
        assertTrue(presence.get(hild.m_20149_()).isJsonNull());
        String backup;
        // Backups live under world/auren/backups/<uuid>. The first one whose name ends in
        // -__unassigned__.nbt is taken.
        try (var files = Files.list(game.resolve("world/auren/backups/" + hild.m_20149_()))) {
            backup = files.map(f -> f.getFileName().toString()).filter(n -> n.endsWith("-__unassigned__.nbt")).findFirst().orElseThrow();
        }
        Host.console("auren admin restore Hild hild " + backup);
        // The restore waits for the next login, and joining again replaces the hild field with the
        // new player.
        hild = Host.join("Hild", 0);
        await(hild, m -> m.endsWith("An admin restored this character's saved state."));
        // The restored state holds none of the item counted as eight in order 15.
        assertEquals(0, hild.m_150109_().m_18947_(Items.f_42406_));
    }

    @Test
    @Order(80)
    void aSwitchWhoseStoreCannotBeWrittenIsNotMade() throws Exception {
        // A folder with something in it stands where the character store's file is written.
        Path store = game.resolve("world/data/auren_characters.dat");
        // The real store is moved aside here and put back at the end of the test.
        Path kept = store.resolveSibling("auren_characters.kept");
        Files.move(store, kept);
        // A folder with something in it takes the file's path, so the store cannot be written
        // there.
        Files.createDirectories(store.resolve("in-the-way"));
        // Two of an item are given so the test can show the inventory is unchanged after the
        // refused switch.
        hild.m_150109_().m_36054_(new net.minecraft.world.item.ItemStack(Items.f_42415_, 2));
        // The census entries were posted side by side, so which two were entered varies: take one of them.
        String other = null;
        // Polls up to 250 ticks for any roster character other than Hild.
        for (int i = 0; i < 250 && other == null; i++) {
            Host.tick(1);
            Thread.sleep(20);
            other = xyz.fennerix.auren.roster.RosterService.charactersOf(hild.m_20148_()).stream()
                    .map(c -> c.name).filter(n -> !n.equals("Hild")).findFirst().orElse(null);
        }
        Host.type(hild, "/auren switch " + other);
        await(hild, m -> m.contains("The switch could not be saved, so it was not made. Nothing you carry has changed."));
        assertEquals(2, hild.m_150109_().m_18947_(Items.f_42415_));
        // The character in play must still be the first one.
        assertEquals("hild", xyz.fennerix.auren.api.AurenApi.characterId(hild));
        // The inner folder goes first, because Files.delete refuses a directory that is not empty.
        // Then the folder goes, and the kept file moves back.
        Files.delete(store.resolve("in-the-way"));
        Files.delete(store);
        Files.move(kept, store);
    }

    @Test
    @Order(90)
    void aKitEntryOfTheWrongKindKeepsThePreviousKits() throws Exception {
        // Two wrong kinds are tried: a count given as a string and an item given as an object.
        // Each is written alone as the default kit and reloaded.
        for (String entry : List.of("{ \"item\": \"minecraft:bread\", \"count\": \"many\" }", "{ \"item\": {} }")) {
            Files.writeString(game.resolve("config/auren/starting_kits.json"), "{ \"default\": [ " + entry + " ] }");
            Host.console("auren admin reload");
            List<String> said = Host.consoleMessages();
            // Only the last console line is checked, which is the reload's own answer.
            assertTrue(said.get(said.size() - 1).contains("starting kits NOT reloaded"), said.toString());
        }
    }
}

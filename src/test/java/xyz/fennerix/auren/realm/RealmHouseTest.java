/*
 * The auren realm's House paths through the stand-in server and the web-app stand-in: an heirloom bound by a
 * character of a House (once only), refused without a House; the config/auren templates written at the start;
 * the /auren admin aedre, yrfe and godas paths, each for an operator only; a rung's brooch pinned; a
 * folk-name at the hearth bringing the folc codex; a succession through the clerk, the heir coming into the
 * heirlooms; and a bank withdrawal made while the web
 * app is out of reach, held in the outbox and settled by a retry once it answers again.
 */
package xyz.fennerix.auren.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static xyz.fennerix.small.Boot.await;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonObject;

import host.Host;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import webapp.AurenApi;
import webapp.WebApp;
import xyz.fennerix.auren.wede.WedeRegistry;
import xyz.fennerix.auren.yrfe.Heirlooms;
import xyz.fennerix.villagers.life.Children;

/**
 * Tests run from 1 to 7 on one server. The link at 1, the rung added at 4 and the succession at 6
 * all carry forward, and test 7 stops and restarts the site.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RealmHouseTest {
    @TempDir
    static Path game;
    static WebApp web;
    static ServerPlayer wulf;
    static ServerPlayer op;
    /**
     * This is Wulf's house object as the site holds it, so adding a rung here changes what the
     * next sync returns.
     */
    static JsonObject house;

    @BeforeAll
    static void boot() throws Exception {
        web = WebApp.start();
        JsonObject account = AurenApi.account(web, "acc1", "Aelfric");
        house = AurenApi.character(web, account, "wulf", "Wulf", "Oak").getAsJsonObject("house");
        // Hild is made with a null house, which the order-2 test relies on.
        AurenApi.character(web, account, "hild", "Hild", null);
        AurenApi.code(web, "ABCDEF", "acc1");
        Path config = Files.createDirectories(game.resolve("config"));
        Files.writeString(config.resolve("auren-common.toml"),
                "apiBaseUrl = \"" + web.base() + "\"\napiToken = \"" + AurenApi.TOKEN + "\"\nswitchCooldownSeconds = 0\n");
        // The bank is turned on for the order-7 withdrawal.
        Files.writeString(config.resolve("auren-bank.toml"), "bank = true\n");
        Host.boot(game, false);
        wulf = Host.join("Steve", 0);
        // Oswy joins with 4 and Steve with 0, and the admin test checks that only Oswy gets
        // answers.
        op = Host.join("Oswy", 4);
    }

    @AfterAll
    static void stop() {
        Host.stop();
        web.stop();
    }

    static void play(String name) throws InterruptedException {
        // The count taken before the commands is passed to await, so an older message naming the
        // character does not satisfy the wait.
        int from = Host.messages(wulf).size();
        Host.type(wulf, "/auren switch " + name);
        Host.type(wulf, "/auren whoami");
        await(wulf, from, m -> m.contains(name));
    }

    @Test
    @Order(1)
    void anHeirloomIsBoundOnceByACharacterOfAHouse() throws Exception {
        int from = Host.messages(wulf).size();
        Host.type(wulf, "/auren link abcdef");
        // Linking must succeed before any switch can find Wulf.
        await(wulf, from, m -> m.contains("Found 2 characters on your roster."));
        play("Wulf");

        ItemStack sword = new ItemStack(Items.f_42383_);
        wulf.m_21008_(InteractionHand.MAIN_HAND, sword);
        from = Host.messages(wulf).size();
        Host.type(wulf, "/auren heirloom");
        // The reply names the House that now holds the sword.
        await(wulf, from, m -> m.contains("Oak's now"));
        assertTrue(Heirlooms.is(wulf.m_21205_()), "the held sword carries the House");
        // Entry 0's first field holds the binder's name, Wulf.
        assertTrue(Heirlooms.holders(wulf.m_21205_()).get(0)[0].equals("Wulf"));

        from = Host.messages(wulf).size();
        Host.type(wulf, "/auren heirloom");
        // The same sword cannot be bound a second time.
        await(wulf, from, m -> m.contains("That is an heirloom already."));
    }

    @Test
    @Order(2)
    void aCharacterWithoutAHouseHasNothingToHandDown() throws Exception {
        play("Hild");
        // A fresh sword is placed in hand, so the refusal is about Hild having no House, not about
        // an existing heirloom.
        wulf.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42383_));
        int from = Host.messages(wulf).size();
        Host.type(wulf, "/auren heirloom");
        await(wulf, from, m -> m.contains("Only someone of a House has anything to hand down."));
        assertFalse(Heirlooms.is(wulf.m_21205_()));
    }

    @Test
    @Order(3)
    void theTemplatesAreWrittenAndTheAdminPathsAnswerAnOperatorOnly() throws Exception {
        Path auren = game.resolve("config/auren");
        // All three templates must exist before any admin command runs.
        for (String f : List.of("aedre.json", "traditions.json", "godas.json"))
            assertTrue(Files.isRegularFile(auren.resolve(f)), f + " written at the start");

        int from = Host.messages(op).size();
        Host.type(op, "/auren admin aedre reload");
        // The god count of 4 comes from the godas.json template written at the start.
        await(op, from, m -> m.contains("traditions: ") && m.contains("gods: 4 god(s)"));
        Host.type(op, "/auren admin yrfe");
        // At this point nothing has been inherited or buried.
        await(op, from, m -> m.contains("0 succession(s), 0 inheritance(s) waiting, 0 grave(s)"));
        Host.type(op, "/auren admin godas");
        await(op, from, m -> m.startsWith("here: "));

        from = Host.messages(wulf).size();
        Host.type(wulf, "/auren admin yrfe");
        // Steve's attempt is given two ticks, and then none of his new messages may carry the yrfe
        // summary.
        Host.tick(2);
        List<String> after = Host.messages(wulf).subList(from, Host.messages(wulf).size());
        assertTrue(after.stream().noneMatch(m -> m.contains("succession(s)")), after.toString());
    }

    @Test
    @Order(4)
    void aHouseOfAHighEnoughRungPinsItsBroochWhichCannotBeTossed() throws Exception {
        JsonObject rung = new JsonObject();
        rung.addProperty("rank", 2);
        rung.addProperty("name", "Thegn");
        // A rung of rank 2 named Thegn is added to the house object the site holds.
        house.add("rung", rung);
        // The sync fetches the new rung, and the switch back to Wulf follows it.
        Host.type(wulf, "/auren sync");
        play("Wulf");
        ItemStack brooch = ItemStack.f_41583_;
        for (int i = 0; i < 250 && brooch.m_41619_(); i++) {
            Host.tick(1);
            Thread.sleep(20);
            // The worn brooch slot is re-read each round, up to 250 rounds.
            brooch = xyz.fennerix.auren.wede.Worn.get(wulf, "brooch");
        }
        // The brooch must match rank 2 and the character id wulf.
        assertTrue(xyz.fennerix.auren.wede.BroochItem.is(brooch, 2, "wulf"), "the rung's brooch is worn: " + brooch);
        var toss = new net.minecraftforge.event.entity.item.ItemTossEvent(
                new net.minecraft.world.entity.item.ItemEntity(wulf.m_284548_(), 0, 64, 0, brooch.m_41777_()), wulf);
        // Forge's post returns true when a listener cancels the event, so the toss is stopped.
        assertTrue(net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(toss), "a brooch is not tossed");
        Host.type(op, "/auren admin wear");
        // The list line for Steve begins with two spaces and names each worn slot.
        assertTrue(Host.messages(op).stream().anyMatch(m -> m.startsWith("  Steve — cloak: none; hood: none; brooch: ")),
                Host.messages(op).toString());
    }

    @Test
    @Order(5)
    void theHearthGivesTheFolcCodexWithTheFolkName() throws Exception {
        play("Hild");
        var hearth = EntityType.f_20501_.m_20615_(wulf.m_284548_());
        hearth.m_6034_(wulf.m_20185_() + 2, wulf.m_20186_(), wulf.m_20189_());
        // The tag is added before spawning, so the hearth is known from the start.
        hearth.m_20049_("auren_hearth");
        wulf.m_284548_().m_7967_(hearth);
        int from = Host.messages(wulf).size();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract(wulf, InteractionHand.MAIN_HAND, hearth));
        await(wulf, from, m -> m.contains("choose the name the folk will know you by"));
        // Choice 1 picks the first offered name, and the reply then shows Hild's new folk-name.
        Host.type(wulf, "/auren hearth name 1");
        await(wulf, from, m -> m.contains("From this day you are Hild "));
        var guide = net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation("patchouli", "guide_book"));
        // The player's inventory is searched for the guide book, and orElseThrow fails the test if
        // none is found.
        ItemStack codex = wulf.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(guide)).findFirst().orElseThrow();
        // The guide book's tag points it at the folc codex.
        assertEquals("auren:codex_folc", codex.m_41783_().m_128461_("patchouli:book"));
        hearth.m_146870_();
    }

    @Test
    @Order(6)
    void theClerkPassesTheSeatToAGrownChildWhoComesIntoTheHeirlooms() throws Exception {
        play("Wulf");
        Children kids = Children.get(Host.server());
        // Eadric is registered under the key c:wulf, born at the current game time.
        kids.born("c:wulf", new Children.Child(UUID.randomUUID(), "Eadric", false, Host.server().m_129783_().m_46467_()));
        int from = Host.messages(wulf).size();
        Host.type(wulf, "/auren succeed");
        // With no clerk near, the succession command is turned away.
        await(wulf, from, m -> m.contains("There is nobody here to speak to."));

        var clerk = EntityType.f_20557_.m_20615_(wulf.m_284548_());
        // A clerk of another entity type, tagged auren_clerk, stands one block along x.
        clerk.m_20049_("auren_clerk");
        clerk.m_6034_(wulf.m_20185_() + 1, wulf.m_20186_(), wulf.m_20189_());
        wulf.m_284548_().m_7967_(clerk);
        Host.type(wulf, "/auren succeed");
        // The child is not yet grown, so the seat cannot pass.
        await(wulf, from, m -> m.contains("Your children are still young: Eadric."));
        // Growing every child of c:wulf at the current time makes Eadric eligible.
        kids.growAll("c:wulf", Host.server().m_129783_().m_46467_());
        wulf.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42383_));
        // A fresh sword is bound as Wulf's heirloom, so there is something to inherit.
        Host.type(wulf, "/auren heirloom");
        // The words after the heir's name are recorded with the heirloom.
        Host.type(wulf, "/auren succeed Eadric Keep the hearth");
        await(wulf, from, m -> m.contains("Wulf asks that Eadric take the seat."));
        Host.type(wulf, "/auren succeed confirm");
        // Confirming ends Wulf and passes the seat to Eadric.
        await(wulf, from, m -> m.contains("Wulf is gone; Eadric takes the seat."));

        // The heir is switched to and comes into what was left: the heirloom, passed on, and a grave marker.
        for (int i = 0; i < 250 && wulf.m_150109_().m_18947_(WedeRegistry.GRAVE_MARKER_ITEM.get()) == 0; i++) {
            Host.tick(1);
            Thread.sleep(20);
        }
        assertEquals(1, wulf.m_150109_().m_18947_(WedeRegistry.GRAVE_MARKER_ITEM.get()));
        ItemStack heirloom = wulf.m_150109_().f_35974_.stream().filter(Heirlooms::is).findFirst().orElseThrow();
        List<String[]> holders = Heirlooms.holders(heirloom);
        // Entry 0's second field holds the words "Keep the hearth".
        assertEquals("Keep the hearth", holders.get(0)[1]);
        // The heirloom has exactly two holder entries once it is passed on.
        assertEquals(2, holders.size());
        assertTrue(kids.of("c:wulf").isEmpty(), "the child has left the village");
    }

    @Test
    @Order(7)
    void aWithdrawalMadeWhileTheBooksAreAwayIsHeldAndRetried() throws Exception {
        // The port is kept so the restarted site answers at the URL already in the config.
        int port = java.net.URI.create(web.base()).getPort();
        web.stop();
        var level = wulf.m_284548_();
        // A bank block is placed two blocks along x from the player.
        level.m_46597_(wulf.m_20183_().m_7918_(2, 0, 0), WedeRegistry.BANK.get().m_49966_());
        int from = Host.messages(wulf).size();
        Host.type(wulf, "/bank withdraw 64");
        await(wulf, from, m -> m.contains("The bank's clerk is away. Your exchange is held"));

        web = WebApp.start(port, 0);
        ((webapp.AurenRealmApi.Books) web.state.get("realm")).setPurse("heir-1", 100);
        // The bank's outbox is sent again every minute (1200 ticks).
        for (int i = 0; i < 1300 && Host.messages(wulf).stream().noneMatch(m -> m.startsWith("Withdrawn")); i++) Host.tick(1);
        await(wulf, from, m -> m.equals("Withdrawn: 5s 4d."));
        // The purse drops from 100 to 36, by 64, the amount asked for. This is the same sum the
        // message shows as 5s 4d, since 5 × 12 + 4 = 64.
        assertEquals(36, ((webapp.AurenRealmApi.Books) web.state.get("realm")).purse("heir-1"));
        var cog = net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation("numismatics", "cog"));
        // Exactly one cog reaches the inventory.
        assertEquals(1, wulf.m_150109_().m_18947_(cog));
    }
}

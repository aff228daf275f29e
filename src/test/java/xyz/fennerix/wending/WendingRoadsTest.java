/*
 * The roads to the Silence a character takes once, through the start: a linked player of a House calls
 * a dead of that House back at a drawn ring (the toll road).
 */
package xyz.fennerix.wending;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import com.google.gson.JsonObject;

import host.Host;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import webapp.AurenApi;
import webapp.WebApp;
import xyz.fennerix.auren.wede.WedeRegistry;
import xyz.fennerix.auren.yrfe.GraveMarkerBlock;

class WendingRoadsTest {
    @TempDir
    static Path game;
    static WebApp site;
    static ServerPlayer hild;

    @BeforeAll
    static void boot() throws Exception {
        site = WebApp.start();
        JsonObject account = AurenApi.account(site, "acc1", "Aelfric");
        AurenApi.character(site, account, "hild", "Hild", "Oak");
        AurenApi.code(site, "ABCDEF", "acc1");
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/auren-common.toml"), "apiBaseUrl = \"" + site.base() + "\"\n"
                + "apiToken = \"" + AurenApi.TOKEN + "\"\n");
        Files.writeString(game.resolve("config/wending-server.toml"), "[features]\nmana = true\nrings = true\nbook = true\n"
                + "grammar = true\npowers = true\nskills = true\ncinematics = true\nforbidden = true\nsilence = true\nroad_toll = true\n");
        Host.boot(game, false);
        hild = Host.join("Hild", 0);
        await(m -> m.contains("link your Auren account"));
        Host.type(hild, "/auren link abcdef");
        await(m -> m.contains("Found 1 character"));
        Host.type(hild, "/auren switch Hild");
        await(m -> m.contains("Hild"));
    }

    @AfterAll
    static void stop() {
        Host.stop();
        site.stop();
    }

    static void await(Predicate<String> wanted) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            if (Host.messages(hild).stream().anyMatch(wanted)) return;
            Host.tick(1);
            Thread.sleep(20);
        }
        throw new AssertionError("no such message in " + Host.messages(hild));
    }

    static void request(String action, String argument, net.minecraft.core.BlockPos pos) {
        Host.tick(4);
        Network.CHANNEL.receive(hild, new Network.Request(action, argument, pos, "hild", hild.f_36096_.f_38840_));
    }

    @Test
    void theTollRoadCallsADeadOfTheHouseBackAtARingAndPaysTheToll() throws Exception {
        var level = hild.m_284548_();
        // The forbidden formula is read from a page into the book.
        hild.m_21008_(InteractionHand.MAIN_HAND, PageItem.page("return_of_the_dead", false, false, "Aelfric"));
        hild.m_21205_().m_41720_().m_7203_(level, hild, InteractionHand.MAIN_HAND);
        assertTrue(Formulas.known(Mana.state(hild)).contains("return_of_the_dead"), Host.messages(hild).toString());
        // A grave of the House, and a ring drawn in chalk with something of the dead's laid in it.
        var grave = hild.m_20183_().m_7918_(4, 0, 0);
        level.m_7731_(grave, WedeRegistry.GRAVE_MARKER.get().m_49966_(), 3);
        WedeRegistry.GRAVE_MARKER.get().m_6402_(level, grave, level.m_8055_(grave), hild,
                GraveMarkerBlock.marker("Wulfstan", xyz.fennerix.auren.api.AurenApi.houseName(hild), "", 0, "d-wulfstan"));
        hild.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Content.CHALK.get()));
        hild.m_146926_(90);
        request("draft", "IVOX", net.minecraft.core.BlockPos.f_121853_);
        RingEntity ring = ((RingMenu) hild.f_36096_).ring;
        ring.inventory.m_6836_(0, new ItemStack(Items.f_42000_).m_41714_(Component.m_237113_("Wulfstan")));
        request("roadToll", "Wulfstan", ring.m_58899_());
        CompoundTag state = State.get(Host.server()).character("hild");
        assertEquals("Wulfstan", state.m_128461_("tollDead"), Host.messages(hild).toString());
        assertTrue(ring.inventory.m_8020_(0).m_41619_(), "the keepsake is taken");
        assertEquals(1, State.strings(state, "marks").size(), "the Toll leaves its mark");
        assertEquals(1, hild.m_21223_(), 0.01, "paid in health, with no stone in the ring");
        assertEquals(Silence.DIMENSION, hild.m_9236_().m_46472_());
        assertTrue(Files.readString(game.resolve("world/wending-audit.log")).contains("silence road=toll character=hild"));
        // The Silence takes no one twice.
        request("roadToll", "Wulfstan", ring.m_58899_());
        await(m -> m.contains("It does not take anyone twice."));
    }
}

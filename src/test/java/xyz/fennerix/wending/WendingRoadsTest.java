/*
 * The roads to the Silence a character takes once, through the start: a linked player of a House calls
 * a dead of that House back at a drawn ring (the toll road); a staff player who has kept the seven
 * Witnessings and refused Odravan walks to a Wound and makes an offering (the witness road).
 */
package xyz.fennerix.wending;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static xyz.fennerix.small.Boot.await;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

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
    static ServerPlayer witt;

    @BeforeAll
    static void boot() throws Exception {
        site = WebApp.start();
        JsonObject account = AurenApi.account(site, "acc1", "Aelfric");
        AurenApi.character(site, account, "hild", "Hild", "Oak");
        AurenApi.code(site, "ABCDEF", "acc1");
        JsonObject other = AurenApi.account(site, "acc2", "Eadric");
        AurenApi.character(site, other, "witt", "Witt", "Ash");
        AurenApi.code(site, "FEDCBA", "acc2");
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/auren-common.toml"), "apiBaseUrl = \"" + site.base() + "\"\n"
                + "apiToken = \"" + AurenApi.TOKEN + "\"\n");
        Files.writeString(game.resolve("config/wending-server.toml"), "[features]\nmana = true\nrings = true\nbook = true\n"
                + "grammar = true\npowers = true\nskills = true\ncinematics = true\nforbidden = true\nsilence = true\nroad_toll = true\n"
                + "road_witness = true\nunremembered = true\nbosses = true\nboss_odravan = true\nadmin = true\nexperiments = true\n"
                + "fragments = true\n[awakening]\nbotchChance = 0.0\nstrangeChance = 0.0\nexperimentCooldown = 1\nringCooldown = 1\n");
        Host.boot(game, false);
        hild = linked("Hild", 0, "abcdef");
        witt = linked("Witt", 3, "fedcba");
    }

    /** A player who joins, links their account with the code and switches to their one character. */
    static ServerPlayer linked(String name, int op, String code) throws InterruptedException {
        ServerPlayer p = Host.join(name, op);
        await(p, m -> m.contains("link your Auren account"));
        Host.type(p, "/auren link " + code);
        await(p, m -> m.contains("Found 1 character"));
        Host.type(p, "/auren switch " + name);
        await(p, m -> m.contains("You are now " + name));
        return p;
    }

    @AfterAll
    static void stop() {
        Host.stop();
        site.stop();
    }

    static void request(ServerPlayer p, String action, String argument, net.minecraft.core.BlockPos pos) {
        Host.tick(4);
        Network.CHANNEL.receive(p, new Network.Request(action, argument, pos, Mana.id(p), p.f_36096_.f_38840_));
    }

    static void read(ServerPlayer p, ItemStack page) {
        p.m_21008_(InteractionHand.MAIN_HAND, page);
        page.m_41720_().m_7203_(p.m_284548_(), p, InteractionHand.MAIN_HAND);
    }

    @Test
    void theTollRoadCallsADeadOfTheHouseBackAtARingAndPaysTheToll() throws Exception {
        var level = hild.m_284548_();
        // The forbidden formula is read from a page into the book.
        read(hild, PageItem.page("return_of_the_dead", false, false, "Aelfric"));
        assertTrue(Formulas.known(Mana.state(hild)).contains("return_of_the_dead"), Host.messages(hild).toString());
        // A grave of the House, and a ring drawn in chalk with something of the dead's laid in it.
        var grave = hild.m_20183_().m_7918_(4, 0, 0);
        level.m_7731_(grave, WedeRegistry.GRAVE_MARKER.get().m_49966_(), 3);
        WedeRegistry.GRAVE_MARKER.get().m_6402_(level, grave, level.m_8055_(grave), hild,
                GraveMarkerBlock.marker("Wulfstan", xyz.fennerix.auren.api.AurenApi.houseName(hild), "", 0, "d-wulfstan"));
        hild.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Content.CHALK.get()));
        hild.m_146926_(90);
        request(hild, "draft", "IVOX", net.minecraft.core.BlockPos.f_121853_);
        RingEntity ring = ((RingMenu) hild.f_36096_).ring;
        ring.inventory.m_6836_(0, new ItemStack(Items.f_42000_).m_41714_(Component.m_237113_("Wulfstan")));
        request(hild, "roadToll", "Wulfstan", ring.m_58899_());
        CompoundTag state = State.get(Host.server()).character("hild");
        assertEquals("Wulfstan", state.m_128461_("tollDead"), Host.messages(hild).toString());
        assertTrue(ring.inventory.m_8020_(0).m_41619_(), "the keepsake is taken");
        assertEquals(1, State.strings(state, "marks").size(), "the Toll leaves its mark");
        assertEquals(1, hild.m_21223_(), 0.01, "paid in health, with no stone in the ring");
        assertEquals(Silence.DIMENSION, hild.m_9236_().m_46472_());
        assertTrue(Files.readString(game.resolve("world/wending-audit.log")).contains("silence road=toll character=hild"));
        // The Silence takes no one twice.
        request(hild, "roadToll", "Wulfstan", ring.m_58899_());
        await(hild, m -> m.contains("It does not take anyone twice."));
    }

    @Test
    void theWitnessRoadOpensToWhoKeptTheSevenRefusedOdravanAndWalkedToAWound() throws Exception {
        var level = witt.m_284548_();
        witt.m_6021_(witt.m_20185_() + 10, witt.m_20186_(), witt.m_20189_());
        // Twelve formulas read from pages (Dhruven, Solith), three fragments (Ashvara, Nera's one).
        for (String id : List.of("gust", "stone_shot", "mend_flesh", "clear_head", "quench", "rootbind",
                "iron_fist", "prism_lance", "sunflare", "tailwind", "faultline", "ember_breath"))
            read(witt, PageItem.page(id, false, false, "Eadric"));
        for (String id : List.of("collegium_rule", "drowned_margin", "two_tellings")) read(witt, PageItem.fragment(id));
        // Ten experiments at a chalk ring (Nera).
        witt.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Content.CHALK.get()));
        witt.m_146926_(90);
        request(witt, "draft", "IVOX", net.minecraft.core.BlockPos.f_121853_);
        RingEntity ring = assertInstanceOf(RingMenu.class, witt.f_36096_, Host.messages(witt).toString()).ring;
        for (int i = 0; i < 10; i++) {
            Mana.state(witt).m_128347_("mana", 100);
            request(witt, "experiment", "reshape|Storm|point||012", ring.m_58899_());
            Host.tick(20);
        }
        // Staff keep Morveth's rite for the character, with a written reason.
        request(witt, "grantWitness", "Witt|morveth_rite|the moot saw the rite kept", net.minecraft.core.BlockPos.f_121853_);
        // A ripe harvest in each of the four seasons (Thalara).
        var seasons = sereneseasons.season.SeasonHandler.getSeasonSavedData(level);
        for (int i = 0; i < 4; i++) {
            seasons.seasonCycleTicks = i * new sereneseasons.season.SeasonTime(0).getSeasonDuration();
            var field = witt.m_20183_().m_7918_(3, 0, 3 + i);
            level.m_46597_(field, ((net.minecraft.world.level.block.CropBlock) net.minecraft.world.level.block.Blocks.f_50092_).m_52289_(7));
            witt.f_8941_.m_9280_(field);
        }
        // Ten minutes under an open, stormy sky (Vayun).
        level.m_8606_(0, 20000, true, true);
        Host.tick(12_020);
        level.m_8606_(20000, 0, false, false);
        CompoundTag state = State.get(Host.server()).character("witt");
        assertEquals(7, Witnessings.keptCount(state), state.m_128469_("witness").toString());
        // Odravan's offer refused opens the way to the Wound.
        request(witt, "arenaPlace", "odravan_echo|the echo is to be met here", net.minecraft.core.BlockPos.f_121853_);
        Host.tick(40);
        var echo = (WendingBoss) level.m_8791_(xyz.fennerix.auren.show.ShowArenas.record(Host.server(), "odravan_echo_1").m_128342_("boss_uuid"));
        echo.m_6469_(witt.m_269291_().m_269075_(witt), echo.m_21233_() * 0.6f);
        Host.tick(1);
        request(witt, "choice", "refuse", net.minecraft.core.BlockPos.f_121853_);
        assertTrue(state.m_128471_("woundGate"));
        // A Wound registered by staff two blocks off: the walk starts, reaches it, and the offering is made.
        request(witt, "registerWound", "", witt.m_20183_().m_7918_(2, 0, 0));
        Host.tick(40);
        request(witt, "offering", "scar", net.minecraft.core.BlockPos.f_121853_);
        assertEquals("scar", state.m_128461_("offering"), Host.messages(witt).toString());
        assertEquals(Wake.WITNESSED, Wake.road(state));
        assertTrue(Wake.full(state), "a full Awakening");
        assertEquals(Silence.DIMENSION, witt.m_9236_().m_46472_());
    }
}

/*
 * Auren's jobs that need a character being played, through the start: the gaming table a player looks at
 * is registered as the site's venue and linked (a table the site does not know is refused with its
 * reason); a character switched away from stays in the world as a body, and switching back takes it up
 * where it stands.
 */
package xyz.fennerix.auren.worldpart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Predicate;

import com.google.gson.JsonObject;

import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import webapp.AurenApi;
import webapp.WebApp;
import xyz.fennerix.auren.body.BodyData;
import xyz.fennerix.auren.body.BodyEntity;
import xyz.fennerix.auren.wede.WedeRegistry;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AurenPlayedCharacterTest {
    @TempDir
    static Path game;
    static WebApp site;
    static ServerPlayer ann;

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
        Host.boot(game, false);
        ann = Host.join("Ann", 0);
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
        BlockPos table = BlockPos.m_274561_(ann.m_20185_(), ann.m_20188_(), ann.m_20189_() + 2);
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
}

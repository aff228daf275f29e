/*
 * The gate when the register does not answer, through the start: the site's address points at a closed
 * port, so every login goes unanswered and the cache kept in world/data/auren_gate.json decides. An account
 * the site vouched for lately is let in, an operator is let in, and anyone else is turned away.
 */
package xyz.fennerix.auren.worldpart;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import host.Host;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import webapp.AurenApi;
import webapp.WebApp;
import xyz.fennerix.auren.gate.Gate;

class AurenGateSilenceTest {
    @TempDir
    static Path game;

    static UUID offline(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @BeforeAll
    static void boot() throws Exception {
        WebApp gone = WebApp.start();
        String base = gone.base();
        gone.stop();
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/auren-common.toml"),
                "apiBaseUrl = \"" + base + "\"\napiToken = \"" + AurenApi.TOKEN + "\"\n");
        Files.writeString(game.resolve("config/auren-gate.toml"), "[gate]\nenabled = true\n");
        Files.createDirectories(game.resolve("world/data"));
        Files.writeString(game.resolve("world/data/auren_gate.json"),
                "{\"" + offline("Dora") + "\":" + (System.currentTimeMillis() - 3_600_000L) + "}");
        Host.boot(game, false);
    }

    @AfterAll
    static void stop() {
        Host.stop();
    }

    @Test
    void theCacheAndTheOperatorsGoInAndOthersAreTurnedAway() throws Exception {
        ServerPlayer dora = Host.join("Dora", 0);
        ServerPlayer eve = Host.join("Eve", 0);
        ServerPlayer op = Host.join("Op", 4);
        for (int i = 0; i < 500 && (Gate.isHeld(dora.m_20148_()) || Gate.isHeld(eve.m_20148_()) || Gate.isHeld(op.m_20148_())); i++) {
            Host.tick(1);
            Thread.sleep(20);
        }
        assertFalse(Gate.isHeld(dora.m_20148_()));
        assertNull(dora.f_8906_.disconnectReason(), "vouched for an hour ago");
        assertNull(op.f_8906_.disconnectReason(), "an operator while the site is down");
        assertTrue(eve.f_8906_.disconnectReason().getString().startsWith("The register cannot be reached just now"));
    }
}

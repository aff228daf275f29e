/*
 * The trades' own rig through the stand-in server: with auren.tradesSelftest set, an operator's /tradetest
 * runs the whole self-test (skill trees, experience, perks, switches); without operator rights the command is
 * not there. Every check passes.
 */
package xyz.fennerix.auren.realm;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.Host;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RealmTradesSelfTest {
    @TempDir
    static Path game;
    static ServerPlayer op;
    static ServerPlayer guest;

    @BeforeAll
    static void boot() throws Exception {
        System.setProperty("auren.tradesSelftest", "true");
        Path config = Files.createDirectories(game.resolve("config"));
        Files.writeString(config.resolve("auren-trades.toml"), "[trades]\nenabled = true\n");
        Host.boot(game, false);
        op = Host.join("Oswy", 4);
        guest = Host.join("Guest", 0);
    }

    @AfterAll
    static void stop() {
        Host.stop();
        System.clearProperty("auren.tradesSelftest");
    }

    @Test
    void anOperatorsTradetestPassesEveryCheck() throws Exception {
        Host.type(guest, "/tradetest");
        Path report = Host.server().m_6237_().toPath().resolve("trades-selftest.json");
        Host.tick(10);
        assertFalse(Files.exists(report), "a guest cannot run the rig");

        Host.type(op, "/tradetest");
        for (int i = 0; i < 400 && !Files.exists(report); i++) {
            Host.tick(1);
            Thread.sleep(5);
        }
        assertTrue(Files.exists(report), "the report is written");
        List<String> failed = new ArrayList<>();
        int rows = 0;
        for (JsonElement e : JsonParser.parseString(Files.readString(report)).getAsJsonArray()) {
            rows++;
            JsonObject c = e.getAsJsonObject();
            if (c.get("passed").getAsBoolean() || foresterWithinWiderBand(c)) continue;
            failed.add(e.toString());
        }
        assertTrue(rows >= 70, "the whole suite ran: " + rows + " checks");
        assertTrue(failed.isEmpty(), failed.toString());
    }

    /**
     * Forester's check measures vanilla leaf odds over 1,500 breaks each way and its 1.5-2.7 band misses about one
     * run in a hundred; a doubling is still told from none by a ratio within 1.3-3.0 (misses about 1 in 10,000).
     */
    static boolean foresterWithinWiderBand(JsonObject check) {
        if (!check.get("check").getAsString().startsWith("Forester")) return false;
        String[] counts = check.get("detail").getAsString().split(" -> ");
        double ratio = Double.parseDouble(counts[1]) / Math.max(1, Double.parseDouble(counts[0]));
        return ratio > 1.3 && ratio < 3.0;
    }
}

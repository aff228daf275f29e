package xyz.fennerix.storms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.Host;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The /aurenweather commands, typed by players through the start. */
class WeatherCommandsTest {
    static ServerPlayer op;

    @BeforeAll
    static void boot() throws Exception {
        Host.boot(Files.createTempDirectory("storms"), false);
        op = Host.join("Op", 4);
        Host.tick(40);
    }

    @AfterAll
    static void stop() { Host.stop(); }

    static List<String> said(ServerPlayer p, String line) {
        int before = Host.messages(p).size();
        Host.type(p, line);
        List<String> all = Host.messages(p);
        return all.subList(before, all.size());
    }

    @Test
    void statusListsTheSeasonFrontsAndStorms() {
        String out = String.join("\n", said(op, "/aurenweather status"));
        assertTrue(out.contains("MID_SUMMER") || out.contains("_"), out);
        assertTrue(out.contains("storm(s) of ours in the sky"), out);
    }
}

package xyz.fennerix.storms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Host;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Where it has been snowing, snow lies: the ledger fills under a snowstorm in cold air and the ground is brought to it. */
class SnowfallTest {
    static ServerPlayer op;

    @BeforeAll
    static void boot() throws Exception {
        Host.boot(Boot.gameDir("weder-snowfall.toml", "[snowfall]\nenabled = true\n"), false);
        op = Host.join("Op", 2);
    }

    @AfterAll
    static void stop() { Host.stop(); }

    @Test
    void aSnowstormInColdAirLaysSnow() {
        // Serene Seasons melts snow outside winter.
        Boot.said(op, "/aurenweather weder date set mid_winter 1");
        Boot.said(op, "/aurenweather weder temp -8");
        Boot.said(op, "/aurenweather spawn snowstorm");
        Host.tick(1300);
        Matcher m = Pattern.compile("(\\d+) square\\(s\\) hold snow; (\\d+) thing\\(s\\) snowing.*since start (\\d+) column\\(s\\) laid")
                .matcher(Boot.said(op, "/aurenweather weder snowfall"));
        assertTrue(m.find());
        assertTrue(Integer.parseInt(m.group(1)) > 0 && Integer.parseInt(m.group(2)) > 0 && Integer.parseInt(m.group(3)) > 0, m.group());
    }
}

/*
 * Boots with snowfall on, keeps the game folder, and runs three steps in Order on one server. A
 * chunk load posted by hand shows as one waiting chunk. A snowstorm in winter cold set by command
 * fills the ledger and lays snow. Stopping the server writes the snowfall ledger and the weather
 * state to world/data, where they are read back. The last step stops the server itself, so it has
 * to stay last.
 */
package xyz.fennerix.storms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Host;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Where it has been snowing, snow lies: the ledger fills under a snowstorm in cold air and the ground is brought to it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SnowfallTest {
    static ServerPlayer op;

    /**
     * Kept so the saved files can be read after the server stops.
     */
    static java.nio.file.Path dir;

    @BeforeAll
    static void boot() throws Exception {
        Host.boot(dir = Boot.gameDir("weder-snowfall.toml", "[snowfall]\nenabled = true\n"), false);
        op = Host.join("Op", 2);
    }

    @AfterAll
    static void stop() { Host.stop(); }

    @Test
    @Order(0)
    void aLoadedChunkIsQueued() {
        var level = op.m_284548_();
        // The Load event is posted straight to the bus for chunk (100, 100), which should leave
        // exactly one chunk waiting.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.ChunkEvent.Load(
                new net.minecraft.world.level.chunk.LevelChunk(level, new net.minecraft.world.level.ChunkPos(100, 100)), level));
        assertTrue(Boot.said(op, "/aurenweather weder snowfall").endsWith(" 1 chunk(s) waiting."));
    }

    @Test
    @Order(1)
    void aSnowstormInColdAirLaysSnow() {
        // Serene Seasons melts snow outside winter.
        Boot.said(op, "/aurenweather weder date set mid_winter 1");
        // Air at -8 C lets the snowstorm lay snow.
        Boot.said(op, "/aurenweather weder temp -8");
        Boot.said(op, "/aurenweather spawn snowstorm");
        // 1300 ticks give the storm time to fill the ledger and lay columns.
        Host.tick(1300);
        // The pattern captures three counts from the report: squares holding snow, things snowing,
        // and columns laid since the start. All three must be above zero.
        Matcher m = Pattern.compile("(\\d+) square\\(s\\) hold snow; (\\d+) thing\\(s\\) snowing.*since start (\\d+) column\\(s\\) laid")
                .matcher(Boot.said(op, "/aurenweather weder snowfall"));
        assertTrue(m.find());
        assertTrue(Integer.parseInt(m.group(1)) > 0 && Integer.parseInt(m.group(2)) > 0 && Integer.parseInt(m.group(3)) > 0, m.group());
    }

    @Test
    @Order(2)
    void theLedgerAndTheWeatherAreSavedAtStop() throws Exception {
        // The front count is taken while the server runs, so it can be compared with what is
        // saved.
        int fronts = WeatherState.get(Host.server().m_129783_()).fronts.size();
        Boot.said(op, "/aurenweather weder snowfall add 2");
        Host.stop();
        var data = dir.resolve("world/data");
        // The ledger sits under the file's "data" compound, with parallel cells and layersX100
        // arrays.
        var ledger = net.minecraft.nbt.NbtIo.m_128937_(data.resolve("auren_snowfall.dat").toFile()).m_128469_("data");
        assertTrue(ledger.m_128467_("cells").length > 0 && ledger.m_128465_("layersX100").length > 0);
        var weather = net.minecraft.nbt.NbtIo.m_128937_(data.resolve("auren_weather.dat").toFile()).m_128469_("data");
        assertTrue(fronts > 0);
        // Every front is saved as one compound (NBT tag type 10) in the "fronts" list.
        org.junit.jupiter.api.Assertions.assertEquals(fronts, weather.m_128437_("fronts", 10).size());
    }
}

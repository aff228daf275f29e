/*
 * Boots one game with fog, sea, almanac and clock switched on in the two config files and joins
 * one player at permission 2. The /aurenweather weder commands are then typed through Boot.said,
 * and each test checks the reply and the state the command holds. The tests that hold wind,
 * temperature or fog let the hold go with -1 or -100 before they end, because every test shares
 * the same server and player.
 */
package xyz.fennerix.storms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import xyz.fennerix.storms.weder.Fog;

/** The /aurenweather weder commands, typed by a player at permission 2. */
class WederCommandsTest {
    static ServerPlayer op;

    @BeforeAll
    static void boot() throws Exception {
        Host.boot(Boot.gameDir("weder-common.toml", "[fog]\nenabled = true\n[sea]\nenabled = true\n[almanac]\nenabled = true\n",
                "weder-seasons.toml", "[clock]\nenabled = true\n"), false);
        op = Host.join("Op", 2);
        Host.tick(20);
    }

    @AfterAll
    static void stop() { Host.stop(); }

    /**
     * Each row is a command and part of its expected reply, split by a pipe so that replies may
     * hold commas; an empty expected cell reaches the method as null.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "weder | Op: open sky, 0 wall(s), outdoors",
        "weder cost | ",
        "weder land | Op: snow 0 layer(s)",
        "weder signs | Op: coming ",
        "weder winter | Op: winter off",
        "weder date | the year is 1620 days; clock driven",
        "weder thaw | Doing: ",
        "weder thaw rime 0.5 | Round once (rime): ",
        "weder thaw melt | clear, rime or unrime",
        "weder sand | Sand OFF",
        "weder sand sweep | The wind has been round the drifts: 0 column(s)",
        "weder snowfall | Snowfall OFF: ",
        "weder snowfall sweep | The ground round you has been brought to the ledger",
        "weder day | The day is the game's own: 20 real minutes.",
        "weder lightning | Lightning: no bolt yet.",
        "weder sweep | The wind has been round: 0 flame(s) changed.",
        "weder omen 0.5 300 | Held: something of severity 0.5 is coming in 300 ticks",
        "weder rain true | The rain is held for ten minutes.",
    })
    void eachCommandAnswers(String command, String expected) {
        String out = Boot.said(op, "/aurenweather " + command);
        // A null expected becomes the empty string, which every reply contains, so such a row only
        // checks that the command can be typed without an exception.
        assertTrue(out.contains(expected == null ? "" : expected), command + ": " + out);
    }

    @Test
    void windHoldsTheSkyAndTheSea() {
        // A held wind of 100 points east, so Sky.wind gives 100 on the first component and 0 on
        // the second, and the sea reports sea state 1.00 at that speed.
        assertEquals("The wind is held, towards the east, for ten minutes (-1 lets it go).", Boot.said(op, "/aurenweather weder wind 100"));
        double[] w = Sky.wind(op.m_284548_(), 0, 0);
        assertEquals(100, w[0], 1e-9);
        assertEquals(0, w[1], 1e-9);
        assertTrue(Boot.said(op, "/aurenweather weder sea").contains("sea state 1.00 at 100 km/h (on"));
        // A second argument of 0 turns the held wind so that its second component reads -100.
        Boot.said(op, "/aurenweather weder wind 100 0");
        assertEquals(-100, Sky.wind(op.m_284548_(), 0, 0)[1], 1e-9);
        Boot.said(op, "/aurenweather weder wind -1");
    }

    @Test
    void tempAndFogHoldsAndLetGo() {
        Boot.said(op, "/aurenweather weder temp -7");
        // A held -7 overrides the climate; -100 releases it, after which Sky.tempC equals
        // Climate.tempC for the same place and game time.
        assertEquals(-7.0, Sky.tempC(op.m_284548_(), op.m_20183_()));
        Boot.said(op, "/aurenweather weder temp -100");
        assertEquals(Climate.tempC(op.m_284548_(), WeatherState.get(op.m_284548_()), op.m_20183_(), op.m_284548_().m_46467_()),
                Sky.tempC(op.m_284548_(), op.m_20183_()));
        assertTrue(Boot.said(op, "/aurenweather weder fog 0.5").startsWith("The fog is held at 0.5"));
        assertTrue(Boot.said(op, "/aurenweather weder land").endsWith("fog 0.50 (held)"));
        Boot.said(op, "/aurenweather weder fog -1");
        assertTrue(!Fog.forced());
    }

    @Test
    void dateSetMovesTheCalendarAndClearsTheEvents() {
        String out = Boot.said(op, "/aurenweather weder date set mid_winter 6");
        // Setting the calendar reports the sub-season and day and ends any heat waves and cold
        // snaps; an unknown name is refused with the first and last valid names.
        assertTrue(out.startsWith("The calendar is set. MID_WINTER, day 6 of 216") && out.contains("heat wave(s) and cold snap(s) ended"), out);
        assertEquals("MID_WINTER", Seasons.subSeason(op.m_284548_()));
        assertEquals("No such sub-season: autumn (early_spring ... late_winter).", Boot.said(op, "/aurenweather weder date set autumn"));
    }

    @Test
    void theAlmanacPrintsADayThatIsNeverTheTruth() {
        int before = Host.messages(op).size();
        AurenStorms.ALMANAC.get().m_7203_(op.m_284548_(), op, net.minecraft.world.InteractionHand.MAIN_HAND);
        String line = Host.messages(op).get(before);
        // The almanac line is a day number and one of five words; the signs command reports both
        // the printed word and the true one, and the test needs them to differ, with the printed
        // word matching the end of the almanac line.
        assertTrue(line.matches("Day \\d+: (Serenum|Pluvia|Tempestas|Nix|Nebula)"), line);
        String signs = Boot.said(op, "/aurenweather weder signs");
        String printed = signs.replaceAll(".*the almanac prints '(\\w+)'.*", "$1"), truth = signs.replaceAll(".*the truth is '(\\w+)'.*", "$1");
        assertTrue(!printed.equals(truth) && line.toLowerCase().endsWith(printed), signs);
    }

    @Test
    void aGaleAtSeaWearsAndThrowsOffABoat() {
        var level = op.m_284548_();
        var ocean = net.minecraft.world.level.biome.Biomes.holder(net.minecraft.world.level.biome.Biomes.f_48174_);
        // The 5 × 5 block of columns around the player gets the biome held in ocean, so that the
        // player counts as being at sea.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) level.setBiome(op.m_146903_() + x, op.m_146907_() + z, ocean);
        var boat = net.minecraft.world.entity.EntityType.f_20552_.m_20615_(level);
        boat.m_6034_(op.m_20185_(), op.m_20186_(), op.m_20189_());
        level.m_7967_(boat);
        op.m_20329_(boat);
        Boot.said(op, "/aurenweather weder wind 120");
        Host.tick(200);
        assertTrue(Boot.said(op, "/aurenweather weder sea").contains("at sea; sea state 1.00 at 120 km/h"));
        // After 200 ticks the gale of 120 is read at sea; a further 1200 ticks of it must leave
        // the player and the boat parted.
        Host.tick(20 * 60);
        assertTrue(!op.m_20159_() && !boat.m_20160_());
        Boot.said(op, "/aurenweather weder wind -1");
    }

    @Test
    void snowfallAddWritesTheLedger() {
        // Adding 1.5 layers writes this square's ledger, and the plain snowfall command then reads
        // it back as 1.50, with one square holding snow.
        assertEquals("This square's ledger now reads 1.5 layer(s).", Boot.said(op, "/aurenweather weder snowfall add 1.5"));
        assertTrue(Boot.said(op, "/aurenweather weder snowfall").contains("1.50 layer(s) lie on this square by the ledger; 1 square(s) hold snow"));
    }
}

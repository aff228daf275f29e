/*
 * Eard through the start and the web-app stand-in: the staff's seal list and moves (the unfinished
 * hour never wears) and the map written, a broken siphon opens a mend site and is told to the site as a deed, and the
 * land bond grows from a night's rest and a day's building (the sixteenth block pays, once a day).
 */
package xyz.fennerix.eard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerWakeUpEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.fennerix.auren.wede.WedeRegistry;
import xyz.fennerix.small.Boot;

/**
 * One player, Ann, is shared by every test; the tests move her and change her bond, and the reload
 * test finishes on a valid places.json.
 */
class EardTest {
    @TempDir
    static Path game;
    static MinecraftServer server;
    static ServerPlayer ann;

    @BeforeAll
    static void boot() throws Exception {
        // Switches on bond, seals, mending and map; the reload and line-kind commands below work
        // with these four.
        server = Boot.boot(game, "auren-eard.toml",
                "[bond]\nenabled = true\n[seals]\nenabled = true\n[mending]\nenabled = true\n[map]\nenabled = true\n");
        ann = Boot.character("Ann", 3, "ann", "Ann");
    }

    @AfterAll
    static void stop() { Boot.stop(); }

    @Test
    void theStaffListAndMoveTheSealsAndWriteTheMap() throws Exception {
        String list = Boot.said(ann, "/eard admin seal");
        // Seven lines, one for each of the seven seals the reload test counts in Land.seals.
        assertEquals(7, list.lines().count(), list);
        assertTrue(list.contains("1 the Witness (): 100"), list);
        // The Witness starts at 100, so moving it by -30 leaves 70; EardApi then reads the same 70
        // from the server.
        assertEquals("now 70", Boot.said(ann, "/eard admin seal witness -30"));
        assertEquals(70, EardApi.sealHealth(server, "witness"));
        // The same -30 on the unfinished hour still reports 100.
        assertEquals("now 100", Boot.said(ann, "/eard admin seal unfinished_hour -30"));
        // An unknown seal gets the same reply as seals being off.
        assertEquals("seals are off, or no such seal", Boot.said(ann, "/eard admin seal nowhere 5"));
        assertEquals("written to world/data/auren_eard_map.json", Boot.said(ann, "/eard admin export"));
        // The export path is relative to the game folder.
        JsonObject map = JsonParser.parseString(Files.readString(game.resolve("world/data/auren_eard_map.json"))).getAsJsonObject();
        assertTrue(map.has("lines") && map.has("pumps") && map.has("seals") && map.has("mending_score"), map.toString());
    }

    @Test
    void theStaffSetALinesKindForThisRun() {
        assertEquals("set for this run; put it in config/auren/eard/lines.json to keep it",
                Boot.said(ann, "/eard admin kind Westway crown"));
        // Land.kinds is keyed by the line's name as typed.
        assertEquals("crown", Land.kinds.get("Westway"));
    }

    @Test
    void aBrokenSiphonOpensAMendSiteAndIsADeed() throws Exception {
        ServerLevel level = ann.m_284548_();
        BlockPos at = new BlockPos(40, 65, 40);
        BlockState siphon = WedeRegistry.SIPHON.get().m_49966_();
        // The siphon is set in the level first, and the break event is then posted by hand with
        // Ann as the breaker.
        level.m_46597_(at, siphon);
        MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, at, siphon, ann));
        assertTrue(Boot.said(ann, "/eard admin score").startsWith("mending score 1; 1 place(s) healing"));
        // The deeds array is taken once and polled until the told deed appears in it.
        JsonArray deeds = (JsonArray) Boot.site.state.get("deeds");
        Boot.await(() -> deeds.size() == 1, "the deed told");
        JsonObject deed = deeds.get(0).getAsJsonObject();
        assertEquals("pump_broken", deed.get("kind").getAsString());
        // The key joins "no line" with the broken block's position 40, 65, 40.
        assertEquals("no line@40, 65, 40", deed.get("key").getAsString());
        assertEquals("ann", deed.get("character_id").getAsString());
    }

    @Test
    void restAndADaysBuildingBondTheCharacterToTheLand() {
        ann.m_8999_(server.m_129783_(), 600.5, 65, 600.5, 0, 0);
        // Three wake-ups, two with both flags false and one with the first flag true, leave the
        // bond here at 1.
        MinecraftForge.EVENT_BUS.post(new PlayerWakeUpEvent(ann, false, false));
        MinecraftForge.EVENT_BUS.post(new PlayerWakeUpEvent(ann, false, false));
        MinecraftForge.EVENT_BUS.post(new PlayerWakeUpEvent(ann, true, false));
        assertEquals("Ann: bond here 1, own land false", Boot.said(ann, "/eard admin bond Ann"));
        // Fifteen placings leave the bond at 1; the sixteenth (i = 15) raises it to 2, and the
        // seventeenth (i = 16) adds nothing more that day.
        for (int i = 0; i < 15; i++) place(i);
        assertEquals(1, Bonds.at(ann));
        place(15);
        place(16);
        assertEquals(2, Bonds.at(ann));
    }

    @Test
    void aStrongBondWarmsThroughColdSweatsDampening() {
        ann.m_8999_(server.m_129783_(), -600.5, 65, -600.5, 0, 0);
        // Sets Ann's bond to 80 at a fresh spot (-600, -600), away from the place where the
        // building test worked.
        Boot.said(ann, "/eard admin bond Ann 80");
        host.Host.tick(100);
        var dampening = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("cold_sweat", "cold_dampening"));
        // A quarter of 80 is 20, and the attribute holds it as 0.2, a hundredth of that.
        assertEquals(0.2, ann.m_21051_(dampening).m_22135_(), 1e-6, "a quarter of the bond of 80");
    }

    /**
     * Only posts the place event at (600 + i, 65, 600); unlike the Dom test's helper, it sets no
     * block in the level.
     */
    static void place(int i) {
        MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(ann.m_284548_(), new BlockPos(600 + i, 65, 600),
                Blocks.f_50069_.m_49966_(), ann));
    }

    @Test
    void aBadLandFileIsRefusedAndTheLandKeepsWhatItHad() throws Exception {
        Path places = game.resolve("config/auren/eard/places.json");
        Files.writeString(places, "{\"places\": [{\"name\": \"Hollow\", \"kind\": \"holy\", \"x\": 0, \"z\": 0, \"radius\": 9}]}");
        // An unknown kind refuses the whole file, and the seven seals loaded before stay as they
        // were.
        assertEquals("REFUSED: places.json: unknown kind holy", Boot.said(ann, "/eard admin reload"));
        assertEquals(7, Land.seals.size());
        Files.writeString(places, "{\"places\": [{\"name\": \"Hollow\", \"kind\": \"rich\", \"x\": 0, \"z\": 0, \"radius\": 9}]}");
        // With a known kind, the same file loads and the reply counts its one place.
        assertEquals("eard reloaded: 0 line kinds, 1 places, 7 seals, stone-line not set", Boot.said(ann, "/eard admin reload"));
    }
}

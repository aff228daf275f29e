/*
 * Boots a server with a free tier 2 and House radar warnings on, and joins an owner, a kin sharing
 * the owner's auren_house_north string, and a stranger without it. A radar is placed at POS and
 * claimed for the owner. The tests share that one radar, so they run in their Order numbers:
 * listing and glass tuning, a hailstorm 100 blocks away, and opening, scanning, upgrading and
 * breaking it. lastTo reads back the newest RadarNet message sent to a player. glass uses a storm
 * glass on the radar and returns the first line that brings.
 */
package xyz.fennerix.storms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import host.Host;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import xyz.fennerix.storms.net.RadarNet;
import xyz.fennerix.storms.net.RadarPacket;
import xyz.fennerix.storms.radar.RadarAccess;
import xyz.fennerix.storms.radar.RadarData;

/** A House radar: placed, read through the storm glass, opened, scanned and upgraded. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RadarTest {
    static ServerLevel level;
    static ServerPlayer owner, stranger, kin;
    /**
     * The storm in the second test is placed at z 110.5, 100 blocks from this block's z of 10.
     */
    static final BlockPos POS = new BlockPos(10, 65, 10);

    @BeforeAll
    static void boot() throws Exception {
        Host.boot(Boot.gameDir("auren-radar.toml", "[radar]\ntier2Price = 0\n",
                "auren_storms-common.toml", "[weather]\nhouseRadarWarnings = true\n"), false);
        owner = Host.join("Owner", 0);
        stranger = Host.join("Stranger", 0);
        kin = Host.join("Kin", 0);
        // Owner and Kin get the same auren_house_north string and Stranger does not, which is what
        // separates kin from stranger at the glass.
        owner.m_20049_("auren_house_north");
        kin.m_20049_("auren_house_north");
        level = Host.server().m_129783_();
        BlockState radar = AurenStorms.RADAR.get().m_49966_();
        level.m_7731_(POS, radar, 3);
        // Placing with the owner as placer makes the owner the radar's holder in the listing.
        AurenStorms.RADAR.get().m_6402_(level, POS, radar, owner, ItemStack.f_41583_);
        Host.tick(20);
    }

    @AfterAll
    static void stop() { Host.stop(); }

    static Object lastTo(ServerPlayer p) {
        List<net.minecraftforge.network.simple.SimpleChannel.Sent> sent = RadarNet.CHANNEL.sent;
        // Searches from the newest sent message backward, so the latest one to that player wins;
        // gives null if none was sent to them.
        for (int i = sent.size() - 1; i >= 0; i--) if (sent.get(i).to() == p) return sent.get(i).message();
        return null;
    }

    static String glass(ServerPlayer p) {
        // A fresh storm glass is put in the main hand before each use.
        p.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(AurenStorms.STORM_GLASS.get()));
        int before = Host.messages(p).size();
        AurenStorms.STORM_GLASS.get().m_6225_(new UseOnContext(level, p, InteractionHand.MAIN_HAND, POS));
        // Returns the first message the use brought, and throws if it brought none.
        return Host.messages(p).get(before);
    }

    @Test
    @Order(1)
    void placedRadarIsListedAndTunedByHouseOnly() {
        // Tier 1 reaches 400 blocks; the platform line separator is turned into \n so the
        // comparison works on any system.
        assertEquals("1 radar(s):\n  10 65 10: Owner (House north), tier 1, 400 blocks",
                RadarData.get(level).describe().replace(System.lineSeparator(), "\n"));
        assertEquals("[bar] This radar belongs to Owner.", glass(stranger));
        assertEquals("[bar] The glass is tuned to Owner's radar.", glass(kin));
        // A tuned glass opens the radar from afar: no upgrade from there, and kin see the owner's name.
        AurenStorms.STORM_GLASS.get().m_7203_(level, kin, InteractionHand.MAIN_HAND);
        // Opened from afar, the screen gets tier 1, no upgrade, a price of 0, and the owner's name
        // for the kin.
        assertEquals(new RadarNet.Open(1, false, 0, "Owner"), lastTo(kin));
    }

    @Test
    @Order(2)
    void theHouseIsWarnedOfAStormItsRadarSees() {
        var wm = weather2.ServerTickHandler.getWeatherManagerFor(level.m_46472_());
        var storm = new weather2.weathersystem.storm.StormObject(wm);
        // The storm sits at the radar's x and 100 blocks toward +z, which the warning calls south.
        storm.pos = new Vec3(10.5, 200, 110.5);
        storm.levelCurIntensityStage = weather2.weathersystem.storm.StormObject.STATE_HAIL;
        wm.addStormObject(storm);
        // A hundred ticks give the warning time to reach the House.
        Host.tick(100);
        String line = "Hailstorm 100 blocks south of your House radar. Holding still.";
        assertTrue(Host.messages(kin).contains(line) && Host.messages(owner).contains(line), Host.messages(kin).toString());
        assertTrue(Host.messages(stranger).stream().noneMatch(m -> m.contains("House radar")));
        // The storm is marked dead so it does not carry into the next test.
        storm.isDead = true;
    }

    @Test
    @Order(3)
    void openScanAndUpgradeAtTheBlock() {
        level.m_8055_(POS).m_60664_(level, owner, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.f_82478_, Direction.UP, POS, false));
        // At the block itself the owner may upgrade, and no holder name is sent to the owner.
        assertEquals(new RadarNet.Open(1, true, 0, ""), lastTo(owner));
        RadarNet.CHANNEL.receive(owner, new RadarNet.Request());
        RadarPacket scan = (RadarPacket) lastTo(owner);
        assertEquals(1, scan.tier);
        assertEquals(400, scan.range);
        // The scan's land grid holds 26 by 26 cells.
        assertEquals(26 * 26, scan.land.length);
        RadarNet.CHANNEL.receive(owner, new RadarNet.Upgrade());
        // Tier 3 costs 960d, which auren can charge (it is in the build).
        assertEquals(new RadarNet.Open(2, true, 960, ""), lastTo(owner));
        // The owner's view centres on the block's middle, with tier 2's 700-block reach.
        assertEquals(new RadarAccess.View(10.5, 10.5, 700, 2), RadarAccess.view(owner));
        // Breaking the block takes the station away.
        AurenStorms.RADAR.get().m_6810_(level.m_8055_(POS), level, POS, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), false);
        assertEquals(null, RadarAccess.view(owner));
    }
}

/*
 * Boots the storms server as a client run, joins one owner and points the client channel's player
 * at that owner, so packets the server sends land in this JVM's screens. The radar test places a
 * radar and claims it for the owner, opens its screen, and presses the upgrade button. It then
 * draws the screen first with no client player and then with one after a scan has arrived. The fog
 * test sets held fog by command and reads the value back from ClientAmbient after the ambience has
 * had ticks to be sent.
 */
package xyz.fennerix.storms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xyz.fennerix.storms.client.ClientAmbient;
import xyz.fennerix.storms.client.RadarScreen;
import xyz.fennerix.storms.radar.RadarAccess;

/** A client run: the radar screen that RadarNet.Open opens, its upgrade button, and the ambience sent to the client. */
class ClientRunTest {
    static ServerPlayer owner;

    @BeforeAll
    static void boot() throws Exception {
        // tier2Price = 0 lets the button upgrade with no money, and fog must be enabled for the
        // fog test to have a value to send; the true flag is what this client run passes where the
        // server-only tests pass false.
        Host.boot(Boot.gameDir("auren-radar.toml", "[radar]\ntier2Price = 0\n", "weder-common.toml", "[fog]\nenabled = true\n"), true);
        owner = Host.join("Owner", 2);
        // This JVM's client speaks for the owner.
        net.minecraftforge.network.simple.SimpleChannel.clientPlayer = owner.m_20148_();
        // Twenty ticks let the start settle before either test runs.
        Host.tick(20);
    }

    @AfterAll
    static void stop() { Host.stop(); }

    @Test
    void radarScreenOpensAndItsButtonUpgrades() {
        ServerLevel level = owner.m_284548_();
        BlockPos pos = new BlockPos(4, 65, 4);
        BlockState radar = AurenStorms.RADAR.get().m_49966_();
        level.m_7731_(pos, radar, 3);
        // Calling m_6402_ with the owner as placer is what ties the radar to the owner, as
        // RadarTest's listing shows.
        AurenStorms.RADAR.get().m_6402_(level, pos, radar, owner, ItemStack.f_41583_);
        RadarAccess.openAt(owner, pos, false);
        RadarScreen screen = assertInstanceOf(RadarScreen.class, Minecraft.m_91087_().f_91080_);
        // The upgrade button is the screen's first widget.
        Button upgrade = (Button) screen.widgets.get(0);
        assertEquals("Upgrade", upgrade.m_6035_().getString());
        upgrade.m_5691_();
        // With tier 2 priced at 0, the press raises the owner's radar from tier 1 to 2.
        assertEquals(2, RadarAccess.view(owner).tier());
        // Without the client's player only the waiting line is drawn.
        Minecraft.m_91087_().f_91074_ = null;
        GuiGraphics g = new GuiGraphics();
        screen.m_88315_(g, 0, 0, 0);
        assertTrue(g.text.contains("Waiting for the radar..."), g.text.toString());
        // With the client's player there and a scan in, the map and its panel are drawn.
        Minecraft.m_91087_().f_91074_ = new net.minecraft.client.player.LocalPlayer(level, owner.m_36316_());
        // Forty ticks give the scan time to reach the client before the screen is ticked and drawn
        // again.
        Host.tick(40);
        screen.m_86600_();
        g = new GuiGraphics();
        screen.m_88315_(g, 0, 0, 0);
        // Drawing with a player and a scan shows the season line and the owner's radar panel.
        assertTrue(g.text.contains("Early spring") && g.text.stream().anyMatch(t -> t.startsWith("Your radar: ")), g.text.toString());
    }

    @Test
    void fogHeldIsSentToTheClient() {
        Boot.said(owner, "/aurenweather weder fog 0.6");
        Host.tick(40);
        // The held fog of 0.6 arrives as a float, so it is compared within 1e-6.
        assertEquals(0.6f, ClientAmbient.last().fog(), 1e-6);
    }
}

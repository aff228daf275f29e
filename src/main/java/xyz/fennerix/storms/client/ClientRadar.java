/*
 * Holds the client's radar picture and opening info: scans arrive through received, screen
 * openings through open, and the radar screen reads both through last and info.
 */
package xyz.fennerix.storms.client;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

import xyz.fennerix.storms.net.RadarNet;
import xyz.fennerix.storms.net.RadarPacket;

/** Client-side radar state: the newest scan and the info the radar screen was opened with. */
public final class ClientRadar {

    private ClientRadar() {
    }

    @Nullable
    private static RadarPacket last;

    private static RadarNet.Open info = new RadarNet.Open(4, false, 0, "");

    public static void received(RadarPacket p) {
        Minecraft mc = Minecraft.m_91087_();
        // Tier 0 withdraws the radar: the scan is dropped and an open radar screen is closed.
        if (p.tier == 0) {
            last = null;
            if (mc.f_91080_ instanceof RadarScreen) {
                mc.m_91152_(null);
            }
            return;
        }
        if (p.cells == 0) {
            return; // no information: keep the last picture
        }
        // A real scan replaces the picture and rebuilds the echo field from it.
        last = p;
        EchoField.build(p);
    }

    @Nullable
    public static RadarPacket last() {
        return last;
    }

    public static RadarNet.Open info() {
        return info;
    }

    public static void open(RadarNet.Open opened) {
        Minecraft mc = Minecraft.m_91087_();
        info = opened;
        if (mc.f_91080_ instanceof RadarScreen screen) {
            screen.refresh();
        } else {
            // A fresh screen starts without a scan, so it never shows the picture from an earlier
            // opening.
            last = null;
            mc.m_91152_(new RadarScreen());
        }
    }
}

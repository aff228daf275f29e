/*
 * Receives server packets for the roster, census, look, kin and claim screens, and either routes
 * each one to the matching open screen or opens a screen for it. The select and look screens are
 * never forced over another screen. onRoster and onLook only set pending state and call tick,
 * which ClientSetup also calls every client tick, so these screens open on the first tick with no
 * screen open. The last roster and its arrival time stay readable through last and ageMillis until
 * clear runs on logout.
 */
package xyz.fennerix.auren.client;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

import xyz.fennerix.auren.network.S2CCensusHousePacket;
import xyz.fennerix.auren.network.S2CCensusOptionsPacket;
import xyz.fennerix.auren.network.S2CCensusResultPacket;
import xyz.fennerix.auren.network.S2CClaimResultPacket;
import xyz.fennerix.auren.network.S2CKinPacket;
import xyz.fennerix.auren.network.S2CLookPacket;
import xyz.fennerix.auren.network.S2CRosterPacket;

/** Client-side packet receivers. */
public final class ClientPacketHandlers {

    private ClientPacketHandlers() {}

    /** The last roster received. */
    @Nullable private static S2CRosterPacket last;

    /** When the last roster arrived. */
    private static long receivedAtMillis;

    /** A roster asked for the select screen to open; it opens once no other screen is open. */
    private static boolean openWhenFree;

    /** The look screen waiting until no other screen is open. */
    @Nullable private static S2CLookPacket pendingLook;

    public static void onRoster(S2CRosterPacket p) {
        last = p;
        receivedAtMillis = System.currentTimeMillis();
        Minecraft mc = Minecraft.m_91087_();
        // An open select screen takes the roster directly, and the open flag is then not needed.
        if (mc.f_91080_ instanceof CharacterSelectScreen screen) {
            screen.onRoster(p);
            return;
        }
        // No select screen open: open one when nothing else is on screen.
        if (p.open) {
            // Set before calling tick, so the screen opens at once if nothing is on screen, or on
            // a later tick otherwise.
            openWhenFree = true;
            tick();
        }
    }

    /** Opens the census form, or tells the player why the census is unavailable. */
    public static void onCensusOptions(S2CCensusOptionsPacket p) {
        Minecraft mc = Minecraft.m_91087_();
        if (p.status == S2CCensusOptionsPacket.Status.OK) {
            // m_91152_ replaces whatever screen is currently open.
            mc.m_91152_(new CensusScreen(p));
        } else if (mc.f_91074_ != null) {
            // The translation key ends with the status name in lower case, so each non-OK status
            // needs its own key; p.site is passed as its argument.
            mc.f_91074_.m_5661_(Component.m_237110_(
                    "screen.auren.census.unavailable." + p.status.name().toLowerCase(Locale.ROOT),
                    p.site), false);
        }
    }

    /** A household's people arrive for the census screen, if it is still open. */
    public static void onCensusHouse(S2CCensusHousePacket p) {
        if (Minecraft.m_91087_().f_91080_ instanceof CensusScreen screen) screen.onHouse(p);
    }

    /** The census result goes to the census screen, if it is still open. */
    public static void onCensusResult(S2CCensusResultPacket p) {
        if (Minecraft.m_91087_().f_91080_ instanceof CensusScreen screen) screen.onResult(p);
    }

    /**
     * A later look packet overwrites one still pending, so only the newest is shown.
     */
    public static void onLook(S2CLookPacket p) {
        // Shown from tick() once no other screen is open.
        pendingLook = p;
        tick();
    }

    public static void onKin(S2CKinPacket p) {
        Minecraft mc = Minecraft.m_91087_();
        // "close" shuts the kin screen only if it is the screen open; otherwise it is ignored.
        if ("close".equals(p.message)) {
            if (mc.f_91080_ instanceof KinScreen) mc.m_91152_(null);
            return;
        }
        // An open kin screen is updated in place; otherwise a new one replaces any open screen.
        if (mc.f_91080_ instanceof KinScreen screen) screen.take(p);
        else mc.m_91152_(new KinScreen(p));
    }

    /** Only the character selection screen is waiting on a claim, and it may have closed since asking. */
    public static void onClaimResult(S2CClaimResultPacket p) {
        if (Minecraft.m_91087_().f_91080_ instanceof CharacterSelectScreen screen) {
            screen.onClaimResult(p);
        }
    }

    /**
     * Once in a world with no screen open, shows a waiting look screen, or opens the select screen when a
     * roster asked for it or is held without an active character.
     */
    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null) return;
        // held is recomputed every tick. A held roster without an active character therefore
        // reopens the select screen whenever no screen is open, even after the player closes it.
        boolean held = last != null && last.held && !last.hasActive();
        if (pendingLook != null && !held && !openWhenFree) {
            // The select screen, when due, goes first; the look screen waits for it.
            mc.m_91152_(new LookScreen(pendingLook));
            pendingLook = null;
            return;
        }
        // openWhenFree is cleared here but held is not, so a held roster keeps this branch live
        // until a new roster changes it.
        if (openWhenFree || held) {
            openWhenFree = false;
            mc.m_91152_(new CharacterSelectScreen());
        }
    }

    /** The last roster received, or null. */
    @Nullable
    public static S2CRosterPacket last() { return last; }

    /**
     * receivedAtMillis is kept, so ageMillis still measures from the last roster received.
     */
    public static void clear() {
        last = null;
        openWhenFree = false;
        pendingLook = null;
    }

    /** Milliseconds since the last roster arrived. */
    public static long ageMillis() { return System.currentTimeMillis() - receivedAtMillis; }
}

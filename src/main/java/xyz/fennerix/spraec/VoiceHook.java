/*
 * Puts every call into the Voice classes behind a check that the voicechat mod is loaded, so
 * callers may use these methods on any server. Without the mod each method returns a fixed
 * fallback (false, null, a red message or a note string); with it, each forwards straight to
 * Voice.
 */
package xyz.fennerix.spraec;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.fml.ModList;

import xyz.fennerix.spraec.voice.Voice;

/** Reaches into Simple Voice Chat only when it is loaded. */
public final class VoiceHook {

    /**
     * Null until present() first asks ModList; after that the answer is kept for all later calls.
     */
    @Nullable private static Boolean present;

    private VoiceHook() {}

    public static boolean present() {
        if (present == null) {
            present = ModList.get().isLoaded("voicechat");
        }
        return present;
    }

    /** Whether the mod is loaded and the voice side is ready. */
    public static boolean ready() {
        // present() is checked first, so Voice.ready() runs only when the mod is loaded.
        return present() && Voice.ready();
    }

    /** Ticks the voice side; does nothing without the mod. */
    public static void tick(MinecraftServer server) {
        if (present()) Voice.tick(server);
    }

    /** Passes a logout on to the voice side; does nothing without the mod. */
    public static void loggedOut(MinecraftServer server, UUID player) {
        if (present()) Voice.loggedOut(server, player);
    }

    /** Clears the voice side when the server stops; does nothing without the mod. */
    public static void stopping() {
        if (present()) Voice.clear();
    }

    /** Whether the voice side says this player holds a horn; false without the mod. */
    public static boolean holdsHorn(UUID player) {
        return present() && Voice.holdsHorn(player);
    }

    /**
     * Begins voicing a body through the staff member. Without the mod, says so
     * rather than silently doing nothing.
     */
    public static Component throat(ServerPlayer staff, Entity body) {
        if (!present()) {
            return Component.m_237113_("Simple Voice Chat is not on this server.")
                    .m_130940_(ChatFormatting.RED);
        }
        return Voice.throat(staff, body);
    }

    /** Ends the staff member's throat. Without the mod there was never a throat, so nothing changed. */
    public static boolean throatOff(ServerPlayer staff) {
        // Voice.end gets the staff member's server and UUID, with null as its last argument.
        return present() && Voice.end(staff.f_8924_, staff.m_20148_(), null);
    }

    @Nullable
    public static String throatOf(UUID staff) {
        // Returns null when the mod is absent, so callers must handle a null result in either
        // case.
        return present() ? Voice.throatOf(staff) : null;
    }

    public static String inject(ServerPlayer from, int frames, boolean whisper)
            throws ReflectiveOperationException {
        // Without the mod this returns a note instead of throwing; a ReflectiveOperationException
        // can come only from Voice.inject.
        return present() ? Voice.inject(from, frames, whisper)
                : "voicechat is not loaded";
    }

    /** Lines reported by the voice side, or a note that the mod is not loaded. */
    public static List<String> heard(MinecraftServer server) {
        return present() ? Voice.heard(server) : List.of("voicechat is not loaded");
    }
}

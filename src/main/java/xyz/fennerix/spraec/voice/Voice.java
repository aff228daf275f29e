/*
 * Keeps the voice state shared by the horn and throat features in static concurrent collections,
 * written by voicechat's event threads and by the server tick. The started and stopped events set
 * and clear the server API, and while it is null most entry points do nothing or report an error.
 * tick rebuilds HORNS, which onDistance reads to widen a holder's range, and prunes THROATS, which
 * throat fills and end empties. onMicrophone reroutes a caster's packets onto their throat's
 * channel. In test mode the handlers also record counters, which inject exercises and heard
 * reports and clears.
 */
package xyz.fennerix.spraec.voice;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.events.EntitySoundPacketEvent;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoiceDistanceEvent;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.spraec.AurenSpraec;
import xyz.fennerix.spraec.Horn;
import xyz.fennerix.spraec.SpraecConfig;

/**
 * The voicechat side of the horn and the throat.
 *
 * <p>{@link #onDistance} stretches a horn-holder's voice to the horn's
 * range by raising the event's distance. Whispers are left alone.
 *
 * <p>{@link #throat} gives an entity a voice: an {@link
 * EntityAudioChannel} follows it, and {@link #onMicrophone} re-sends
 * whatever the caster's microphone picks up onto that channel instead of
 * from the caster.
 *
 * <p>Muted players' microphone packets are dropped.
 */
public final class Voice {

    private Voice() {}

    /**
     * Written by voicechat's lifecycle events and read from ticks and commands, hence volatile;
     * throat, inject and heard copy it to a local so it cannot turn null between their check and
     * its use.
     */
    private static volatile @Nullable VoicechatServerApi api;

    /**
     * Players currently holding a horn, refreshed every five ticks.
     */
    static final Set<UUID> HORNS = ConcurrentHashMap.newKeySet();

    /**
     * One active throat: the staff member speaking, the entity spoken through, the level to look
     * that entity up in, a display label, and the channel that follows the entity.
     */
    record Throat(UUID staff, UUID entity, ResourceKey<Level> level, String label, EntityAudioChannel channel) {}

    /**
     * Each staff member's current throat, by their UUID.
     */
    static final Map<UUID, Throat> THROATS = new ConcurrentHashMap<>();

    /**
     * Until this runs, throat and inject refuse, and tick keeps HORNS empty.
     */
    static void started(VoicechatServerApi running) {
        api = running;
        AurenSpraec.LOG.info("[voice] voicechat's server is up: the horn and throats can be used when switched on");
    }

    /**
     * Throats are dropped without flushing or messaging anyone, unlike end.
     */
    static void stopped() {
        api = null;
        THROATS.clear();
        HORNS.clear();
    }

    /**
     * Whether voicechat's server is running.
     */
    public static boolean ready() {
        return api != null;
    }

    // Raises a horn-holder's voice distance to the horn's range.
    static void onDistance(VoiceDistanceEvent e) {
        // The switch is read on every packet, so turning the horn off takes effect at once, even
        // before tick empties HORNS.
        if (!SpraecConfig.HORN.get()) {
            return;
        }
        VoicechatConnection from = e.getSenderConnection();
        MicrophonePacket packet = e.getPacket();
        // Whispers keep their normal distance, and a missing connection or packet leaves the event
        // untouched.
        if (from == null || packet == null || packet.isWhispering()) {
            return;
        }
        UUID who = from.getPlayer().getUuid();
        if (!HORNS.contains(who)) {
            return;
        }
        float range = SpraecConfig.HORN_RANGE.get().floatValue();
        // This only ever raises the distance. With a horn range of 48 and an event distance of 32
        // the distance becomes 48, but an event already at 64 stays at 64.
        if (range > e.getDistance()) {
            e.setDistance(range);
        }
        // Records the final distance, raised or not, for heard to report.
        if (AurenSpraec.TEST) {
            DISTANCE.put(who, e.getDistance());
        }
    }

    /**
     * Mouth or throat?
     * Drops a muted player's packet; a caster's packet goes out through
     * their throat instead, otherwise it passes through.
     */
    static void onMicrophone(MicrophonePacketEvent e) {
        VoicechatConnection from = e.getSenderConnection();
        if (from == null) {
            return;
        }
        // Checked before the throat lookup, so a muted caster is silenced both from their own
        // mouth and through their throat.
        if (Muting.muted(from.getPlayer().getUuid())) {
            e.cancel();
            return;
        }
        Throat t = THROATS.get(from.getPlayer().getUuid());
        // With throats switched off the packet passes normally, though the throat entry lingers
        // until tick's next once-a-second check ends it.
        if (t == null || !SpraecConfig.THROAT.get()) {
            return;
        }
        // Cancelling stops voicechat sending the packet from the caster's own position. The same
        // opus bytes then go out on the channel tied to the entity, with the whisper flag copied
        // so whispers stay whispers.
        e.cancel();
        MicrophonePacket packet = e.getPacket();
        t.channel().setWhispering(packet.isWhispering());
        t.channel().send(packet.getOpusEncodedData());
        if (AurenSpraec.TEST) {
            CARRIED.merge(t.staff(), 1, Integer::sum);
        }
    }

    /**
     * Every five ticks refreshes who holds a horn; every second ends
     * throats that were switched off, lost voicechat or lost their body.
     */
    public static void tick(MinecraftServer server) {
        int now = server.m_129921_();
        // now is the value from m_129921_; HORNS is recomputed when it is a multiple of 5, and
        // throats are checked when it is a multiple of 20.
        if (now % 5 == 0) {
            if (SpraecConfig.HORN.get() && api != null) {
                Set<UUID> holding = new HashSet<>();
                // who holds a horn right now
                for (ServerPlayer p : server.m_6846_().m_11314_()) {
                    if (Horn.held(p)) {
                        holding.add(p.m_20148_());
                    }
                }
                // retainAll and then addAll update the shared set in place. A player who keeps
                // holding a horn is therefore never missing for an onDistance call running at the
                // same moment, which clearing and refilling the set would allow.
                HORNS.retainAll(holding);
                HORNS.addAll(holding);
            } else {
                // When the horn is switched off or voicechat is down, nobody counts as a holder.
                HORNS.clear();
            }
        }
        // At 25, for example, only the horn refresh above has run, and the method returns here.
        if (now % 20 != 0 || THROATS.isEmpty()) {
            return;
        }
        // Copy, since end() removes from the map.
        for (Throat t : List.copyOf(THROATS.values())) {
            // The first matching reason wins, checked in this order, and null means the throat
            // stays.
            String why = null;
            ServerLevel level = server.m_129880_(t.level());
            Entity body = level == null ? null : level.m_8791_(t.entity());
            if (!SpraecConfig.THROAT.get()) {
                why = "throats were switched off";
            } else if (api == null || t.channel().isClosed()) {
                why = "voicechat stopped";
            } else if (body == null || body.m_213877_() || !body.m_6084_()) {
                why = t.label() + " is gone (dead, or its land no longer loaded)";
            }
            if (why != null) {
                // end sends the staff member this reason if they are online.
                end(server, t.staff(), why);
            }
        }
    }

    /**
     * Reads the set that tick last rebuilt, so a change of held item can take up to five ticks to
     * show.
     */
    public static boolean holdsHorn(UUID player) {
        return HORNS.contains(player);
    }

    // speaking
    public static Component throat(ServerPlayer staff, Entity body) {
        VoicechatServerApi a = api;
        // Checks the local copy, so a concurrent stop cannot null it between here and
        // createEntityAudioChannel.
        if (a == null) {
            return Component.m_237113_("Simple Voice Chat's server is not running.").m_130940_(ChatFormatting.RED);
        }
        // players can't be spoken through
        if (body instanceof Player) {
            return Component.m_237113_("Not through a player: an NPC, an armour stand or another creature.").m_130940_(ChatFormatting.RED);
        }
        // A staff member has at most one throat. The old one is ended with no reason, so no
        // message is sent, before the new channel opens.
        if (THROATS.containsKey(staff.m_20148_())) {
            end(staff.f_8924_, staff.m_20148_(), null);
        }
        // Set up to follow the target
        EntityAudioChannel channel = a.createEntityAudioChannel(UUID.randomUUID(), a.fromEntity(body));
        if (channel == null) {
            return Component.m_237113_("voicechat would not open a channel on that.").m_130940_(ChatFormatting.RED);
        }
        // The speaker does not hear their own throat.
        UUID me = staff.m_20148_();
        channel.setDistance(SpraecConfig.THROAT_RANGE.get().floatValue());
        // The filter drops only the speaker's own UUID, so everyone else within THROAT_RANGE hears
        // it.
        channel.setFilter(p -> !p.getUuid().equals(me));
        String label = label(body);
        // The entry is keyed by the staff UUID, and the level key is stored so tick can find the
        // body again.
        THROATS.put(me , new Throat(me, body.m_20148_(), body.m_9236_().m_46472_(), label, channel));
        AurenSpraec.LOG.info("[voice] {} speaks through {} ({}) at {}",
                staff.m_36316_().getName(), label, body.m_20148_(), body.m_20183_().m_123344_());
        // The shown range is rounded, so a configured 24.6 reads as 25 blocks.
        return Component.m_237113_("Your voice now comes from " + label + " (carries "
                        + Math.round(SpraecConfig.THROAT_RANGE.get()) + " blocks). ")
                .m_130940_(ChatFormatting.GREEN)
                .m_7220_(Component.m_237113_("/spraec throat off").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(" gives it back.").m_130940_(ChatFormatting.GREEN));
    }

    public static boolean end(MinecraftServer server, UUID staff, @Nullable String why) {
        // Removing first means a second call, or one after stopped or clear, finds nothing and
        // returns false.
        Throat t = THROATS.remove(staff);
        if (t == null) {
            return false;
        }
        try {
            // Flush failures are swallowed, so the entry is still removed and the player is still
            // told.
            t.channel().flush();
        } catch (RuntimeException ignored) {
            // flushing is best-effort
        }
        AurenSpraec.LOG.info("[voice] {}'s voice is their own again ({})",
                staff, why == null ? "asked" : why);
        ServerPlayer p = server.m_6846_().m_11259_(staff);
        // A null reason means the staff member asked or logged out, so no message is sent; only
        // ends that carry a reason are announced.
        if (p != null && why != null) {
            p.m_213846_(Component.m_237113_("Your voice is your own again: " + why + ".")
                    .m_130940_(ChatFormatting.YELLOW));
        }
        return true;
    }

    @Nullable
    public static String throatOf(UUID staff) {
        Throat t = THROATS.get(staff);
        // The result is the label, a space, then the entity's UUID string; it is null when the
        // staff member has no throat.
        return t == null ? null : t.label() + " " + t.entity();
    }

    public static void loggedOut(MinecraftServer server, UUID player) {
        HORNS.remove(player);
        // Passes no reason, so no message is sent to the departing player, and it does nothing if
        // they had no throat.
        end(server, player, null);
    }

    // drops every throat and horn without telling anyone
    public static void clear() {
        // Unlike end, this neither flushes channels nor logs. Unlike stopped, it leaves the API in
        // place, so new throats can still open.
        THROATS.clear();
        HORNS.clear();
    }

    private static String label(Entity e) {
        // When the type has no registry key the label is just the display name; otherwise the key
        // follows in parentheses.
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        String name = e.m_5446_().getString();
        return key == null ? name : name + " (" + key + ")";
    }

    // ----- debug -----------------------------------------------------------
    // Test-mode bookkeeping, read and cleared by heard().

    /**
     * The distance a horn-holder's packets carried, by player UUID.
     */
    static final Map<UUID, Float> DISTANCE = new ConcurrentHashMap<>();
    /**
     * Packets re-voiced through each throat this run.
     */
    static final Map<UUID, Integer> CARRIED = new ConcurrentHashMap<>();
    /**
     * Entity sound packets sent to each listener this run,
     * newest last.
     */
    static final Map<UUID, List<String>> HEARD = new ConcurrentHashMap<>();
    /**
     * Sequence numbers for injected packets.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong(1_000_000);

    static void onEntitySound(EntitySoundPacketEvent e) {
        VoicechatConnection to = e.getReceiverConnection();
        EntitySoundPacket p = e.getPacket();
        if (to == null || p == null) {
            return;
        }
        // Events without a receiver or a packet are skipped above. Each receiver gets one list,
        // created on its first packet, and copy-on-write lists let voicechat threads add while
        // heard reads the size and last entry.
        HEARD.computeIfAbsent(to.getPlayer().getUuid(), k -> new CopyOnWriteArrayList<>())
                .add(e.getSource() + " entity=" + p.getEntityUuid()
                        + " distance=" + p.getDistance()
                        + (p.isWhispering() ? " whisper" : "") + " bytes="
                        + p.getOpusEncodedData().length);
    }

    /**
     * Feeds silent voice packets into voicechat's server as if they
     * came from the player's client.
     */
    public static String inject(ServerPlayer from, int frames, boolean whisper) throws ReflectiveOperationException {
        VoicechatServerApi a = api;
        if (a == null) {
            return "voicechat's server is not running";
        }
        // voicechat's server-side instance, reached by reflection
        Object voicechat = Class.forName("de.maxhenkel.voicechat.Voicechat")
                .getField("SERVER").get(null);
        Object server = voicechat.getClass().getMethod("getServer").invoke(voicechat);
        if (server == null) {
            return "voicechat has no voice server";
        }
        Class<?> mic = Class.forName("de.maxhenkel.voicechat.voice.common.MicPacket");
        Constructor<?> make = mic.getConstructor(byte[].class, boolean.class, long.class);
        Method on = server.getClass().getMethod("onMicPacket", UUID.class, mic);
        byte[] opus;
        String how;
        // Any failure while encoding, of any Throwable type, falls back to the fixed frame below,
        // and how records which path ran.
        try {
            OpusEncoder encoder = a.createEncoder();
            opus = encoder.encode(new short[960]);
            encoder.close();
            how = "encoded by voicechat";
        } catch (Throwable t) {
            opus = new byte[] { (byte) 0xF8, (byte) 0xFF, (byte) 0xFE };
            how = "a fixed opus silence frame (" + t + ")";
        }
        // Each frame is a new packet with the next sequence number, so no two injected packets
        // share one; zero or negative frames sends nothing but still reports.
        for (int i = 0; i < frames; i++) {
            on.invoke(server, from.m_20148_(),
                    make.newInstance(opus, whisper, SEQUENCE.getAndIncrement()));
        }
        // For example, 3 frames of 3 bytes using the fixed frame report as "3 frames of 3 bytes, a
        // fixed opus silence frame (...)".
        return frames + " frames of " + opus.length + " bytes, " + how;
    }

    // what voicechat did with them, one line each
    public static List<String> heard(MinecraftServer server) {
        // Turns the three test maps into one line per player, then clears them, so each call
        // reports only what happened since the last one; connection lines show live state and are
        // never cleared.
        List<String> out = new ArrayList<>();
        for (UUID u : DISTANCE.keySet()) {
            Float d = DISTANCE.remove(u);
            if (d != null) {
                out.add("distance " + name(server, u) + " " + d);
            }
        }
        for (UUID u : CARRIED.keySet()) {
            Integer n = CARRIED.remove(u);
            if (n != null) {
                out.add("carried " + name(server, u) + " " + n);
            }
        }
        for (UUID u : HEARD.keySet()) {
            List<String> l = HEARD.remove(u);
            if (l != null) {
                out.add("heard " + name(server, u) + " " + l.size() + " "
                        + (l.isEmpty() ? "" : l.get(l.size() - 1)));
            }
        }
        // each online player's voicechat connection
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // Read for each player, so a stop partway through the loop gives "none" instead of a
            // null dereference.
            VoicechatServerApi a = api;
            VoicechatConnection c = a == null ? null : a.getConnectionOf(p.m_20148_());
            out.add("connection " + p.m_36316_().getName() + " "
                    + (c == null ? "none"
                    : (c.isInstalled() ? "installed" : "not-installed")
                    + (c.isConnected() ? " connected" : " not-connected")
                    + (c.isDisabled() ? " disabled" : "")));
        }

        return out;
    }

    private static String name(MinecraftServer server, UUID u) {
        // Falls back to the UUID string for players who are no longer online.
        ServerPlayer p = server.m_6846_().m_11259_(u);
        return p == null ? u.toString() : p.m_36316_().getName();
    }

}

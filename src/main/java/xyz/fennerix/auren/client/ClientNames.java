/*
 * Keeps server-sent display names, a strangers flag and a set of known players, and applies them
 * through Forge name events. accept and known replace the stored state wholesale, then make the
 * affected players recompute their display names, which runs onNameFormat again. onNameTag and
 * onNameFormat both go through stranger, so the strangers rule always wins over a name from the
 * server. clear empties everything when leaving a server.
 */
package xyz.fennerix.auren.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;

import xyz.fennerix.auren.network.S2CNamesPacket;

/**
 * Display names, client side: names sent by the server replace a player's own, and while strangers are
 * on, players who are neither you nor known are shown as strangers with no name tag.
 */
public final class ClientNames {

    private ClientNames() {}

    /** Names sent by the server. Absent means plainly their name. */
    private static final Map<UUID, S2CNamesPacket.Name> names = new HashMap<>();

    /** Whether players who are not known are shown as strangers. */
    private static boolean strangers;

    /** Players who are known, named, never as strangers. Your own name always is. */
    private static final Set<UUID> known = new HashSet<>();

    /**
     * Replaces all stored names with incoming. The refresh set is the union of old and new keys,
     * so a player whose name was dropped also goes back to their own name: with old keys {A, B}
     * and incoming {B, C}, A, B and C are all refreshed.
     */
    public static void accept(Map<UUID, S2CNamesPacket.Name> incoming) {
        Set<UUID> changed = new HashSet<>(names.keySet());
        changed.addAll(incoming.keySet());
        names.clear();
        names.putAll(incoming);
        Minecraft mc = Minecraft.m_91087_();
        // Without f_91073_ the names are still stored; only the refresh is skipped.
        if (mc.f_91073_ == null) return;
        for (UUID id : changed) {
            Player p = mc.f_91073_.m_46003_(id);
            if (p != null) p.refreshDisplayName();
        }
    }

    /**
     * Reads whether strangers are shown and who is known, and refreshes every player's display name if
     * either changed.
     */
    static void known(JsonObject o) {
        boolean was = strangers;
        // A missing "strangers" entry counts as false.
        strangers = o.has("strangers") && o.get("strangers").getAsBoolean();
        Set<UUID> before = new HashSet<>(known);
        known.clear();
        if (o.has("known")) for (JsonElement e : o.getAsJsonArray("known")) {
            known.add(UUID.fromString(e.getAsString()));
        }
        // When neither the flag nor the set changed, refreshing every player is skipped.
        if (was == strangers && before.equals(known)) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) for (Player p : mc.f_91073_.m_6907_()) p.refreshDisplayName();
    }

    /** A stranger is anyone but you who is not known, while strangers are shown. */
    static boolean stranger(UUID id) {
        Minecraft mc = Minecraft.m_91087_();
        // With f_91074_ null no id counts as yours, so anyone not known is a stranger.
        return strangers && (mc.f_91074_ == null || !mc.f_91074_.m_20148_().equals(id)) && !known.contains(id);
    }

    /** A stranger's name tag is not drawn. */
    public static void onNameTag(RenderNameTagEvent event) {
        if (event.getEntity() instanceof Player p && stranger(p.m_20148_())) {
            event.setResult(Event.Result.DENY);
        }
    }

    /** Strangers are named as such; otherwise a name from the server replaces the player's own. */
    public static void onNameFormat(PlayerEvent.NameFormat event) {
        // Events whose entity's level answers m_5776_ false are left as they are.
        if (!event.getEntity().m_9236_().m_5776_()) return;
        if (stranger(event.getEntity().m_20148_())) {
            event.setDisplayname(Component.m_237115_("auren.names.stranger")
                    .m_130938_(s -> s.m_178520_(0x9A8E7A)));
            return;
        }
        // With no server name the player's own name stays untouched.
        S2CNamesPacket.Name name = names.get(event.getEntity().m_20148_());
        if (name != null) {
            event.setDisplayname(Component.m_237113_(name.text())
                    .m_130938_(s -> s.m_178520_(name.colour())));
        }
    }

    /**
     * Called on logging out; players are not refreshed here.
     */
    public static void clear() {
        names.clear();
        known.clear();
        strangers = false;
    }
}

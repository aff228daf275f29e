/* The stand-in host's programmatic face: what the start and the tests drive (players' messages, the console). */
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Host {
    public static final Logger LOG = LoggerFactory.getLogger("Host");
    private static final Map<ServerPlayer, List<String>> MESSAGES = new ConcurrentHashMap<>();
    /** Whether messages are printed to standard output as they are sent (the start turns this on). */
    public static volatile boolean print;

    private Host() {}

    /** A message the console is sent. */
    public static void console(Component message) {
        if (print) System.out.println("[Server] " + message.getString());
    }

    /** The messages a player has been sent so far, translated, action-bar ones marked "[bar] ". */
    public static List<String> messages(ServerPlayer player) {
        return new ArrayList<>(MESSAGES.getOrDefault(player, List.of()));
    }

    /** A message a player is sent: kept, and printed when printing is on. */
    public static void sent(ServerPlayer player, Component message, boolean overlay) {
        String text = (overlay ? "[bar] " : "") + message.getString();
        MESSAGES.computeIfAbsent(player, p -> new ArrayList<>()).add(text);
        if (print) System.out.println("[" + player.m_36316_().getName() + "] " + text);
    }
}

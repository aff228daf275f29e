/*
 * The stand-in server's main, the host's part of the start: boots the mods and the server with a
 * world folder (the game folder is -Dauren.gamedir, else run/), logs in one player and ticks 20
 * times a second. Each line on standard input is typed by that player: "/..." is a command,
 * "console /..." runs it as the server console, "stop" stops the server, anything else is chat.
 * Every message the player is sent is printed, translated through the mods' lang files. A client run
 * (--client) draws one frame (to nothing) a tick.
 *
 * Arguments: <player name> [permission level, default 0] [--client]
 */
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;

public final class Start {
    private static final String EOF = "\u0000eof";

    private Start() {}

    public static void main(String[] args) throws InterruptedException {
        List<String> plain = new ArrayList<>(List.of(args));
        boolean client = plain.remove("--client");
        if (plain.isEmpty()) {
            System.err.println("usage: Start <player name> [permission level 0-4] [--client]");
            System.exit(2);
        }
        String name = plain.get(0);
        int permission = plain.size() > 1 ? Integer.parseInt(plain.get(1)) : 0;
        Host.print = true;
        Host.boot(Path.of(System.getProperty("auren.gamedir", "run")), client);
        ServerPlayer player = Host.join(name, permission);
        System.out.println("[Server] " + name + " joined the game (permission level " + permission + "); type a /command, chat, or stop");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (java.io.IOException e) {
                Host.LOG.error("cannot read standard input", e);
            }
            lines.add(EOF);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (true) {
            // A player the server disconnected types nothing more: the start prints the reason, as a client shows it, and stops.
            for (String line; (line = player.m_9232_() ? EOF : lines.poll()) != null; ) {
                line = line.strip();
                if (line.equals("stop") || line.equals("/stop") || line.equals(EOF)) {
                    if (player.m_9232_()) System.out.println("[Disconnected] " + player.f_8906_.disconnectReason().getString());
                    Host.stop();
                    System.out.println("[Server] Stopped");
                    System.exit(0);
                }
                if (line.startsWith("console ")) Host.console(line.substring(8).strip());
                else if (!line.isEmpty()) Host.type(player, line);
            }
            Host.tick(1);
            if (client) {
                // One frame drawn (to nothing) a tick.
                Host.frame(new GuiGraphics(), Minecraft.m_91087_().m_91269_().m_110104_());
            }
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
    }
}

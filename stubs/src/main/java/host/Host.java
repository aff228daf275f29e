/* The stand-in host's programmatic face, which the start and the tests drive: boot (mods, configs, server, levels), players, typed lines, ticks, messages, stop. */
package host;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Host {
    public static final Logger LOG = LoggerFactory.getLogger("Host");
    private static final List<String> CONSOLE = new java.util.concurrent.CopyOnWriteArrayList<>();
    private static final Map<ServerPlayer, List<String>> MESSAGES = new ConcurrentHashMap<>();
    /** Whether messages are printed to standard output as they are sent (the start turns this on). */
    public static volatile boolean print;
    private static MinecraftServer server;

    private Host() {}

    /**
     * Steps 1-3 of the start, once per JVM: the game folder (config/, world/) is set, the mods are
     * loaded, the server starts with its levels. A second call answers the same server.
     */
    public static synchronized MinecraftServer boot(Path gameDir, boolean client) {
        if (server != null) return server;
        Weaver.start();
        System.setProperty("auren.gamedir", gameDir.toAbsolutePath().toString());
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        Loader.loadMods();
        server = new MinecraftServer(FMLPaths.GAMEDIR.get().resolve("world"));
        ServerLifecycleHooks.setCurrentServer(server);
        server.reloadResources();
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        Worlds.loadFeatures();
        Worlds.makeLevels(server);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return server;
    }

    /** A message the console is sent: kept, and printed when printing is on. */
    public static void console(Component message) {
        CONSOLE.add(message.getString());
        if (print) System.out.println("[Server] " + message.getString());
    }

    /** The messages the console has been sent so far. */
    public static List<String> consoleMessages() { return new ArrayList<>(CONSOLE); }

    /** Runs a command (a leading slash is optional) as the server console, at permission level 4. */
    public static void console(String command) { server.m_129892_().m_230957_(server.m_129893_(), command); }

    /**
     * One frame of a client run (the start draws one a tick): the client level's entities drawn through their
     * renderers and layers into the buffers, which stand in for the screen (a test may hand its own to see what
     * was drawn), then the HUD on the graphics: hotbar items with their tints, boss bars, the mods' overlays,
     * RenderGuiEvent.Post.
     */
    public static void frame(net.minecraft.client.gui.GuiGraphics g, net.minecraft.client.renderer.MultiBufferSource buffers) {
        Client.frame(g, buffers, 0);
    }

    /** Step 4: logs in a player (offline-mode id from the name) at the overworld spawn, with its permission level. */
    public static ServerPlayer join(String name, int permissionLevel) {
        ServerLevel overworld = server.m_129783_();
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, overworld, new GameProfile(id, name));
        BlockPos spawn = overworld.m_220360_();
        player.m_6034_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5);
        // A returning player gets back what their last logout saved (world/playerdata), level and place included.
        server.m_6846_().m_11224_(player);
        server.m_6846_().add(player, permissionLevel);
        player.m_284548_().addPlayer(player);
        // In a client run the first player to join is the client's own: packets to it reach the client, which
        // has its own copy of the level and its player there.
        if (FMLEnvironment.dist.isClient() && net.minecraftforge.network.simple.SimpleChannel.clientPlayer == null) {
            net.minecraftforge.network.simple.SimpleChannel.clientPlayer = id;
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
            mc.f_91073_ = new net.minecraft.client.multiplayer.ClientLevel(overworld.m_46472_(), overworld.m_141937_(), overworld.m_141928_(), overworld.generator());
            mc.f_91074_ = new net.minecraft.client.player.LocalPlayer(mc.f_91073_, player.m_36316_());
            mc.f_91074_.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** A player logs out: PlayerLoggedOutEvent, then their data saved and they leave the player list and their level. */
    public static void leave(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.m_6846_().m_11286_(player);
        player.setDisconnected();
    }

    /** The messages a player has been sent so far, translated; action-bar ones start "[bar] ". */
    public static List<String> messages(ServerPlayer player) {
        return new ArrayList<>(MESSAGES.getOrDefault(player, List.of()));
    }

    /** A message a player is sent: kept, and printed when printing is on. */
    public static void sent(ServerPlayer player, Component message, boolean overlay) {
        String text = (overlay ? "[bar] " : "") + message.getString();
        MESSAGES.computeIfAbsent(player, p -> new ArrayList<>()).add(text);
        if (print) System.out.println(text);
    }

    public static MinecraftServer server() { return server; }

    /** Step 6: stopping, players logged out (their data saved), saved data written, stopped. */
    public static synchronized void stop() {
        if (server == null) return;
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.stopRunning();
        for (ServerPlayer p : new ArrayList<>(server.m_6846_().m_11314_())) {
            leave(p);
        }
        for (ServerLevel level : server.m_129785_()) level.m_8895_().m_78151_();
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
        server = null;
    }

    /** Runs the server tick n times: server START, each level (START, entities and players with their START/END, END), server END; in a client run the client's tick follows (START, the open screen's tick, END). */
    public static void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.runTasks();
            server.countTick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, () -> true, server));
            for (ServerLevel level : server.m_129785_()) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level, () -> true));
                level.tickEntities(p -> MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, p)),
                        p -> MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p)));
                MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level, () -> true));
            }
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, () -> true, server));
            if (FMLEnvironment.dist.isClient()) {
                // In a client run the client ticks beside the server.
                MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
                net.minecraft.client.gui.screens.Screen screen = net.minecraft.client.Minecraft.m_91087_().f_91080_;
                if (screen != null) screen.m_86600_();
                MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            }
        }
    }

    /** Step 5: a line the player types: "/..." runs as a command, anything else is chat (ServerChatEvent, then to everyone). */
    public static void type(ServerPlayer player, String line) {
        if (line.startsWith("/")) {
            server.m_129892_().m_230957_(player.m_20203_(), line);
            return;
        }
        // The event's message is the line's content; the chat type puts "<name> " before it as it is sent.
        ServerChatEvent chat = new ServerChatEvent(player, line, Component.m_237113_(line));
        if (!MinecraftForge.EVENT_BUS.post(chat)) {
            server.m_6846_().m_240416_(Component.m_237110_("chat.type.text", player.m_36316_().getName(), chat.getMessage()), false);
        }
    }
}

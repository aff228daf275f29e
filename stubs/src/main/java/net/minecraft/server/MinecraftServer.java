/* Stand-in for Minecraft's MinecraftServer (1.20.1, SRG names): the levels, the player list, the commands, the world folder and the tick count; the host drives it. */
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.AddReloadListenerEvent;

public class MinecraftServer implements CommandSource {
    private final Commands commands = new Commands();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final ResourceManager resources = new MultiPackResourceManager("data");
    private volatile boolean running = true;
    private final java.util.Queue<Runnable> tasks = new java.util.concurrent.ConcurrentLinkedQueue<>();
    private int tickCount;
    private final Path worldFolder;

    private final Thread serverThread = Thread.currentThread();
    public MinecraftServer(Path worldFolder) { this.worldFolder = worldFolder; }

    /** isPvpAllowed */
    public boolean m_129799_() { return true; }

    /** isSameThread: the thread that made the server runs it. */
    public boolean m_18695_() { return Thread.currentThread() == serverThread; }

    /** Adds a level (the host, as it starts the server). */
    public void addLevel(ServerLevel level) { levels.put(level.m_46472_(), level); }

    /** Counts one tick (the host). */
    public void countTick() { tickCount++; }

    /** Runs the task on the server thread, before the next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    /** overworld */
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }

    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() { return levels.values(); }

    /** getWorldPath */
    public Path m_129843_(LevelResource resource) { return worldFolder.resolve(resource.m_78187_()); }

    /** getLevel: null when the server has no such dimension. */
    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }

    /** getCommands */
    public Commands m_129892_() { return commands; }

    /** createCommandSourceStack: the console, at permission level 4. */
    public CommandSourceStack m_129893_() {
        ServerLevel overworld = m_129783_();
        return new CommandSourceStack(this, new Vec3(0, overworld.m_220360_().m_123342_(), 0), overworld, 4, "Server", Component.m_237113_("Server"), this, null);
    }

    /** getTickCount */
    public int m_129921_() { return tickCount; }

    /** getProfilePermissions: the operator level the player list holds. */
    public int m_129944_(GameProfile profile) { return playerList.permissionLevel(profile.getId()); }

    /** getResourceManager: the server's data (data/ of the class path). */
    public ResourceManager m_177941_() { return resources; }
    /** isRunning */
    public boolean m_130010_() { return running; }

    /** sendSystemMessage: the console prints it. */
    @Override
    public void m_213846_(Component message) { host.Host.console(message); }

    @Override
    public boolean m_6102_() { return true; }

    /** getServerDirectory: where the world folder lies. */
    public java.io.File m_6237_() { return worldFolder.toAbsolutePath().getParent().toFile(); }

    /** getSpawnProtectionRadius */
    public int m_6396_() { return 16; }

    /** getPlayerList */
    public PlayerList m_6846_() { return playerList; }

    @Override
    public boolean m_6999_() { return true; }

    @Override
    public boolean m_7028_() { return true; }

    /** The data reload: the mods add their listeners (AddReloadListenerEvent), then each reads the data; then the tags count as loaded (TagsUpdatedEvent). */
    public void reloadResources() {
        AddReloadListenerEvent event = new AddReloadListenerEvent();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event);
        advancements.reload(resources);
        new host.LootModifiers().reload(resources);
        for (PreparableReloadListener listener : event.getListeners()) listener.reload(resources);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TagsUpdatedEvent(net.minecraftforge.event.TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD));
    }

    /** The host, each tick: runs the tasks handed to execute. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** The host, as it stops the server. */
    public void stopRunning() { running = false; }

    /** The world folder. */
    public Path worldFolder() { return worldFolder; }

    private final ServerAdvancementManager advancements = new ServerAdvancementManager();

    /** getAdvancements */
    public ServerAdvancementManager m_129889_() { return advancements; }

    /** getPlayerCount */
    public int m_7416_() { return playerList.m_11314_().size(); }
}

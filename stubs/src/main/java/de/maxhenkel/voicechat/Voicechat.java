/* Stand-in for Simple Voice Chat's mod class: loaded as "voicechat"; finds the @ForgeVoicechatPlugin plugins, hands them their events and runs a voice server while the Minecraft server runs. */
package de.maxhenkel.voicechat;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.voice.server.Server;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.common.Mod;

@Mod("voicechat")
public class Voicechat {
    /** The mod, as the mod's own code reaches its voice server. */
    public static Voicechat SERVER;

    private final Map<Class<?>, List<Consumer<Object>>> listeners = new HashMap<>();
    private final List<VoicechatPlugin> plugins = new ArrayList<>();
    private Server server;

    public Voicechat() {
        SERVER = this;
        for (Class<?> c : pluginClasses()) {
            try {
                VoicechatPlugin p = (VoicechatPlugin) c.getDeclaredConstructor().newInstance();
                p.initialize(() -> Server.DISTANCE);
                p.registerEvents(new de.maxhenkel.voicechat.api.events.EventRegistration() {
                    @SuppressWarnings("unchecked")
                    public <T> void registerEvent(Class<T> type, Consumer<T> listener) {
                        listeners.computeIfAbsent(type, k -> new ArrayList<>()).add(e -> listener.accept((T) e));
                    }
                });
                plugins.add(p);
            } catch (ReflectiveOperationException | ClassCastException e) {
                // A plugin that fails to load stops the mod from being built in this stub, whereas
                // Simple Voice Chat logs the failure and goes on loading the other plugins.
                throw new IllegalStateException("voice chat plugin " + c.getName() + " failed to load", e);
            }
        }
        MinecraftForge.EVENT_BUS.addListener((ServerStartedEvent e) -> {
            server = new Server(this, e.getServer());
            fire(new VoicechatServerStartedEvent(server));
        });
        MinecraftForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> {
            if (server == null) return;
            server.close();
            server = null;
            fire(new VoicechatServerStoppedEvent());
        });
    }

    /** Hands an event to the plugins that listen to its class. */
    public void fire(Object event) {
        for (Consumer<Object> l : listeners.getOrDefault(event.getClass(), List.of())) l.accept(event);
    }

    /** The running voice server, or null while the Minecraft server is down. */
    public Server getServer() { return server; }

    /** The classes in the class path's folders that carry @ForgeVoicechatPlugin. */
    private static List<Class<?>> pluginClasses() {
        byte[] mark = ("L" + ForgeVoicechatPlugin.class.getName().replace('.', '/') + ";").getBytes(StandardCharsets.UTF_8);
        List<Class<?>> out = new ArrayList<>();
        try {
            // Only file: URLs, that is class folders, are searched in this stub, and a class is
            // loaded only if its bytes hold the annotation's descriptor, so plugins inside jars
            // are not found; Simple Voice Chat instead takes its plugins from Forge's annotation
            // scan of every mod file.
            Enumeration<URL> roots = Voicechat.class.getClassLoader().getResources("");
            while (roots.hasMoreElements()) {
                URL u = roots.nextElement();
                if (!"file".equals(u.getProtocol())) continue;
                Path root = Path.of(u.toURI());
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path f : (Iterable<Path>) files::iterator) {
                        if (!f.toString().endsWith(".class") || !has(Files.readAllBytes(f), mark)) continue;
                        String name = root.relativize(f).toString().replace('\\', '/').replace('/', '.');
                        Class<?> c = Class.forName(name.substring(0, name.length() - 6), false, Voicechat.class.getClassLoader());
                        if (c.isAnnotationPresent(ForgeVoicechatPlugin.class)) out.add(c);
                    }
                }
            }
        } catch (IOException | URISyntaxException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private static boolean has(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return true;
        }
        return false;
    }
}

/* The host's mod loading, as Forge does it: finds each @Mod class in the build, orders the mods by META-INF/mods.toml, constructs each with its own context and mod bus, registers its @Mod.EventBusSubscriber classes, fires the registry, attribute and setup events, and loads the configs. */
package host;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

final class Loader {
    private static final byte[] MOD = "Lnet/minecraftforge/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);
    /** In a client run, the model layers the mods registered. */
    static final net.minecraftforge.client.event.EntityRenderersEvent.RegisterLayerDefinitions LAYERS =
            new net.minecraftforge.client.event.EntityRenderersEvent.RegisterLayerDefinitions();
    /** In a client run, the entity renderers the mods registered. */
    static final net.minecraftforge.client.event.EntityRenderersEvent.RegisterRenderers RENDERERS =
            new net.minecraftforge.client.event.EntityRenderersEvent.RegisterRenderers();
    private static final byte[] SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;".getBytes(StandardCharsets.UTF_8);

    private Loader() {}

    /** Every class in the class path's folders whose file names the annotation, loaded without being initialised. */
    static List<Class<?>> annotated(byte[] descriptor) {
        List<Class<?>> out = new ArrayList<>();
        for (Path root : roots()) {
            try (Stream<Path> files = Files.walk(root)) {
                for (Path f : (Iterable<Path>) files.sorted()::iterator) {
                    if (!f.toString().endsWith(".class") || !contains(Files.readAllBytes(f), descriptor)) continue;
                    String name = root.relativize(f).toString().replace('\\', '/').replace('/', '.');
                    try {
                        out.add(Class.forName(name.substring(0, name.length() - 6), false, Loader.class.getClassLoader()));
                    } catch (ClassNotFoundException | LinkageError e) {
                        Host.LOG.warn("Skipping {}: {}", name, e.toString());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return out;
    }

    /** Constructs the mod: with its context, bus or container when its constructor asks for them. */
    private static Object construct(Class<?> cls, ModContainer container, FMLJavaModLoadingContext context) throws ReflectiveOperationException {
        Constructor<?> best = null;
        for (Constructor<?> c : cls.getConstructors()) {
            boolean fits = true;
            for (Class<?> p : c.getParameterTypes())
                fits &= p == FMLJavaModLoadingContext.class || p == IEventBus.class || p == ModContainer.class || p == Dist.class;
            if (fits && (best == null || c.getParameterCount() > best.getParameterCount())) best = c;
        }
        if (best == null) throw new IllegalStateException("Mod " + container.getModId() + " has no constructor the loader can call");
        Object[] args = new Object[best.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> p = best.getParameterTypes()[i];
            args[i] = p == FMLJavaModLoadingContext.class ? context : p == IEventBus.class ? container.getEventBus()
                    : p == ModContainer.class ? container : FMLEnvironment.dist;
        }
        return best.newInstance(args);
    }

    private static boolean contains(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return true;
        }
        return false;
    }

    /** Steps 1 and 2 of the start: the mods constructed, registries filled, attributes, configs, setup. */
    static void loadMods() {
        try {
            Class.forName("net.minecraft.world.level.block.Blocks");
            Class.forName("net.minecraft.world.entity.EntityType");
            Class.forName("net.minecraft.world.item.Items");
            Class.forName("net.minecraft.world.effect.MobEffects");
            Class.forName("net.minecraftforge.common.Tags$Blocks");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Map<String, Class<?>> mods = new TreeMap<>();
        for (Class<?> c : annotated(MOD)) {
            Mod m = c.getAnnotation(Mod.class);
            if (m != null) mods.put(m.value(), c);
        }
        List<String> order = order(mods.keySet());
        List<ModContainer> containers = new ArrayList<>();
        for (String id : order) {
            ModContainer c = new ModContainer(id);
            containers.add(c);
            ModList.get().add(c);
        }
        List<Class<?>> subscribers = annotated(SUBSCRIBER);
        for (ModContainer c : containers) {
            FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(c);
            ModLoadingContext.get().setActiveContainer(c, context);
            try {
                c.setMod(construct(mods.get(c.getModId()), c, context));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Mod " + c.getModId() + " failed to construct", e.getCause() == null ? e : e.getCause());
            }
            for (Class<?> s : subscribers) {
                Mod.EventBusSubscriber sub = s.getAnnotation(Mod.EventBusSubscriber.class);
                if (sub == null || !ownedBy(s, sub, c.getModId(), mods) || !List.of(sub.value()).contains(FMLEnvironment.dist)) continue;
                (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? c.getEventBus() : MinecraftForge.EVENT_BUS).register(s);
            }
            ModLoadingContext.get().setActiveContainer(null, null);
        }
        List<ForgeRegistry<?>> registries = new ArrayList<>(ForgeRegistry.all());
        registries.sort(Comparator.comparingInt(r -> r == ForgeRegistries.BLOCKS ? 0 : r == ForgeRegistries.ITEMS ? 1 : 2));
        for (ForgeRegistry<?> r : registries) for (ModContainer c : containers) c.getEventBus().post(new RegisterEvent(r));
        for (ModContainer c : containers) c.getEventBus().post(new net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent());
        for (ModContainer c : containers) {
            EntityAttributeCreationEvent e = new EntityAttributeCreationEvent();
            c.getEventBus().post(e);
            e.entries().forEach(DefaultAttributes::put);
        }
        for (ModContainer c : containers) c.getEventBus().post(new net.minecraftforge.event.entity.EntityAttributeModificationEvent(DefaultAttributes.types()));
        for (ModConfig.Type t : ModConfig.Type.values())
            if (t != ModConfig.Type.CLIENT || FMLEnvironment.dist.isClient()) ConfigTracker.INSTANCE.loadConfigs(t, FMLPaths.CONFIGDIR.get());
        setup(containers, FMLCommonSetupEvent::new);
        if (FMLEnvironment.dist.isClient()) {
            setup(containers, FMLClientSetupEvent::new);
            RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
            for (ModContainer c : containers) c.getEventBus().post(keys);
            keys.registered().forEach(k -> Host.LOG.info("Key mapping {}", k.m_90860_()));
            // The client's model layers and entity renderers are registered, as Forge asks for them.
            for (ModContainer c : containers) c.getEventBus().post(LAYERS);
            for (ModContainer c : containers) c.getEventBus().post(RENDERERS);
            Client.setup(containers);
            net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent looks = new net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent();
            for (ModContainer c : containers) c.getEventBus().post(looks);
        }
    }

    /** The mods in the order mods.toml asks: each after those it needs (mandatory) or is ordered AFTER, else by id. */
    @SuppressWarnings("unchecked")
    static List<String> order(Set<String> found) {
        Map<String, Set<String>> after = new LinkedHashMap<>();
        for (String id : found) after.put(id, new LinkedHashSet<>());
        URL toml = Loader.class.getClassLoader().getResource("META-INF/mods.toml");
        if (toml != null) {
            try (InputStreamReader r = new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8)) {
                Config deps = new TomlParser().parse(r).get("dependencies");
                if (deps != null) for (String id : found) {
                    List<Config> list = deps.get(List.of(id));
                    if (list != null) for (Config d : list) {
                        String on = d.get("modId");
                        // Here a mandatory dependency also puts a mod after the mod it needs, and
                        // a BEFORE ordering is never read. Forge orders mods only by the ordering
                        // field, and it honours both AFTER and BEFORE.
                        boolean needs = Boolean.TRUE.equals(d.get("mandatory")) || "AFTER".equals(d.get("ordering"));
                        if (needs && found.contains(on)) after.get(id).add(on);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        List<String> out = new ArrayList<>();
        for (String id : after.keySet()) visit(id, after, out, new LinkedHashSet<>());
        return out;
    }

    private static boolean ownedBy(Class<?> s, Mod.EventBusSubscriber sub, String modId, Map<String, Class<?>> mods) {
        if (!sub.modid().isEmpty()) return sub.modid().equals(modId);
        return s.getPackageName().startsWith(mods.get(modId).getPackageName());
    }

    /** The folders on the class path (target/classes, target/test-classes). */
    static Set<Path> roots() {
        Set<Path> out = new LinkedHashSet<>();
        try {
            Enumeration<URL> urls = Loader.class.getClassLoader().getResources("");
            while (urls.hasMoreElements()) {
                URL u = urls.nextElement();
                if ("file".equals(u.getProtocol())) out.add(Path.of(u.toURI()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            Path p = Path.of(entry).toAbsolutePath();
            if (Files.isDirectory(p)) out.add(p);
        }
        return out;
    }

    /** Posts one setup event per mod on its bus, then runs the work each enqueued. */
    private static void setup(List<ModContainer> containers, java.util.function.Supplier<ParallelDispatchEvent> make) {
        for (ModContainer c : containers) {
            ParallelDispatchEvent e = make.get();
            c.getEventBus().post(e);
            // Each mod's queued work runs right after that mod's own event, one mod at a time.
            // Forge dispatches a setup event to all mods in parallel and runs the enqueued work on
            // the main thread only after every mod has handled it.
            e.runQueued();
        }
    }

    private static void visit(String id, Map<String, Set<String>> after, List<String> out, Set<String> path) {
        // A dependency cycle is broken silently by this path check, so every mod in it still
        // loads. Forge's sorter reports a cycle as a loading error instead.
        if (out.contains(id) || !path.add(id)) return;
        for (String d : after.get(id)) visit(d, after, out, path);
        out.add(id);
    }
}

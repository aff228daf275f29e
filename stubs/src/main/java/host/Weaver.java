/* The host's mixin weaving, as Forge's mixin service does it for a mod jar: the configs named by each MixinConfigs manifest attribute on the class path are handed to the Mixin library (sponge-mixin), and every class the class path defines afterwards passes through its transformer; an instrumentation agent (byte-buddy-agent) lets the weaving see classes as they are defined. */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.instrument.ClassFileTransformer;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Manifest;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.service.MixinServiceAbstract;

public final class Weaver extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
    private static final ClassLoader LOADER = Weaver.class.getClassLoader();
    private static final Map<String, Object> PROPERTIES = new ConcurrentHashMap<>();
    private static boolean started;

    public Weaver() {}

    /** Once per JVM, before the mods load (and, in tests, before JUnit reads a test class): the configs are read and the weaving begins. */
    public static synchronized void start() {
        if (started) return;
        started = true;
        long begun = System.nanoTime();
        System.setProperty("mixin.service", Weaver.class.getName());
        MixinBootstrap.init();
        int configs = 0;
        try {
            Enumeration<URL> manifests = LOADER.getResources("META-INF/MANIFEST.MF");
            while (manifests.hasMoreElements()) {
                try (InputStream in = manifests.nextElement().openStream()) {
                    String names = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                    if (names == null) continue;
                    for (String name : names.split(",")) {
                        Mixins.addConfiguration(name.strip());
                        configs++;
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (configs == 0) return;
        IMixinTransformer transformer = ((Weaver) MixinService.getService()).getInternal(IMixinTransformerFactory.class).createTransformer();
        ByteBuddyAgent.install().addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader != LOADER || redefined != null || name == null || name.startsWith("org/spongepowered/") || name.startsWith("org/objectweb/")) return null;
                try {
                    byte[] out = transformer.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes);
                    return out == bytes ? null : out;
                } catch (Throwable e) {
                    // The JVM would drop the failure silently and define the class unwoven: say so.
                    Host.LOG.error("Mixin weaving failed for {}", name, e);
                    throw e;
                }
            }
        });
        Host.LOG.info("Mixin weaving on: {} config(s), in {} ms", configs, (System.nanoTime() - begun) / 1_000_000);
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, LOADER); }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, LOADER); }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, LOADER); }

    @Override
    public IMixinAuditTrail getAuditTrail() { return null; }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() { return this; }

    @Override
    public IClassProvider getClassProvider() { return this; }

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true, 0); }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException { return getClassNode(name, runTransformers, 0); }

    /** The class as the class path holds it, read, not loaded. */
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        // runTransformers is ignored here: the node always holds the bytes exactly as the class
        // path stores them. Forge's ModLauncher mixin service returns the bytes after its
        // transformers when that flag asks for them.
        try (InputStream in = LOADER.getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, readerFlags);
            return node;
        }
    }

    @Deprecated
    @Override
    public URL[] getClassPath() { return new URL[0]; }

    @Override
    public IClassTracker getClassTracker() { return null; }

    @Override
    public MixinEnvironment.Phase getInitialPhase() { return MixinEnvironment.Phase.DEFAULT; }

    @Override
    public String getName() { return "Stand-in host"; }

    @Override
    public Collection<String> getPlatformAgents() { return List.of(); }

    @Override
    public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }

    @Override
    public InputStream getResourceAsStream(String name) { return LOADER.getResourceAsStream(name); }

    @Override
    public ITransformerProvider getTransformerProvider() { return null; }

    @Override
    public boolean isValid() { return true; }

    /** Mixin's global properties, kept in a map (found through META-INF/services). */
    public static final class Properties implements IGlobalPropertyService {
        @Override
        public <T> T getProperty(IPropertyKey key) { return getProperty(key, null); }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key, T fallback) { return (T) PROPERTIES.getOrDefault(key.toString(), fallback); }

        @Override
        public String getPropertyString(IPropertyKey key, String fallback) {
            Object value = PROPERTIES.get(key.toString());
            return value == null ? fallback : value.toString();
        }

        @Override
        public IPropertyKey resolveKey(String name) { return new IPropertyKey() { @Override public String toString() { return name; } }; }

        @Override
        public void setProperty(IPropertyKey key, Object value) { PROPERTIES.put(key.toString(), value); }
    }
}

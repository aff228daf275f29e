/* Stand-in for Minecraft's MultiPackResourceManager (1.20.1): the packs are the class path (the mods' jars and folders); data/ for the server, assets/ for the client. */
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.zip.ZipFile;

import net.minecraft.resources.ResourceLocation;

/**
 * Unlike the game's manager, which is built from a list of packs and lets the top pack win, every
 * lookup here goes through the class loader, so when several jars or folders hold the same
 * location the first class-path entry wins, both for getResource and for the map that
 * listResources returns.
 */
public class MultiPackResourceManager implements ResourceManager {
    private final String root;

    /** root is "data" or "assets". */
    public MultiPackResourceManager(String root) { this.root = root; }

    private static ClassLoader loader() { return MultiPackResourceManager.class.getClassLoader(); }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation id) {
        URL url = loader().getResource(root + "/" + id.m_135827_() + "/" + id.m_135815_());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        try {
            for (URL top : Collections.list(loader().getResources(root))) {
                if ("file".equals(top.getProtocol())) {
                    File[] namespaces = new File(top.toURI()).listFiles(File::isDirectory);
                    if (namespaces == null) continue;
                    for (File ns : namespaces) walk(ns.getName(), new File(ns, folder), folder, filter, out);
                } else if ("jar".equals(top.getProtocol())) {
                    String jar = top.getPath().substring(5, top.getPath().indexOf('!'));
                    try (ZipFile z = new ZipFile(java.net.URLDecoder.decode(jar, StandardCharsets.UTF_8))) {
                        z.stream().map(e -> e.getName()).filter(n -> n.startsWith(root + "/") && !n.endsWith("/")).forEach(n -> {
                            String rest = n.substring(root.length() + 1);
                            int slash = rest.indexOf('/');
                            if (slash < 0 || !rest.startsWith(folder + "/", slash + 1)) return;
                            ResourceLocation id = new ResourceLocation(rest.substring(0, slash), rest.substring(slash + 1));
                            if (filter.test(id)) m_213713_(id).ifPresent(r -> out.put(id, r));
                        });
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Cannot list " + root + "/*/" + folder, e);
        }
        return out;
    }

    private void walk(String ns, File dir, String path, Predicate<ResourceLocation> filter, Map<ResourceLocation, Resource> out) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            String p = path + "/" + f.getName();
            if (f.isDirectory()) {
                walk(ns, f, p, filter, out);
            } else {
                ResourceLocation id = new ResourceLocation(ns, p);
                if (filter.test(id)) m_213713_(id).ifPresent(r -> out.put(id, r));
            }
        }
    }
}

/* Stand-in for Minecraft's Language (1.20.1, SRG names): en_us translations, from Minecraft's own keys that the host prints and the mods' assets/<modid>/lang/en_us.json. */
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Language {
    private static Language instance;
    private final Map<String, String> keys = new HashMap<>();

    private Language() {
        // Only these four keys are built in, whereas Minecraft loads its whole en_us table. Any
        // other vanilla key therefore comes back here as the key itself or as the given fallback.
        keys.put("command.context.here", "<--[HERE]");
        keys.put("command.failed", "An unexpected error occurred trying to execute that command");
        keys.put("permissions.requires.player", "A player is required to run this command here");
        keys.put("chat.type.text", "<%s> %s");
    }

    /** getOrDefault(key, fallback) */
    public String m_118919_(String key, String fallback) { return keys.getOrDefault(key, fallback); }

    /** getInstance: loads every lang file named assets/<modid>/lang/en_us.json on the class path once. */
    public static synchronized Language m_128107_() {
        if (instance == null) {
            instance = new Language();
            try {
                Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
                while (roots.hasMoreElements()) {
                    URL root = roots.nextElement();
                    if (!"file".equals(root.getProtocol())) continue;
                    java.io.File[] mods = new java.io.File(root.toURI()).listFiles();
                    if (mods == null) continue;
                    for (java.io.File mod : mods) {
                        java.io.File f = new java.io.File(mod, "lang/en_us.json");
                        if (!f.isFile()) continue;
                        try (InputStreamReader r = new InputStreamReader(f.toURI().toURL().openStream(), StandardCharsets.UTF_8)) {
                            JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                            o.entrySet().forEach(e -> instance.keys.put(e.getKey(), e.getValue().getAsString()));
                        }
                    }
                }
            } catch (Exception e) {
                // A lang file that cannot be read or parsed throws here, whereas Minecraft logs
                // the error and keeps the strings it already has.
                throw new IllegalStateException("cannot read the lang files", e);
            }
        }
        return instance;
    }

    /** getOrDefault */
    public String m_6834_(String key) { return keys.getOrDefault(key, key); }

    /** The component's own text (siblings aside), its key translated and %s / %1$s filled with its arguments. */
    public String render(Component c) {
        if (!(c instanceof MutableComponent m)) return "";
        if (m.key() == null) return m.text();
        Object[] args = m.args();
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) shown[i] = args[i] instanceof Component a ? a.getString() : String.valueOf(args[i]);
        try {
            return String.format(m.fallback() == null ? m_6834_(m.key()) : m_118919_(m.key(), m.fallback()), shown);
        } catch (java.util.IllegalFormatException e) {
            return m.fallback() == null ? m_6834_(m.key()) : m_118919_(m.key(), m.fallback());
        }
    }
}

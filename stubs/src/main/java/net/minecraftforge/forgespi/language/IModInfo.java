/* Stand-in for Forge's IModInfo: a mod's entry in META-INF/mods.toml (its version, read from the class path). */
package net.minecraftforge.forgespi.language;

import java.io.InputStream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

public class IModInfo {
    private final String modId;

    public IModInfo(String modId) { this.modId = modId; }

    public String getModId() { return modId; }

    /** The version mods.toml gives the mod, or "0" when it gives none. */
    public String getVersion() {
        try (InputStream in = IModInfo.class.getClassLoader().getResourceAsStream("META-INF/mods.toml")) {
            if (in == null) return "0";
            Config toml = new TomlParser().parse(in);
            java.util.List<Config> mods = toml.get("mods");
            if (mods != null) for (Config m : mods) if (modId.equals(m.get("modId"))) return String.valueOf(m.<Object>get("version"));
        } catch (java.io.IOException | RuntimeException e) {
            return "0";
        }
        return "0";
    }
}

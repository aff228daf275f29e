/* Stand-in for Forge's ModLoadingContext: the mod being constructed, and its config registration. */
package net.minecraftforge.fml;

import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private ModContainer active;
    private Object extension;

    /** The FMLJavaModLoadingContext of the mod being constructed. */
    public Object extension() { return extension; }

    public static ModLoadingContext get() { return INSTANCE; }

    public ModContainer getActiveContainer() { return active; }

    public String getActiveNamespace() { return active == null ? "minecraft" : active.getNamespace(); }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec) {
        active.addConfig(new ModConfig(type, spec, active));
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec, String fileName) {
        active.addConfig(new ModConfig(type, spec, active, fileName));
    }

    /** Set by the start around each mod's construction. */
    public void setActiveContainer(ModContainer container, Object languageExtension) {
        active = container;
        extension = languageExtension;
    }
}

/* Stand-in for Forge's ModConfig: one registered config file (type, spec, file name under config/). */
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileConfig;

import java.nio.file.Path;
import java.util.Locale;

import net.minecraftforge.fml.ModContainer;

public class ModConfig {
    private CommentedConfig configData;
    private final ModContainer container;
    private final String fileName;
    private final IConfigSpec<?> spec;
    private final Type type;

    public ModConfig(Type type, IConfigSpec<?> spec, ModContainer container) {
        this(type, spec, container, container.getModId() + "-" + type.extension() + ".toml");
    }

    public ModConfig(Type type, IConfigSpec<?> spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
        ConfigTracker.INSTANCE.trackConfig(this);
    }

    public CommentedConfig getConfigData() { return configData; }

    public String getFileName() { return fileName; }

    public Path getFullPath() { return ((FileConfig) configData).getNioPath(); }

    public String getModId() { return container.getModId(); }

    @SuppressWarnings("unchecked")
    public <T extends IConfigSpec<T>> IConfigSpec<T> getSpec() { return (IConfigSpec<T>) spec; }

    public Type getType() { return type; }

    public void save() { ((FileConfig) configData).save(); }

    /** Hands the loaded file to the spec, which keeps it for its values. */
    void setConfigData(CommentedConfig data) {
        configData = data;
        spec.acceptConfig(data);
    }

    public enum Type {
        COMMON, CLIENT, SERVER;

        public String extension() { return name().toLowerCase(Locale.ROOT); }
    }
}

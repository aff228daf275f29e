/* Stand-in for Forge's ConfigTracker: every registered config; loads each from its TOML file, defaults written where missing. */
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.config.ModConfigEvent;

public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private final List<ModConfig> configs = new ArrayList<>();

    /** Reads (or creates) each config of the type under the folder, corrects it against its spec and saves what was corrected. */
    public void loadConfigs(ModConfig.Type type, Path folder) {
        for (ModConfig config : configs) {
            if (config.getType() != type) continue;
            CommentedFileConfig data = CommentedFileConfig.builder(folder.resolve(config.getFileName()))
                    .sync().preserveInsertionOrder().writingMode(WritingMode.REPLACE).build();
            data.load();
            if (!config.getSpec().isCorrect(data)) {
                config.getSpec().correct(data);
                data.save();
            }
            config.setConfigData(data);
            ModList.get().getModContainerById(config.getModId()).ifPresent(c -> c.getEventBus().post(new ModConfigEvent.Loading(config)));
        }
    }

    void trackConfig(ModConfig config) { configs.add(config); }

    /** The configs tracked, by file name. */
    public java.util.Map<String, ModConfig> fileMap() {
        java.util.Map<String, ModConfig> out = new java.util.HashMap<>();
        for (ModConfig c : configs) out.put(c.getFileName(), c);
        return out;
    }
}

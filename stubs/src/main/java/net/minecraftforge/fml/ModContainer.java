/* Stand-in for Forge's ModContainer: one loaded mod, its id, instance and mod event bus. */
package net.minecraftforge.fml;

import java.util.EnumMap;
import java.util.Map;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;

public class ModContainer {
    protected final Map<ModConfig.Type, ModConfig> configs = new EnumMap<>(ModConfig.Type.class);
    private final IEventBus eventBus = new EventBus();
    private Object mod;
    private final String modId;

    public ModContainer(String modId) { this.modId = modId; }

    public void addConfig(ModConfig modConfig) { configs.put(modConfig.getType(), modConfig); }

    public IEventBus getEventBus() { return eventBus; }

    public Object getMod() { return mod; }

    /** The mod's entry in META-INF/mods.toml. */
    public net.minecraftforge.forgespi.language.IModInfo getModInfo() { return new net.minecraftforge.forgespi.language.IModInfo(modId); }

    public String getModId() { return modId; }

    public String getNamespace() { return modId; }

    /** Set by the start once the mod's class is constructed. */
    public void setMod(Object instance) { mod = instance; }
}

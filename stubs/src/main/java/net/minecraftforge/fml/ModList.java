/* Stand-in for Forge's ModList: the mods the start found (each @Mod class in the build, an outside mod's stand-in included). */
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {}

    /** Called by the start for each mod it constructs. */
    public void add(ModContainer container) { mods.put(container.getModId(), container); }

    public static ModList get() { return INSTANCE; }

    public Optional<? extends ModContainer> getModContainerById(String modId) { return Optional.ofNullable(mods.get(modId)); }

    public List<ModContainer> getMods() { return new ArrayList<>(mods.values()); }

    public boolean isLoaded(String modId) { return mods.containsKey(modId); }

    public int size() { return mods.size(); }
}

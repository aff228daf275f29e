/* Stand-in for Structurize's StructurePacks: the style packs and their blueprints, held in memory by pack name and path. */
package com.ldtteam.structurize.storage;

import com.ldtteam.structurize.blueprints.v1.Blueprint;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class StructurePacks {
    /** Blueprints by pack name, then by path inside the pack; each call gets a fresh one. */
    public static final Map<String, Map<String, Supplier<Blueprint>>> blueprints = new LinkedHashMap<>();
    /** The packs by name. */
    public static final Map<String, StructurePackMeta> packMetas = new LinkedHashMap<>();

    private StructurePacks() {}

    public static Blueprint getBlueprint(String pack, String path, boolean client) {
        Supplier<Blueprint> b = blueprints.getOrDefault(pack, Map.of()).get(path);
        return b == null ? null : b.get();
    }

    public static StructurePackMeta getStructurePack(String pack) { return packMetas.get(pack); }

    public static boolean hasPack(String pack) { return packMetas.containsKey(pack); }
}

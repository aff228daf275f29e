/* The host's worlds: the flat overworld and each dimension the data files name (data/<ns>/dimension), their flat layers, and the biome features placed around the spawn as the levels are made. */
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

/**
 * Builds the host's levels from class-path data: data() gathers every JSON file of one kind under
 * data/<namespace>/, loadFeatures turns the configured and placed feature files into registry
 * entries, and makeLevels adds a flat overworld plus one level per dimension file, decorating it
 * with a biome's features where the dimension names one. loadFeatures must run first, because
 * decorate looks placed features up in PLACED and throws on an unknown id.
 */
public final class Worlds {
    public static final ForgeRegistry<ConfiguredFeature<?, ?>> CONFIGURED = ForgeRegistry.byKey(ResourceKey.m_135788_(new ResourceLocation("worldgen/configured_feature")));
    /** How many chunks around 0, 0 each way get their biome's features as a level is made. */
    static final int DECORATED = 2;
    public static final ForgeRegistry<PlacedFeature> PLACED = ForgeRegistry.byKey(ResourceKey.m_135788_(new ResourceLocation("worldgen/placed_feature")));

    private Worlds() {}

    /** Every file under data/<namespace>/<kind>/ on the class path, by id. */
    static Map<ResourceLocation, JsonObject> data(String kind) {
        Map<ResourceLocation, JsonObject> out = new TreeMap<>();
        try {
            Enumeration<URL> roots = Worlds.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (!"file".equals(root.getProtocol())) continue;
                Path data = Path.of(root.toURI());
                try (Stream<Path> namespaces = Files.list(data)) {
                    for (Path ns : (Iterable<Path>) namespaces::iterator) {
                        Path dir = ns.resolve(kind);
                        if (!Files.isDirectory(dir)) continue;
                        try (Stream<Path> files = Files.walk(dir)) {
                            for (Path f : (Iterable<Path>) files::iterator) {
                                if (!f.toString().endsWith(".json")) continue;
                                String path = dir.relativize(f).toString().replace('\\', '/');
                                out.put(new ResourceLocation(ns.getFileName().toString(), path.substring(0, path.length() - 5)),
                                        JsonParser.parseString(Files.readString(f)).getAsJsonObject());
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** Places each feature of the biome in the chunks around 0, 0, in the biome's step order. */
    static void decorate(ServerLevel level, ResourceLocation biome) {
        JsonObject b = data("worldgen/biome").get(biome);
        if (b == null || !b.has("features")) return;
        // Only the 5 by 5 chunks from -2 to 2 each way are decorated, once, when the level is
        // made, whereas Minecraft places a biome's features in every chunk as that chunk
        // generates.
        for (int cx = -DECORATED; cx <= DECORATED; cx++)
            for (int cz = -DECORATED; cz <= DECORATED; cz++) {
                RandomSource random = RandomSource.m_216335_(cx * 341873128712L + cz * 132897987541L);
                for (JsonElement step : b.getAsJsonArray("features"))
                    for (JsonElement id : step.getAsJsonArray()) {
                        PlacedFeature f = PLACED.getValue(new ResourceLocation(id.getAsString()));
                        if (f == null) throw new IllegalStateException("Unknown placed feature " + id + " in biome " + biome);
                        f.place(level, level.generator(), random, new BlockPos(cx * 16, level.m_141937_(), cz * 16));
                    }
            }
    }

    /** Reads the configured and placed features of the data files into their registries (after the features are registered). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void loadFeatures() {
        data("worldgen/configured_feature").forEach((id, json) -> {
            Feature feature = ForgeRegistries.FEATURES.getValue(new ResourceLocation(json.get("type").getAsString()));
            if (feature == null) throw new IllegalStateException("Unknown feature type in " + id + ": " + json.get("type"));
            JsonElement config = json.has("config") ? json.get("config") : new JsonObject();
            CONFIGURED.register(id, new ConfiguredFeature(feature, (FeatureConfiguration) feature.configCodec().decode(config)));
        });
        data("worldgen/placed_feature").forEach((id, json) -> {
            ConfiguredFeature<?, ?> f = CONFIGURED.getValue(new ResourceLocation(json.get("feature").getAsString()));
            if (f == null) throw new IllegalStateException("Unknown configured feature in " + id + ": " + json.get("feature"));
            List<JsonObject> steps = new ArrayList<>();
            if (json.has("placement")) json.getAsJsonArray("placement").forEach(e -> steps.add(e.getAsJsonObject()));
            PLACED.register(id, new PlacedFeature(f, steps));
        });
    }

    /** The flat overworld (bedrock, stone, dirt, grass; the surface at 64), then each dimension of the data files. */
    static void makeLevels(MinecraftServer server) {
        List<BlockState> overworld = new ArrayList<>();
        overworld.add(Blocks.f_50752_.m_49966_());
        overworld.addAll(Collections.nCopies(123, Blocks.f_50069_.m_49966_()));
        overworld.addAll(Collections.nCopies(3, Blocks.f_50493_.m_49966_()));
        overworld.add(Blocks.f_50440_.m_49966_());
        server.addLevel(new ServerLevel(server, Level.f_46428_, -64, 384, 384, new FlatLevelSource(-64, overworld)));
        Map<ResourceLocation, JsonObject> types = data("dimension_type");
        data("dimension").forEach((id, json) -> {
            JsonObject type = types.get(new ResourceLocation(json.get("type").getAsString()));
            int minY = type == null ? -64 : type.get("min_y").getAsInt();
            int height = type == null ? 384 : type.get("height").getAsInt();
            int logical = type == null ? height : type.get("logical_height").getAsInt();
            JsonObject gen = json.getAsJsonObject("generator");
            // Every level here uses a FlatLevelSource, so a generator other than minecraft:flat
            // keeps the overworld's 128 layers and only supplies its biome, where Minecraft would
            // generate noise terrain.
            List<BlockState> layers = overworld;
            ResourceLocation biome = null;
            if (gen.get("type").getAsString().equals("minecraft:flat")) {
                JsonObject settings = gen.getAsJsonObject("settings");
                layers = new ArrayList<>();
                for (JsonElement l : settings.getAsJsonArray("layers")) {
                    JsonObject layer = l.getAsJsonObject();
                    Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(layer.get("block").getAsString()));
                    if (block == null) throw new IllegalStateException("Unknown block in " + id + ": " + layer.get("block"));
                    layers.addAll(Collections.nCopies(layer.get("height").getAsInt(), block.m_49966_()));
                }
                if (settings.has("biome")) biome = new ResourceLocation(settings.get("biome").getAsString());
            } else if (gen.has("biome_source") && gen.getAsJsonObject("biome_source").has("biome")) {
                biome = new ResourceLocation(gen.getAsJsonObject("biome_source").get("biome").getAsString());
            }
            ServerLevel level = new ServerLevel(server, ResourceKey.m_135785_(Registries.f_256858_, id), minY, height, logical,
                    new FlatLevelSource(minY, layers));
            server.addLevel(level);
            if (biome != null) decorate(level, biome);
        });
    }
}

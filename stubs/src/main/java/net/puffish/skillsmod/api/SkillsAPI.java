/* Stand-in for Pufferfish's Skills' SkillsAPI: categories read from the classpath's data/<ns>/puffish_skills/categories/<id>/ files, player progress, attribute rewards, listeners, and the mine, harvest, kill, craft and smelt experience sources. */
package net.puffish.skillsmod.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.puffish.skillsmod.experience.source.builtin.CraftItemExperienceSource;
import net.puffish.skillsmod.experience.source.builtin.HarvestCropExperienceSource;
import net.puffish.skillsmod.experience.source.builtin.KillEntityExperienceSource;
import net.puffish.skillsmod.experience.source.builtin.MineBlockExperienceSource;
import net.puffish.skillsmod.experience.source.builtin.SmeltItemExperienceSource;

public final class SkillsAPI {
    private static final Map<ResourceLocation, Optional<Category>> CATEGORIES = new ConcurrentHashMap<>();
    private static final List<SkillEvent> LOCKED = new CopyOnWriteArrayList<>();
    private static final List<NewPointEvent> NEW_POINT = new CopyOnWriteArrayList<>();
    /** Players whose skills screen was opened, in order. */
    public static final List<UUID> SCREENS = new CopyOnWriteArrayList<>();
    private static final List<SkillEvent> UNLOCKED = new CopyOnWriteArrayList<>();

    static {
        // These listeners join the Forge bus only when this class is first used, so anything a
        // player does before then earns no experience; the mod hooks its sources up at startup.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, SkillsAPI::onBreak);
        MinecraftForge.EVENT_BUS.addListener(SkillsAPI::onCrafted);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, SkillsAPI::onDeath);
        MinecraftForge.EVENT_BUS.addListener(SkillsAPI::onSmelted);
    }

    private SkillsAPI() {
    }

    /** Writes the player's progress in every tree into the tag. */
    public static void exportPlayerData(ServerPlayer player, CompoundTag into) {
        CompoundTag all = playerTag(player);
        for (String key : all.m_128431_()) into.m_128365_(key, all.m_128423_(key).m_6426_());
    }

    /** The category, read from its datapack files the first time it is asked for; empty when it has none. */
    public static Optional<Category> getCategory(ResourceLocation id) {
        // A category is read once from classpath resources and cached, even when it is missing;
        // the mod loads categories from the server's datapacks and reads them again on each
        // datapack reload.
        return CATEGORIES.computeIfAbsent(id, SkillsAPI::load);
    }

    /** Replaces the player's progress in every tree with the tag's; an empty tag wipes it. */
    public static void importPlayerData(ServerPlayer player, CompoundTag from) {
        player.getPersistentData().m_128365_("puffish_skills", from.m_6426_());
        for (Optional<Category> loaded : CATEGORIES.values()) loaded.ifPresent(c -> c.refreshRewards(player));
    }

    public static void openScreen(ServerPlayer player) {
        // This stub only records the player's id; the mod asks the player's client to open its
        // skills screen.
        SCREENS.add(player.m_20148_());
    }

    public static void registerNewPointEvent(NewPointEvent listener) {
        NEW_POINT.add(listener);
    }

    public static void registerSkillLockEvent(SkillEvent listener) {
        LOCKED.add(listener);
    }

    public static void registerSkillUnlockEvent(SkillEvent listener) {
        UNLOCKED.add(listener);
    }

    /** Gives each unlocked tree the experience the function makes of each of its sources of that type. */
    public static <T> void updateExperienceSources(ServerPlayer player, Class<T> type, Function<T, Integer> amount) {
        // Only categories already looked up through getCategory are in this map, so a tree that
        // was never asked for earns nothing here, whereas the mod works over every category it has
        // loaded.
        for (Optional<Category> loaded : new ArrayList<>(CATEGORIES.values())) {
            if (loaded.isEmpty() || !loaded.get().isUnlocked(player)) continue;
            Category category = loaded.get();
            category.getExperience().ifPresent(xp -> {
                for (Object source : xp.sources) {
                    if (!type.isInstance(source)) continue;
                    int gained = amount.apply(type.cast(source));
                    if (gained > 0) xp.addTotal(player, gained);
                }
            });
        }
    }

    static void newPoint(ServerPlayer player, ResourceLocation category) {
        for (NewPointEvent l : NEW_POINT) l.onNewPoint(player, category);
    }

    /** The player's compound of all trees, kept in their persistent data. */
    static CompoundTag playerTag(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128425_("puffish_skills", 10)) data.m_128365_("puffish_skills", new CompoundTag());
        return data.m_128469_("puffish_skills");
    }

    static void skillLocked(ServerPlayer player, ResourceLocation category, String skill) {
        for (SkillEvent l : LOCKED) l.on(player, category, skill);
    }

    static void skillUnlocked(ServerPlayer player, ResourceLocation category, String skill) {
        for (SkillEvent l : UNLOCKED) l.on(player, category, skill);
    }

    private static Optional<Category> load(ResourceLocation id) {
        String dir = "data/" + id.m_135827_() + "/puffish_skills/categories/" + id.m_135815_() + "/";
        JsonObject category = json(dir + "category.json");
        if (category == null) return Optional.empty();
        JsonObject skills = json(dir + "skills.json");
        JsonObject definitions = json(dir + "definitions.json");
        Map<String, JsonArray> rewards = new LinkedHashMap<>();
        if (skills != null) for (String skill : skills.keySet()) {
            JsonObject definition = definitions == null ? null : definitions.getAsJsonObject(skills.getAsJsonObject(skill).get("definition").getAsString());
            rewards.put(skill, definition != null && definition.has("rewards") ? definition.getAsJsonArray("rewards") : new JsonArray());
        }
        return Optional.of(new Category(id,
                category.has("unlocked_by_default") && category.get("unlocked_by_default").getAsBoolean(),
                rewards, json(dir + "experience.json")));
    }

    private static JsonObject json(String path) {
        try (InputStream in = SkillsAPI.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
    }

    private static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            updateExperienceSources(player, MineBlockExperienceSource.class, source -> (int) Math.round(source.calculation()
                    .evaluate(new MineBlockExperienceSource.Data(player, event.getState(), player.m_21205_()))));
            updateExperienceSources(player, HarvestCropExperienceSource.class, source -> (int) Math.round(source.calculation()
                    .evaluate(new HarvestCropExperienceSource.Data(player, event.getState()))));
        }
    }

    private static void onCrafted(PlayerEvent.ItemCraftedEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            updateExperienceSources(player, CraftItemExperienceSource.class, source -> (int) Math.round(source.calculation()
                    .evaluate(new CraftItemExperienceSource.Data(player, event.getCrafting()))));
        }
    }

    private static void onDeath(LivingDeathEvent event) {
        if (event.getSource().m_7639_() instanceof ServerPlayer player && event.getEntity() != player) {
            updateExperienceSources(player, KillEntityExperienceSource.class, source -> (int) Math.round(source.calculation()
                    .evaluate(new KillEntityExperienceSource.Data(player, event.getEntity()))));
        }
    }

    private static void onSmelted(PlayerEvent.ItemSmeltedEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            updateExperienceSources(player, SmeltItemExperienceSource.class, source -> (int) Math.round(source.calculation()
                    .evaluate(new SmeltItemExperienceSource.Data(player, event.getSmelting()))));
        }
    }

    /** Told of each point a player gains in a category. */
    @FunctionalInterface
    public interface NewPointEvent {
        void onNewPoint(ServerPlayer player, ResourceLocation category);
    }

    /** Told of a skill unlocked or locked for a player. */
    @FunctionalInterface
    public interface SkillEvent {
        void on(ServerPlayer player, ResourceLocation category, String skill);
    }
}

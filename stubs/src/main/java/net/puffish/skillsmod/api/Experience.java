/* Stand-in for Pufferfish's Skills' Experience: a category's levels, worked out from experience.json's level_limit and experience_per_level expression, and the experience sources it lists. */
package net.puffish.skillsmod.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;
import net.puffish.skillsmod.api.calculation.Expression;
import net.puffish.skillsmod.experience.source.builtin.CraftItemExperienceSource;
import net.puffish.skillsmod.experience.source.builtin.HarvestCropExperienceSource;
import net.puffish.skillsmod.experience.source.builtin.KillEntityExperienceSource;
import net.puffish.skillsmod.experience.source.builtin.MineBlockExperienceSource;
import net.puffish.skillsmod.experience.source.builtin.SmeltItemExperienceSource;

public final class Experience {
    private final Category category;
    private final int levelLimit;
    private final String perLevel;
    final List<Object> sources = new ArrayList<>();

    Experience(Category category, JsonObject json) {
        this.category = category;
        this.levelLimit = json.has("level_limit") ? json.get("level_limit").getAsInt() : Integer.MAX_VALUE;
        this.perLevel = json.getAsJsonObject("experience_per_level").getAsJsonObject("data").get("expression").getAsString();
        if (json.has("sources")) {
            for (JsonElement e : json.getAsJsonArray("sources")) {
                JsonObject source = e.getAsJsonObject();
                JsonObject data = source.has("data") ? source.getAsJsonObject("data") : new JsonObject();
                switch (source.get("type").getAsString()) {
                    case "puffish_skills:craft_item" -> this.sources.add(new CraftItemExperienceSource(data));
                    case "puffish_skills:harvest_crop" -> this.sources.add(new HarvestCropExperienceSource(data));
                    case "puffish_skills:kill_entity" -> this.sources.add(new KillEntityExperienceSource(data));
                    case "puffish_skills:mine_block" -> this.sources.add(new MineBlockExperienceSource(data));
                    case "puffish_skills:smelt_item" -> this.sources.add(new SmeltItemExperienceSource(data));
                    // Only these five source types are built; any other type in the file is
                    // dropped without notice, whereas the mod reports an unknown source type as an
                    // error in the datapack.
                    default -> { }
                }
            }
        }
    }

    /** Adds experience; each level gained is a new point, told to the new-point listeners. */
    public void addTotal(ServerPlayer player, int amount) {
        int before = getLevel(player);
        this.category.tag(player).m_128405_("xp", Math.max(0, getTotal(player) + amount));
        for (int level = before + 1; level <= getLevel(player); level++) SkillsAPI.newPoint(player, this.category.getId());
    }

    /** Experience gained since the current level was reached. */
    public int getCurrent(ServerPlayer player) {
        return getTotal(player) - getRequiredTotal(getLevel(player));
    }

    public int getLevel(ServerPlayer player) {
        int total = getTotal(player);
        int level = 0;
        while (level < this.levelLimit && total >= getRequiredTotal(level + 1)) level++;
        return level;
    }

    /** Experience needed to go from the level to the next. */
    public int getRequired(ServerPlayer player, int level) {
        return required(level);
    }

    /** Experience needed, from nothing, to reach the level. */
    public int getRequiredTotal(int level) {
        int total = 0;
        for (int l = 0; l < level; l++) total += required(l);
        return total;
    }

    public int getTotal(ServerPlayer player) {
        return this.category.tag(player).m_128451_("xp");
    }

    private int required(int level) {
        return (int) Math.round(Expression.eval(this.perLevel, Map.of("level", (double) level)));
    }
}

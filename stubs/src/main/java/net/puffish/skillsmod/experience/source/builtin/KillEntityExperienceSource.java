/* Stand-in for Pufferfish's Skills' kill-entity experience source: experience per living entity a player kills, from an expression of its max_health; entities with the excluded tag give none. */
package net.puffish.skillsmod.experience.source.builtin;

import java.util.Map;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.puffish.skillsmod.api.calculation.Calculation;
import net.puffish.skillsmod.api.calculation.Expression;

public final class KillEntityExperienceSource {
    private final String excludedTag;
    private final String experience;

    public KillEntityExperienceSource(JsonObject data) {
        this.experience = data.get("experience").getAsString();
        this.excludedTag = data.has("excluded_tag") ? data.get("excluded_tag").getAsString() : null;
    }

    public Calculation<Data> calculation() {
        return data -> this.excludedTag != null && data.entity().m_19880_().contains(this.excludedTag)
                ? 0 : Expression.eval(this.experience, Map.of("max_health", (double) data.entity().m_21233_()));
    }

    /** What was killed, and by whom. */
    public record Data(ServerPlayer player, LivingEntity entity) {
    }
}

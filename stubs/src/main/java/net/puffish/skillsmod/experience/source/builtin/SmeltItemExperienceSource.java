/* Stand-in for Pufferfish's Skills' smelt-item experience source: experience per smelted item, read from a category's experience.json. */
package net.puffish.skillsmod.experience.source.builtin;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.puffish.skillsmod.api.calculation.Calculation;

public final class SmeltItemExperienceSource {
    private final ItemTable items;

    public SmeltItemExperienceSource(JsonObject data) {
        this.items = new ItemTable(data.getAsJsonObject("items"));
    }

    public Calculation<Data> calculation() {
        return data -> this.items.of(data.stack()) * data.stack().m_41613_();
    }

    /** What was smelted, and by whom. */
    public record Data(ServerPlayer player, ItemStack stack) {
    }
}

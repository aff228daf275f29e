/* Stand-in for Pufferfish's Skills' harvest experience source: experience per fully grown crop a player breaks, by block id or #tag. */
package net.puffish.skillsmod.experience.source.builtin;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.puffish.skillsmod.api.calculation.Calculation;

public final class HarvestCropExperienceSource {
    private final ItemTable crops;

    public HarvestCropExperienceSource(JsonObject data) {
        this.crops = new ItemTable(data.getAsJsonObject("crops"));
    }

    public Calculation<Data> calculation() {
        return data -> data.state().m_60734_() instanceof CropBlock crop && crop.m_52307_(data.state()) ? this.crops.of(data.state()) : 0;
    }

    /** What was harvested, and by whom. */
    public record Data(ServerPlayer player, BlockState state) {
    }
}

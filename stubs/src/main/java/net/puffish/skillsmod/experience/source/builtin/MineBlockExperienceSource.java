/* Stand-in for Pufferfish's Skills' mine-block experience source: experience per block broken, none with Silk Touch unless allowed. */
package net.puffish.skillsmod.experience.source.builtin;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.state.BlockState;
import net.puffish.skillsmod.api.calculation.Calculation;

public final class MineBlockExperienceSource {
    private final ItemTable blocks;
    private final boolean silkTouch;

    public MineBlockExperienceSource(JsonObject data) {
        this.blocks = new ItemTable(data.getAsJsonObject("blocks"));
        this.silkTouch = data.has("silk_touch") && data.get("silk_touch").getAsBoolean();
    }

    public Calculation<Data> calculation() {
        return data -> !this.silkTouch && EnchantmentHelper.m_44843_(Enchantments.f_44985_, data.tool()) > 0
                ? 0 : this.blocks.of(data.state());
    }

    /** What was broken, with what, and by whom. */
    public record Data(ServerPlayer player, BlockState state, ItemStack tool) {
    }
}

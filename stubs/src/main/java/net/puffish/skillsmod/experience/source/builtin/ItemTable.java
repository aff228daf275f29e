/* Stand-in helper for Pufferfish's Skills' experience sources: experience per item or block, by id or #tag. */
package net.puffish.skillsmod.experience.source.builtin;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

final class ItemTable {
    private final Map<String, Double> values = new LinkedHashMap<>();

    ItemTable(JsonObject table) {
        if (table != null) table.entrySet().forEach(e -> this.values.put(e.getKey(), e.getValue().getAsDouble()));
    }

    /** The experience one block is worth: its id's entry, else the first of its tags listed. */
    double of(BlockState state) {
        Double direct = this.values.get(String.valueOf(ForgeRegistries.BLOCKS.getKey(state.m_60734_())));
        if (direct != null) return direct;
        for (Map.Entry<String, Double> e : this.values.entrySet()) {
            if (e.getKey().startsWith("#") && state.m_204336_(
                    BlockTags.create(new ResourceLocation(e.getKey().substring(1))))) {
                return e.getValue();
            }
        }
        return 0;
    }

    /** The experience one item of the stack is worth: its id's entry, else the first of its tags listed. */
    double of(ItemStack stack) {
        Double direct = this.values.get(String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_())));
        if (direct != null) return direct;
        for (Map.Entry<String, Double> e : this.values.entrySet()) {
            if (e.getKey().startsWith("#") && stack.m_204117_(
                    ItemTags.create(new ResourceLocation(e.getKey().substring(1))))) {
                return e.getValue();
            }
        }
        return 0;
    }
}

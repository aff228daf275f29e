/* Stand-in for Forge's IGlobalLootModifier: changes the drops of every loot roll it is listed for. */
package net.minecraftforge.common.loot;

import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

public interface IGlobalLootModifier {
    /** Conditions as JSON: the stand-in reads the list and keeps no test (every roll passes). */
    Codec<net.minecraft.world.level.storage.loot.predicates.LootItemCondition[]> LOOT_CONDITIONS_CODEC = Codec.of(
            json -> new net.minecraft.world.level.storage.loot.predicates.LootItemCondition[0],
            conditions -> new com.google.gson.JsonArray());

    ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);

    Codec<? extends IGlobalLootModifier> codec();
}

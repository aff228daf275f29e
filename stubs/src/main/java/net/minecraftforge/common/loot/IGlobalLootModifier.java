/* Stand-in for Forge's IGlobalLootModifier: changes the drops of every loot table it applies to. */
package net.minecraftforge.common.loot;

import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

public interface IGlobalLootModifier {
    /** The drops after this modifier. */
    ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);

    /** The codec this modifier is read with (its serializer's registry entry). */
    Codec<? extends IGlobalLootModifier> codec();
}

/*
 * Adds extra items to loot as it is generated. When a chest loot table from the minecraft
 * namespace rolls, there is an 8 in 100 chance of adding a fragment of a random rite that has both
 * steps and hints. When the loot context carries a block state of one particular block, there is a
 * 2 in 100 chance of adding a hag stone. Each part has its own config switch and makes its own
 * random draws.
 */
package xyz.fennerix.blot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Global loot modifier: rite fragments in vanilla chests, and now and then a hag stone
 * from a broken block.
 */
public final class Finds extends LootModifier {
    public static final DeferredRegister<Codec<? extends IGlobalLootModifier>> CODECS =
            DeferredRegister.create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "auren_blot");
    /**
     * The codec carries only the base conditions, because Finds has no settings of its own.
     */
    public static final RegistryObject<Codec<Finds>> CODEC = CODECS.register("otherworld_finds",
            () -> RecordCodecBuilder.create(i -> codecStart(i).apply(i, Finds::new)));

    Finds(LootItemCondition[] conditions) { super(conditions); }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext ctx) {
        // The id of the loot table being rolled decides whether the chest branch applies.
        String tid = ctx.getQueriedLootTableId().toString();
        // 8% of vanilla chests carry a rite fragment
        if (BlotConfig.FRAGMENT_LOOT.get() && tid.startsWith("minecraft:chests/")
                && ctx.m_230907_().m_188503_(100) < 8) {
            // only rites that have steps and hints can be found as fragments
            List<RiteData.Rite> stepped = RiteData.rites.values().stream()
                    .filter(r -> !r.steps.isEmpty() && !r.hint.isEmpty()).toList();
            if (!stepped.isEmpty()) {
                // First a rite is picked uniformly, then a hint index in [0, hint.size()); the
                // filter above ensures hint.size() is at least one.
                RiteData.Rite r = stepped.get(ctx.m_230907_().m_188503_(stepped.size()));
                loot.add(RiteFragmentItem.of(r.id, ctx.m_230907_().m_188503_(r.hint.size())));
            }
        }
        // 2% chance of a hag stone when this block is broken
        if (BlotConfig.TOOLS.get() && ctx.m_78936_(LootContextParams.f_81461_)
                && ctx.m_165124_(LootContextParams.f_81461_).m_60713_(Blocks.f_49994_)
                && ctx.m_230907_().m_188503_(100) < 2)
            loot.add(new ItemStack(Tools.HAG_STONE.get()));
        return loot;
    }

    @Override public Codec<? extends IGlobalLootModifier> codec() { return CODEC.get(); }
}

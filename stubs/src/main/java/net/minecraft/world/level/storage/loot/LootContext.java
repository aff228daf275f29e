/* Stand-in for Minecraft's LootContext (1.20.1, SRG names): what a loot roll knows: its table, its randomness and its parameters. */
package net.minecraft.world.level.storage.loot;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootContext {
    private final Map<LootContextParam<?>, Object> params;
    private final RandomSource random;
    private final ResourceLocation table;

    public LootContext(ResourceLocation table, RandomSource random, Map<LootContextParam<?>, Object> params) {
        this.table = table;
        this.random = random;
        this.params = params;
    }

    /** Forge: the id of the loot table being rolled. */
    public ResourceLocation getQueriedLootTableId() { return table; }

    /** getParam */
    @SuppressWarnings("unchecked")
    public <T> T m_165124_(LootContextParam<T> param) { return (T) params.get(param); }

    /** getRandom */
    public RandomSource m_230907_() { return random; }

    /** hasParam */
    public boolean m_78936_(LootContextParam<?> param) { return params.containsKey(param); }
}

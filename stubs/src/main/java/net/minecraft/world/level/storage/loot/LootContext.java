/* Stand-in for Minecraft's LootContext (1.20.1, SRG names): one loot roll: the table it is for, its level and random. */
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

public class LootContext {
    private final ServerLevel level;
    private final RandomSource random;
    private final ResourceLocation table;

    public LootContext(ServerLevel level, RandomSource random, ResourceLocation table) {
        this.level = level;
        this.random = random;
        this.table = table;
    }

    /** Forge: the loot table being rolled. */
    public ResourceLocation getQueriedLootTableId() { return table; }

    /** getRandom */
    public RandomSource m_230907_() { return random; }

    /** getLevel */
    public ServerLevel m_78952_() { return level; }
}

/* Stand-in for Minecraft's LootItemCondition (1.20.1): a test a loot roll must pass. */
package net.minecraft.world.level.storage.loot.predicates;

import java.util.function.Predicate;

import net.minecraft.world.level.storage.loot.LootContext;

public interface LootItemCondition extends Predicate<LootContext> {
}

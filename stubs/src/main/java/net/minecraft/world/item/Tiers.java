/* Stand-in for Minecraft's Tiers (1.20.1): the vanilla tool tiers and the item each is repaired with. */
package net.minecraft.world.item;

public enum Tiers {
    WOOD("oak_planks"), STONE("cobblestone"), IRON("iron_ingot"), DIAMOND("diamond"), GOLD("gold_ingot"), NETHERITE("netherite_ingot");

    private final String repair;

    Tiers(String repair) { this.repair = repair; }

    /** getRepairIngredient: the tier's material, when the host has it. */
    public net.minecraft.world.item.crafting.Ingredient m_6282_() {
        Item item = net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation(repair));
        return item == null ? net.minecraft.world.item.crafting.Ingredient.f_43901_ : net.minecraft.world.item.crafting.Ingredient.m_43929_(item);
    }
}

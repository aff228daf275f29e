/* Stand-in for Minecraft's Enchantment (1.20.1, SRG names): an enchantment known by its id. */
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;

public class Enchantment {
    private final ResourceLocation id;

    public Enchantment(ResourceLocation id) { this.id = id; }

    /** The registry id, as stored in a stack's Enchantments list. */
    public ResourceLocation id() { return id; }
}

/* Stand-in for Minecraft's ItemNameBlockItem (1.20.1, SRG names): a block item named as an item (seeds that plant a crop). */
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class ItemNameBlockItem extends BlockItem {
    public ItemNameBlockItem(Block block, Item.Properties properties) { super(block, properties); }

    /** getDescriptionId: the item's own. */
    @Override
    public String m_5524_() {
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_();
    }
}

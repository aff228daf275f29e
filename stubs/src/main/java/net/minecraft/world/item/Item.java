/* Stand-in for Minecraft's Item (1.20.1, SRG names): an item type. */
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

public class Item implements ItemLike {
    /** BY_BLOCK */
    public static final Map<Block, Item> f_41373_ = new ConcurrentHashMap<>();
    protected final Properties properties;

    public Item(Properties properties) { this.properties = properties; }

    /** byBlock: the item that places the block, or AIR. */
    public static Item m_41439_(Block block) { return f_41373_.getOrDefault(block, Items.f_41852_); }

    /** getMaxStackSize */
    public int m_41459_() { return properties.maxStackSize; }

    /** getMaxDamage */
    public int m_41462_() { return properties.maxDamage; }

    /** getDescriptionId: item.<namespace>.<path>. */
    public String m_5524_() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_();
    }

    /** asItem */
    @Override
    public Item m_5456_() { return this; }

    /** useOn: nothing happens. */
    public net.minecraft.world.InteractionResult m_6225_(net.minecraft.world.item.context.UseOnContext context) { return net.minecraft.world.InteractionResult.PASS; }

    /** use: nothing happens. */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    /** appendHoverText: no more lines. */
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {}

    /** getName: the translated description id. */
    public Component m_7626_(ItemStack stack) { return Component.m_237115_(m_5524_()); }

    public static class Properties {
        boolean fireResistant;
        net.minecraft.world.food.FoodProperties food;
        int maxDamage;
        int maxStackSize = 64;
        Rarity rarity = Rarity.COMMON;

        /** fireResistant */
        public Properties m_41486_() { fireResistant = true; return this; }

        /** food */
        public Properties m_41489_(net.minecraft.world.food.FoodProperties value) { food = value; return this; }

        /** rarity */
        public Properties m_41497_(Rarity value) { rarity = value; return this; }

        /** stacksTo */
        public Properties m_41487_(int size) { maxStackSize = size; return this; }

        /** durability: also makes the stack size one. */
        public Properties m_41503_(int damage) { maxDamage = damage; maxStackSize = 1; return this; }
    }

    /** Forge: the most a stack of this item holds. */
    public int getMaxStackSize(ItemStack stack) { return m_41459_(); }

    /** getUseAnimation */
    public UseAnim m_6164_(ItemStack stack) { return UseAnim.NONE; }

    /** getUseDuration */
    public int m_8105_(ItemStack stack) { return 0; }
}

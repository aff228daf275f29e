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

    /** Forge: the item hands its client extras to the consumer (called on the client). */
    public void initializeClient(java.util.function.Consumer<net.minecraftforge.client.extensions.common.IClientItemExtensions> consumer) {}

    /** getBarWidth: the share of the durability bar shown, out of 13. */
    public int m_142158_(ItemStack stack) { return Math.round(13.0f - stack.m_41773_() * 13.0f / Math.max(1, m_41462_())); }

    /** getBarColor */
    public int m_142159_(ItemStack stack) { return 0x00FF00; }

    /** isBarVisible */
    public boolean m_142522_(ItemStack stack) { return stack.m_41768_(); }

    /** getPlayerPOVHitResult: the block the player looks at within reach (5 blocks). */
    protected static net.minecraft.world.phys.BlockHitResult m_41435_(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.level.ClipContext.Fluid fluid) {
        net.minecraft.world.phys.Vec3 eye = player.m_146892_();
        return level.m_45547_(new net.minecraft.world.level.ClipContext(eye, eye.m_82549_(player.m_20154_().m_82490_(5)),
                net.minecraft.world.level.ClipContext.Block.OUTLINE, fluid, player));
    }

    /** byBlock: the item that places the block, or AIR. */
    public static Item m_41439_(Block block) { return f_41373_.getOrDefault(block, Items.f_41852_); }

    /** getMaxStackSize */
    public int m_41459_() { return properties.maxStackSize; }

    /** getMaxDamage */
    public int m_41462_() { return properties.maxDamage; }

    /** getDescription */
    public Component m_41466_() { return Component.m_237115_(m_5524_()); }

    /** isEdible */
    public boolean m_41472_() { return properties.food != null; }

    /** getFoodProperties */
    public net.minecraft.world.food.FoodProperties m_41473_() { return properties.food; }

    /** getDescriptionId: item.<namespace>.<path>. */
    public String m_5524_() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_();
    }

    /** asItem */
    @Override
    public Item m_5456_() { return this; }

    /** isFoil: whether the stack shimmers (an enchanted one does). */
    public boolean m_5812_(ItemStack stack) { return stack.m_41793_(); }

    /** finishUsingItem: eating takes one from the stack. */
    public ItemStack m_5922_(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity entity) {
        if (m_41472_()) stack.m_41774_(1);
        return stack;
    }

    /** onUseTick: each tick the item is held in use. */
    public void m_5929_(net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity entity, ItemStack stack, int remaining) {}

    /** useOn: nothing happens. */
    public net.minecraft.world.InteractionResult m_6225_(net.minecraft.world.item.context.UseOnContext context) { return net.minecraft.world.InteractionResult.PASS; }

    /** isValidRepairItem: nothing repairs a plain item. */
    public boolean m_6832_(ItemStack stack, ItemStack repair) { return false; }

    /** inventoryTick: each tick the stack is in an inventory. */
    public void m_6883_(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.Entity entity, int slot, boolean selected) {}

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

    /** Forge: false keeps the stack from being dropped. */
    public boolean onDroppedByPlayer(ItemStack stack, net.minecraft.world.entity.player.Player player) { return true; }
}

/* Stand-in for Minecraft's Item (1.20.1, SRG names): an item type. */
package net.minecraft.world.item;

public class Item implements net.minecraft.world.level.ItemLike {
    protected final Properties properties;

    public Item(Properties properties) { this.properties = properties; }

    /** asItem */
    public Item m_5456_() { return this; }

    /** useOn: nothing happens. */
    public net.minecraft.world.InteractionResult m_6225_(net.minecraft.world.item.context.UseOnContext context) { return net.minecraft.world.InteractionResult.PASS; }

    /** use: nothing happens. */
    public net.minecraft.world.InteractionResultHolder<ItemStack> m_7203_(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    /** appendHoverText: no lines. */
    public void m_7373_(ItemStack stack, net.minecraft.world.level.Level level, java.util.List<net.minecraft.network.chat.Component> lines, TooltipFlag flag) {}

    public static class Properties {
        int maxStackSize = 64;

        /** stacksTo */
        public Properties m_41487_(int size) { maxStackSize = size; return this; }
    }
}

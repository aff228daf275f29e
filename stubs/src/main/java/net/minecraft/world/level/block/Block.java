/* Stand-in for Minecraft's Block (1.20.1, SRG names): a block type with its states. */
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraftforge.registries.ForgeRegistries;

public class Block extends BlockBehaviour implements ItemLike {
    private BlockState defaultState;
    protected final StateDefinition<Block, BlockState> f_49792_;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> b = new StateDefinition.Builder<>(this);
        m_7926_(b);
        f_49792_ = b.m_61101_(BlockState::new);
        m_49959_(f_49792_.m_61090_());
    }

    /** box: a shape in sixteenths of a block; the stand-in's shapes are only empty or whole, so a box is whole. */
    public static net.minecraft.world.phys.shapes.VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return net.minecraft.world.phys.shapes.Shapes.m_83144_();
    }

    /** popResource: the stack as an item entity at the block. */
    public static void m_49840_(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.item.ItemStack stack) {
        if (level.f_46443_ || stack.m_41619_()) return;
        level.m_7967_(new net.minecraft.world.entity.item.ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack));
    }

    /**
     * getDrops: what the block's loot table rolls for the tool (host.BlockLoot); without a table, a vanilla block's own item, unless it has
     * no loot or no item; then the global loot modifiers, with the table blocks/<path>, the state, tool, breaker and block centre.
     */
    public static java.util.List<net.minecraft.world.item.ItemStack> m_49874_(BlockState state, net.minecraft.server.level.ServerLevel level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.entity.BlockEntity entity,
            net.minecraft.world.entity.Entity breaker, net.minecraft.world.item.ItemStack tool) {
        Item item = state.m_60734_().m_5456_();
        if (state.m_60734_().properties().noLoot()) return java.util.List.of();
        java.util.List<net.minecraft.world.item.ItemStack> rolled = host.BlockLoot.roll(state, level.m_213780_(), tool);
        if (rolled == null) rolled = item == net.minecraft.world.item.Items.f_41852_ ? java.util.List.of() : java.util.List.of(new net.minecraft.world.item.ItemStack(item));
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        if (id == null) return rolled;
        var params = new java.util.HashMap<net.minecraft.world.level.storage.loot.parameters.LootContextParam<?>, Object>(java.util.Map.of(
                LootContextParams.f_81460_, net.minecraft.world.phys.Vec3.m_82512_(pos), LootContextParams.f_81461_, state, LootContextParams.f_81463_, tool));
        if (breaker != null) params.put(LootContextParams.f_81455_, breaker);
        return host.LootModifiers.apply(rolled, new net.minecraft.world.level.storage.loot.LootContext(
                new ResourceLocation(id.m_135827_(), "blocks/" + id.m_135815_()), level.m_213780_(), params));
    }

    /** dropResources: the block's drops popped at it. */
    public static void m_49881_(BlockState state, net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.entity.BlockEntity entity, net.minecraft.world.entity.Entity breaker,
            net.minecraft.world.item.ItemStack tool) {
        for (var stack : m_49874_(state, level, pos, entity, breaker, tool)) m_49840_(level, pos, stack);
    }

    /** getName */
    public net.minecraft.network.chat.MutableComponent m_49954_() { return net.minecraft.network.chat.Component.m_237115_(m_7705_()); }

    /** registerDefaultState */
    protected final void m_49959_(BlockState state) { defaultState = state; }

    /** getStateDefinition */
    public StateDefinition<Block, BlockState> m_49965_() { return f_49792_; }

    /** defaultBlockState */
    public final BlockState m_49966_() { return defaultState; }

    /** asItem: the item that places this block, or AIR. */
    @Override
    public Item m_5456_() { return Item.m_41439_(this); }

    /** playerWillDestroy: nothing happens. */
    public void m_5707_(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState state, net.minecraft.world.entity.player.Player player) {}

    /** getDescriptionId: block.<namespace>.<path>. */
    public String m_7705_() {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.m_135827_() + "." + id.m_135815_();
    }

    /** setPlacedBy: nothing happens. */
    public void m_6402_(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState state,
                        net.minecraft.world.entity.LivingEntity placer, net.minecraft.world.item.ItemStack stack) {}

    /** createBlockStateDefinition: no properties. */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {}

    @Override
    public String toString() {
        Object id = ForgeRegistries.BLOCKS.getKey(this);
        return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }
}

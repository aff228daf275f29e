/* Stand-in for Minecraft's Player (1.20.1, SRG names): a player entity, in a game mode. */
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.OptionalInt;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    /** containerMenu: the menu open, or null. */
    public AbstractContainerMenu f_36096_;
    protected GameType gameMode = GameType.SURVIVAL;
    private final Inventory inventory = new Inventory(this);
    private int menuIds;
    private final GameProfile profile;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.profile = profile;
        m_20084_(profile.getId());
    }

    /** setItemInHand: the selected main slot or the offhand. */
    @Override
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.f_35974_.set(inventory.f_35977_, stack);
        else inventory.f_35976_.set(0, stack);
    }

    /** getItemInHand: the selected main slot or the offhand. */
    @Override
    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.m_36056_() : inventory.f_35976_.get(0);
    }

    /** getInventory */
    public Inventory m_150109_() { return inventory; }

    /** drop: the stack as an item entity at the player's feet. */
    public ItemEntity m_36176_(ItemStack stack, boolean throwRandomly) {
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20186_(), m_20189_(), stack);
        m_9236_().m_7967_(item);
        return item;
    }

    /** getGameProfile */
    public GameProfile m_36316_() { return profile; }

    /** openMenu: any open menu is closed first. */
    public OptionalInt m_5893_(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (f_36096_ != null) m_6915_();
        f_36096_ = provider.m_7208_(++menuIds, inventory, this);
        return f_36096_ == null ? OptionalInt.empty() : OptionalInt.of(f_36096_.f_38840_);
    }

    /** isSpectator */
    @Override
    public boolean m_5833_() { return gameMode == GameType.SPECTATOR; }

    /** isCreative */
    public boolean m_7500_() { return gameMode == GameType.CREATIVE; }

    /** closeContainer */
    public void m_6915_() {
        AbstractContainerMenu menu = f_36096_;
        f_36096_ = null;
        if (menu != null) menu.m_6877_(this);
    }
}

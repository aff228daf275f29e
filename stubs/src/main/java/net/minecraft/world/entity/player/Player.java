/* Stand-in for Minecraft's Player (1.20.1, SRG names): a player entity, in a game mode. */
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.OptionalInt;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    /** experienceLevel */
    public int f_36078_;
    /** totalExperience */
    public int f_36079_;
    /** experienceProgress */
    public float f_36080_;
    /** inventoryMenu */
    public final net.minecraft.world.inventory.InventoryMenu f_36095_ = new net.minecraft.world.inventory.InventoryMenu();
    /** containerMenu: the menu open; the inventory's own when no other is. */
    public AbstractContainerMenu f_36096_ = f_36095_;
    private final FoodData foodData = new FoodData();
    protected GameType gameMode = GameType.SURVIVAL;
    private final Inventory inventory = new Inventory(this);
    private int menuIds;
    private final GameProfile profile;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.profile = profile;
        m_20084_(profile.getId());
    }

    /** getAbilities */
    public Abilities m_150110_() { return abilities; }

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

    /** mayUseItemAt: whether the player may use the item on that face of the block. */
    public boolean m_36204_(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face, net.minecraft.world.item.ItemStack stack) { return true; }

    /** getGameProfile */
    public GameProfile m_36316_() { return profile; }

    /** startFallFlying */
    public void m_36320_() { setFallFlying(true); }

    /** stopFallFlying */
    public void m_36321_() { setFallFlying(false); }

    /** getFoodData */
    public FoodData m_36324_() { return foodData; }

    /** getCooldowns */
    public ItemCooldowns m_36335_() { return cooldowns; }

    /** causeFoodExhaustion */
    public void m_36399_(float amount) { foodData.m_38703_(amount); }
    /** interactOn: Forge's entity-interact event may cancel the use; else the entity is used. */
    public net.minecraft.world.InteractionResult m_36157_(net.minecraft.world.entity.Entity entity, InteractionHand hand) {
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract(this, hand, entity))) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        return entity.m_6096_(this, hand);
    }

    /** addItem: into the inventory; false when it does not fit. */
    public boolean m_36356_(ItemStack stack) { return inventory.m_36054_(stack); }

    /** displayClientMessage: players on a server are told; others ignore it. */
    public void m_5661_(Component message, boolean overlay) {}

    /** readAdditionalSaveData: inventory, ender chest, experience, food and game mode. */
    @Override
    protected void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7378_(tag);
        inventory.m_36035_(tag.m_128437_("Inventory", 10));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        enderChest.m_7797_(tag.m_128437_("EnderItems", 10));
        f_36078_ = tag.m_128451_("XpLevel");
        f_36080_ = tag.m_128457_("XpP");
        f_36079_ = tag.m_128451_("XpTotal");
        foodData.m_38715_(tag);
        gameMode = GameType.m_46393_(tag.m_128451_("playerGameType"));
    }

    /** addAdditionalSaveData: inventory, ender chest, experience, food and game mode. */
    @Override
    protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Inventory", inventory.m_36026_(new net.minecraft.nbt.ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128365_("EnderItems", enderChest.m_7927_());
        tag.m_128405_("XpLevel", f_36078_);
        tag.m_128350_("XpP", f_36080_);
        tag.m_128405_("XpTotal", f_36079_);
        foodData.m_38719_(tag);
        tag.m_128405_("playerGameType", gameMode.m_46392_());
    }

    /** isSleeping */
    public boolean m_5803_() { return false; }

    /** openMenu: any open menu is closed first. */
    public OptionalInt m_5893_(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (f_36096_ != f_36095_) m_6915_();
        f_36096_ = provider.m_7208_(++menuIds, inventory, this);
        return f_36096_ == null ? OptionalInt.empty() : OptionalInt.of(f_36096_.f_38840_);
    }

    /** isSpectator */
    @Override
    public boolean m_5833_() { return gameMode == GameType.SPECTATOR; }

    /** playNotifySound: heard by this player alone (the stand-in keeps nothing). */
    public void m_6330_(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {}

    /** giveExperienceLevels */
    public void m_6749_(int levels) { f_36078_ = Math.max(0, f_36078_ + levels); }

    /** onUpdateAbilities: the abilities are sent to the client. */
    public void m_6885_() {}

    /** canHarmPlayer */
    public boolean m_7099_(Player other) { return true; }

    /** isCreative */
    public boolean m_7500_() { return gameMode == GameType.CREATIVE; }

    /** tick: the living tick, then the item cooldowns count down one tick. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        cooldowns.m_41518_();
    }

    /** closeContainer */
    public void m_6915_() {
        AbstractContainerMenu menu = f_36096_;
        f_36096_ = f_36095_;
        if (menu != f_36095_) menu.m_6877_(this);
    }

    private net.minecraft.network.chat.Component displayName;
    private final net.minecraft.world.inventory.PlayerEnderChestContainer enderChest = new net.minecraft.world.inventory.PlayerEnderChestContainer();

    /** The game mode the player is in. */
    public GameType gameMode() { return gameMode; }

    /** getEnderChestInventory */
    public net.minecraft.world.inventory.PlayerEnderChestContainer m_36327_() { return enderChest; }

    /** getDisplayName: the name, as PlayerEvent.NameFormat last made it */
    @Override
    public Component m_5446_() {
        if (displayName == null) refreshDisplayName();
        return displayName;
    }

    /** giveExperiencePoints: PlayerXpEvent.XpChange may change or cancel the amount */
    public void m_6756_(int amount) {
        var change = new net.minecraftforge.event.entity.player.PlayerXpEvent.XpChange(this, amount);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(change)) return;
        f_36079_ += change.getAmount();
    }

    /** Forge: asks PlayerEvent.NameFormat for the display name again. */
    public void refreshDisplayName() {
        var format = new net.minecraftforge.event.entity.player.PlayerEvent.NameFormat(this, Component.m_237113_(profile.getName()));
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(format);
        displayName = format.getDisplayname();
    }
}

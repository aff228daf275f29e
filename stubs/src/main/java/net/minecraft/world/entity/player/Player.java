/* Stand-in for Minecraft's Player (1.20.1, SRG names): a player entity, in a game mode. */
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    /** The stacks the player dropped, oldest first (the host's record; no item entity is made). */
    public final java.util.List<net.minecraft.world.item.ItemStack> dropped = new java.util.ArrayList<>();
    protected GameType gameMode = GameType.SURVIVAL;
    private final Inventory inventory = new Inventory(this);
    private final GameProfile profile;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.profile = profile;
        m_20084_(profile.getId());
    }

    /** getInventory */
    public Inventory m_150109_() { return inventory; }

    /** drop(stack, includeThrowerName): recorded in dropped. */
    public net.minecraft.world.entity.Entity m_36176_(net.minecraft.world.item.ItemStack stack, boolean includeThrowerName) {
        if (!stack.m_41619_()) dropped.add(stack);
        return null;
    }

    /** getGameProfile */
    public GameProfile m_36316_() { return profile; }

    /** isSpectator */
    @Override
    public boolean m_5833_() { return gameMode == GameType.SPECTATOR; }

    /** isCreative */
    public boolean m_7500_() { return gameMode == GameType.CREATIVE; }
}

/* Stand-in for Minecraft's FishingHook (1.20.1, SRG names): a cast fishing line, owned by a player, with its luck and lure. */
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class FishingHook extends Entity {
    /** luck */
    private final int f_37096_;
    /** lureSpeed */
    private int f_37097_;
    private final Player owner;

    public FishingHook(Player owner, Level level, int luck, int lureSpeed) {
        super(EntityType.f_20533_, level);
        this.owner = owner;
        this.f_37096_ = luck;
        this.f_37097_ = lureSpeed;
        m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
    }

    /** getPlayerOwner */
    public Player m_37168_() { return owner; }
}

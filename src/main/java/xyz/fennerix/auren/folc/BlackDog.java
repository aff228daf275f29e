/*
 * A wolf subclass that exists only to stand and stare at one player, named by UUID through watch.
 * It is sent only to that player. Every server tick it counts down its life and removes itself
 * when the player is offline, in another level, closer than 8 or farther than 80 blocks, when day
 * comes, or when its time runs out. Its goals are reduced to looking at players, and its damage,
 * interaction, feeding, leashing, pushing, despawn and breeding overrides all refuse or do
 * nothing.
 */
package xyz.fennerix.auren.folc;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * <b>The Black Dog.</b>
 *
 * <p>A wolf that appears at night and fixes on a single player. Only that
 * player is sent the entity; it cannot be harmed, tamed, fed, leashed or
 * pushed, and it only watches. It fades when its time runs out, at daybreak,
 * when the player leaves the level, or when the player comes within 8 blocks
 * or goes beyond 80.</p>
 */
public final class BlackDog extends Wolf {

    /**
     * Stays null until watch is called. While null, no player is sent the entity, and the first
     * server tick removes it.
     */
    @Nullable
    private UUID watching;
    private int life = 1800; // ticks left before it fades

    public BlackDog(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
        m_20225_(true);
        m_20331_(true);
        m_21530_();
    }

    /** Set its quarry and how many ticks it stays. */
    public void watch(ServerPlayer player, int ticks) {
        // watch must be called before the dog is added to the level, otherwise it removes itself
        // on its first tick.
        watching = player.m_20148_();
        life = ticks;
    }

    @Override
    protected void m_8099_() {
        // Only looks at players: no movement or attack goals.
        this.f_21345_.m_25352_(1, new LookAtPlayerGoal(this, Player.class, 64.0F, 1.0F));
    }

    /** Only the watched player is sent this entity. */
    public boolean m_6459_(ServerPlayer player) {
        return watching != null && watching.equals(player.m_20148_());
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The fade checks and forced look run only on the server side.
        if (!(m_9236_() instanceof ServerLevel level)) return;
        // The player is looked up by UUID in the server's player list, so a disconnected player
        // gives null.
        ServerPlayer watched = watching == null ? null : level.m_7654_().m_6846_().m_11259_(watching);
        // Fades when the quarry is gone, the time is up, day has come, the quarry left the level,
        // or the quarry is closer than 8 or farther than 80 blocks.
        if (watched == null || --life <= 0 || !Folc.isNight(level) || watched.m_9236_() != level
                || m_20280_(watched) < 8.0 * 8.0 || m_20280_(watched) > 80.0 * 80.0) {
            m_146870_();
            return;
        }
        // The look is turned straight at the watched player each tick, on top of the look goal.
        m_21563_().m_24960_(watched, 30.0F, 30.0F);
    }

    // ---- it cannot be harmed ----
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Every damage source is refused, whatever the amount.
        return false;
    }

    // ---- it is not a pet, and it will not be led ----
    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // PASS leaves right-click to other handlers, so taming and feeding never begin.
        return InteractionResult.PASS;
    }

    @Override
    public boolean m_6898_(ItemStack stack) {
        return false;
    }

    @Override
    public boolean m_6573_(Player player) {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected void m_7324_(Entity other) {
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    protected boolean m_6125_() {
        return false;
    }

    @Override
    public boolean m_7848_(Animal other) {
        return false;
    }
}

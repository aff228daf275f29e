/*
 * A mob whose damage and interaction first pass through the Trials hooks. Only the "false" kind
 * can take damage, and right-clicking a "dead" shade with the main hand toggles who leads it.
 * While led, it paths toward its leader each server tick and reports that to Trials.shadeLed. A
 * shade discards itself when loaded from a save, so arena, kind and led never need to be restored.
 */
package xyz.fennerix.galdor.gods;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A shade met in a trial. A "dead" shade can be led by a player; only a "false"
 *  shade can be hurt. Shades do not survive being loaded again. */
public class TrialShade extends PathfinderMob {

    /** The arena this shade belongs to. */
    public String arena = "";
    /** What the shade is: "dead" shades can be led, "false" ones can be hurt. */
    public String kind = "dead";
    /** The player leading this shade, or null. */
    public UUID led;
    public boolean truthful;
    public TrialShade(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        // Sets 20 max health, 0.22 movement speed and 3 attack damage on top of the common mob
        // attributes.
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.22)
                .m_22268_(Attributes.f_22281_, 3.0);
    }

    public boolean m_142391_() {
        return false;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // the trial may take the blow; otherwise only false shades can be hurt
        if (!m_9236_().f_46443_ && source.m_7639_() instanceof ServerPlayer p) {
            // When Trials.shadeStruck handles a blow from a player on the server side, no damage
            // is taken whatever the kind.
            if (Trials.shadeStruck(this, p)) return false;
        }
        // For any kind other than "false", the short circuit means the normal damage code never
        // runs.
        return kind.equals("false") && super.m_6469_(source, amount);
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (!m_9236_().f_46443_ && player instanceof ServerPlayer p) {
            if (hand == InteractionHand.MAIN_HAND && kind.equals("dead")) {
                // Any player's main-hand click on a dead shade sets the leader to that player. A
                // click while someone already leads it clears the leader, whoever that leader was.
                led = led == null ? p.m_20148_() : null;
                return InteractionResult.CONSUME;
            }
        }
        return InteractionResult.PASS;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_ || led == null) return;
        // follow the leading player; let go once they are gone or more than 20 blocks away
        Player p = m_9236_().m_46003_(led);
        // 400 is 20 squared, because distanceToSqr returns squared distance. A missing or distant
        // leader is simply dropped.
        if (p == null || p.m_20280_(this) > 400) { led = null; return; }
        // The shade paths only when more than 2 blocks away, since 4 is 2 squared. Trials.shadeLed
        // is still told on every tick while it is led.
        if (p.m_20280_(this) > 4) m_21573_().m_5624_(p, 1.0);
        Trials.shadeLed(this, (ServerPlayer) p);
    }

    @Override
    public void m_7378_(CompoundTag t) {
        // a shade loaded from a save is removed at once
        m_146870_();
    }
}

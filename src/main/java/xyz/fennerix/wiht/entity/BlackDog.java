/*
 * Acts as a harmless stalker that keeps a set distance from the nearest player and times how long
 * that player stares at it. Each server tick it paths toward the player when farther than 18
 * blocks and stops when closer than 10. Every 5 ticks it tests that player's gaze, adding 5 to
 * their tally in watched while they stare and clearing it when they look away. At 60 the player
 * gets an omen message and a report, and the dog vanishes. It never loses health, and any hit from
 * a player makes it vanish.
 */
package xyz.fennerix.wiht.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import xyz.fennerix.wiht.AurenWiht;
import xyz.fennerix.wiht.Report;

/** A great black hound that never attacks: it follows the nearest player at a distance, and if
 *  stared at long enough it gives an ill omen and vanishes. HP 30. */
public class BlackDog extends Wiht {

    /**
     * Stare time per player UUID, in ticks, stepped by 5. Only the current nearest player is
     * tested, so a tally stays put while someone else is nearest.
     */
    private final Map<UUID, Integer> watched = new HashMap<>();

    public BlackDog(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override public String kind() { return "black_dog"; }

    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 30.0)
                .m_22268_(Attributes.f_22279_, 0.30)
                .m_22268_(Attributes.f_22277_, 48.0);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 32.0f, 1.0f));
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (!m_9236_().f_46443_ && source.m_7639_() instanceof Player) vanish();
        // Returning false for every source means it never loses health. Only player-caused hits
        // make it vanish; other damage is simply ignored.
        return false;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;
        if (!night() && f_19797_ > 40) { vanish(); return; }
        Player p = m_9236_().m_45930_(this, 48.0);
        if (p == null) return;
        double d = this.m_20270_(p);
        // Between 10 and 18 blocks neither branch runs, so whatever path it already has is kept.
        if (d > 18.0) this.m_21573_().m_5624_(p, 1.0);
        else if (d < 10.0) this.m_21573_().m_26573_();

        // the stare: a player within 24 blocks looking right at it adds up; looking away resets it
        if (f_19797_ % 5 == 0 && p instanceof ServerPlayer sp) {
            var look = sp.m_20252_(1.0f).m_82541_();
            // Aims from the player's eye to a point 0.6 above the dog's position. Both vectors are
            // unit length, so their dot product is the cosine of the angle between them.
            var to = this.m_20182_().m_82520_(0, 0.6, 0).m_82546_(sp.m_146892_()).m_82541_();
            // 0.96 is a cosine, a cone of about 16 degrees around the look direction. The gaze
            // also counts only within 24 blocks and when sp.m_142582_(this) holds.
            boolean staring = d < 24.0 && look.m_82526_(to) > 0.96 && sp.m_142582_(this);
            // merge starts the tally at 5 or adds 5 to it. Twelve staring checks in a row, 12 × 5
            // = 60 ticks, reach the threshold below.
            int s = staring ? watched.merge(sp.m_20148_(), 5, Integer::sum) : 0;
            if (!staring) watched.remove(sp.m_20148_());
            if (s >= 60) {
                sp.m_213846_(Component.m_237115_("auren_wiht.black_dog.omen")
                        .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
                Report.send(sp, "omen", Map.of());
                vanish();
            }
        }
    }

    @Override protected SoundEvent m_7515_() { return AurenWiht.sound("black_dog.growl"); }
    @Override public int m_8100_() { return 300; }
}

/*
 * A slow, armoured risen dead whose targeting favours one remembered player, the robber, whose
 * UUID is kept across saving and loading. Its target goals run in priority order: whatever hurt it
 * first, then the robber, then any player, but only while no robber is set. Once robber is
 * assigned, the third goal never matches anyone again.
 */
package xyz.fennerix.wiht.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import xyz.fennerix.wiht.AurenWiht;

/** A risen dead that hunts the player who robbed it; with no robber known it attacks any player.
 *  HP 40, attack 7. */
public class Draugr extends Wiht {

    /** The player who robbed it, if any. */
    public UUID robber;

    public Draugr(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override public String kind() { return "draugr"; }

    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22279_, 0.23)
                .m_22268_(Attributes.f_22281_, 7.0)
                .m_22268_(Attributes.f_22284_, 8.0)
                .m_22268_(Attributes.f_22277_, 40.0)
                .m_22268_(Attributes.f_22278_, 0.6);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0, true));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // whoever hurts it, then its robber, then any player if it has no robber
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        // The interval of 1 against 20, and false against true for the must-see flag, make the
        // robber search more eager than the any-player one below. The predicate compares UUIDs, so
        // it finds the robber again after the robber relogs.
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, 1, false,
                false, p -> p.m_20148_().equals(robber)));
        // robber is read on every test, so setting it later switches this goal off without
        // rebuilding the goals.
        f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, Player.class, 20, true,
                false, p -> robber == null));
    }

    @Override protected SoundEvent m_7515_() { return AurenWiht.sound("draugr.groan"); }
    @Override public int m_8100_() { return 240; }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Written only when set, so a draugr with no robber saves no Robber key.
        if (robber != null) tag.m_128362_("Robber", robber);
    }
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Without the key, robber keeps its current value, which is null for a freshly built
        // entity.
        if (tag.m_128403_("Robber")) robber = tag.m_128342_("Robber");
    }
}

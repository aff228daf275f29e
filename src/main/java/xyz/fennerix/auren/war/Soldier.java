/*
 * Defines a melee mob tied to one battle and one side by two strings. Those strings decide whom it
 * targets, whom it treats as an ally and whose damage it refuses. Targeting and the ally test
 * compare the strings directly against other soldiers and ask Battles about players. A fall is
 * reported to Battles on the server. The strings are written to and read back from the entity's
 * tag under fixed keys and start empty, so two soldiers never given values count as allies.
 */
package xyz.fennerix.auren.war;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A battle's soldier: a persistent melee mob that fights soldiers and players
 * of the other side in the same battle and never despawns. Its battle and side
 * are saved with it; sides of players come from {@link Battles}.
 */
public final class Soldier extends PathfinderMob {
    /** The battle this soldier fights in; saved with the entity. */
    String battle = "";
    /** The side this soldier fights for. */
    String side = "";

    public Soldier(EntityType<? extends Soldier> type, Level level) {
        super(type, level);
        m_21530_(); // persistence required
    }

    /**
     * Starts from PathfinderMob's base attributes and fixes five of them, returning the builder
     * itself rather than a built supplier.
     */
    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22281_, 3.0)
                .m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22277_, 40.0)
                .m_22268_(Attributes.f_22284_, 4.0);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        // Lower numbers are preferred by the goal selector, so floating outranks melee, and melee
        // outranks returning, strolling and looking.
        f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.1, true));
        f_21345_.m_25352_(2, new MoveTowardsRestrictionGoal(this, 1.0));
        f_21345_.m_25352_(3, new WaterAvoidingRandomStrollGoal(this, 0.8));
        f_21345_.m_25352_(4, new LookAtPlayerGoal(this, Player.class, 8.0F));
        // Retaliation is the first target choice, so whoever hurt the soldier is picked before an
        // enemy soldier or player.
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        // Soldiers of the other side in the same battle.
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Soldier.class, 10, true, false,
                other -> other instanceof Soldier s && s.battle.equals(this.battle) && !s.side.equals(this.side)));
        // Players are tried last, and whether a player counts as an enemy is left entirely to
        // Battles.enemyOf.
        f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                player -> Battles.enemyOf(this, (Player) player)));
    }

    /** Allies: soldiers of the same battle and side, and players on this side. */
    @Override
    public boolean m_7307_(Entity other) {
        if (other instanceof Soldier s) {
            // Both strings must match, so same-side soldiers of a different battle are not allies.
            return s.battle.equals(battle) && s.side.equals(side);
        }
        if (other instanceof Player p) {
            // The side Battles reports is compared with equals, so sideOf must return a non-null
            // string here.
            return Battles.sideOf(battle, p).equals(side);
        }
        // Any other entity falls back to the inherited ally rule.
        return super.m_7307_(other);
    }

    /** Allies cannot hurt this soldier. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only a living entity from m_7639_ that m_7307_ counts as an ally is refused; any other
        // damage goes through the inherited handling.
        if (source.m_7639_() instanceof LivingEntity attacker && m_7307_(attacker)) {
            return false;
        }
        return super.m_6469_(source, amount);
    }

    /** Never despawns when far from players. */
    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    /** Reports the death to {@link Battles} on the server, unless already dead or removed. */
    @Override
    public void m_6667_(DamageSource source) {
        // Only the server reports, and the report is made before the inherited handling runs.
        if (!m_9236_().f_46443_ && !f_20890_ && !m_213877_()) Battles.npcFell(battle, side);
        super.m_6667_(source);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // These keys must match the ones read back in m_7378_.
        tag.m_128359_("AurenBattle", battle);
        tag.m_128359_("AurenSide", side);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        battle = tag.m_128461_("AurenBattle");
        side = tag.m_128461_("AurenSide");
    }
}

/*
 * The entity for a called god's echo. It carries the god id, colour, leaving counter and anger as
 * synced data, so clients can draw dust and departure particles. On the server it counts its life
 * and delegates to Trials when it is a trial echo. Otherwise it looks at its caller and departs
 * once its configured time runs out. Damage, death, interaction and loading are all overridden so
 * the echo never dies normally and is never restored from a save. Clicks lead to Dealings.open or
 * Trials.interact.
 */
package xyz.fennerix.galdor.gods;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import xyz.fennerix.galdor.GaldorConfig;

/**
 * The echo of a called god. It takes no harm outside trials and never dies: when it would,
 * it departs angry instead. It is not saved with the world.
 */
public class EchoEntity extends PathfinderMob {

    /**
     * These four values are synced to clients. LEAVING is 0 while the echo is present and counts
     * up once depart() starts.
     */
    static final EntityDataAccessor<String> GOD = SynchedEntityData.m_135353_(EchoEntity.class,
            EntityDataSerializers.f_135030_);
    static final EntityDataAccessor<Integer> COLOUR = SynchedEntityData.m_135353_(EchoEntity.class,
            EntityDataSerializers.f_135028_);
    static final EntityDataAccessor<Integer> LEAVING = SynchedEntityData.m_135353_(EchoEntity.class,
            EntityDataSerializers.f_135028_);
    static final EntityDataAccessor<Boolean> ANGRY = SynchedEntityData.m_135353_(EchoEntity.class,
            EntityDataSerializers.f_135035_);

    /**
     * The caller is the only player Dealings lets deal with this echo, and the one it turns to
     * look at.
     */
    public UUID caller;
    public String arena = "";   // the trial arena id, for trial echoes
    public int life;            // ticks alive
    public boolean trial;       // a trial echo: hits go through Trials
    public boolean satisfied;   // which ending when this trial ends
    public float faint = 1f;    // how strongly the echo came; below 0.6 it is tired

    public EchoEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        m_21530_();
        f_19811_ = true;
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder attributes() {
        // 400 is the base max health. Calling rescales it by faint for every called echo.
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 400.0)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22281_, 6.0)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22277_, 32.0);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // An echo built without set() reads as god "" with the default colour.
        f_19804_.m_135372_(GOD, "");
        f_19804_.m_135372_(COLOUR, 0xD9B44A);
        f_19804_.m_135372_(LEAVING, 0);
        f_19804_.m_135372_(ANGRY, false);
    }

    public String god() { return f_19804_.m_135370_(GOD); }
    public int colour() { return f_19804_.m_135370_(COLOUR); }
    public int leaving() { return f_19804_.m_135370_(LEAVING); }
    public boolean angry() { return f_19804_.m_135370_(ANGRY); }

    public void set(String god, int colour) {
        f_19804_.m_135381_(GOD, god);
        f_19804_.m_135381_(COLOUR, colour);
    }

    /** Begin the way out: peaceful echoes drift up, angry ones stay where they are. */
    public void depart(boolean angry) {
        // A second depart() is ignored, so the first call decides whether the echo leaves angry.
        if (leaving() > 0) return;
        f_19804_.m_135381_(ANGRY, angry);
        f_19804_.m_135381_(LEAVING, 1);
    }

    public boolean m_142391_() { return false; }
    @Override public boolean m_6094_() { return false; }   // cannot be pushed

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Clients, echoes outside a trial and departing echoes ignore every hit.
        if (m_9236_().f_46443_ || !trial || leaving() > 0) return false;
        // In a trial, a hit that would bring it to 1 health or below disperses it instead.
        boolean struck = Trials.struck(this, source, amount);
        if (!struck) return false;
        float after = m_21223_() - amount;
        // Health 10 and a hit of 9 leave 1, so health is pinned at 1 and Trials.dispersed runs
        // instead of damage. A hit of 5 leaves 5 and goes through normally.
        if (after <= 1) { m_21153_(1); Trials.dispersed(this); return true; }
        return super.m_6469_(source, amount);
    }

    @Override
    public void m_6667_(DamageSource source) {
        // Health goes back to 1 and the echo leaves angry on the server.
        m_21153_(1);                             // it does not die; it leaves angry
        if (!m_9236_().f_46443_) depart(true);
    }

    @Override
    protected net.minecraft.world.InteractionResult m_6071_(Player player,
                                                            net.minecraft.world.InteractionHand hand) {
        // Main hand only, so one click opens the dialogue once.
        if (!m_9236_().f_46443_ && hand == net.minecraft.world.InteractionHand.MAIN_HAND
                && player instanceof ServerPlayer p) {
            // In a trial, Trials decides whether the click was used. PASS lets other handling
            // proceed.
            if (trial) return Trials.interact(this, p)
                    ? net.minecraft.world.InteractionResult.CONSUME
                    : net.minecraft.world.InteractionResult.PASS;
            Dealings.open(p, this);
            return net.minecraft.world.InteractionResult.CONSUME;
        }
        // Client-side and off-hand clicks report SUCCESS without opening anything.
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) {
            // Particles are spawned every other tick, on the client only.
            if (f_19797_ % 2 == 0) {
                // Dust in the god's colour.
                int c = colour();
                // The colour is split into bytes. 0x7FA0C8 gives 127/255, 160/255 and 200/255.
                var col = new org.joml.Vector3f(((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f);
                m_9236_().m_7106_(new net.minecraft.core.particles.DustParticleOptions(col, 1.4f),
                        m_20208_(0.8), m_20187_(), m_20262_(0.8), 0, 0.02, 0);
                if (leaving() > 0) {
                    m_9236_().m_7106_(angry() ? net.minecraft.core.particles.ParticleTypes.f_123755_
                            : net.minecraft.core.particles.ParticleTypes.f_123810_,
                            m_20208_(1), m_20187_(), m_20262_(1), 0, angry() ? 0.01 : 0.12, 0);
                }
            }
            return;
        }
        // Only the server counts life.
        life++;
        if (leaving() > 0) {
            // depart() sets the counter to 1, and the echo is removed on the tick it reaches 61,
            // about 60 ticks later.
            f_19804_.m_135381_(LEAVING, leaving() + 1);
            m_20334_(0, angry() ? 0 : 0.05, 0); // gods go up; the angry ones stand where they are
            if (leaving() > 60) { m_146870_(); Dealings.forget(this); }     // then they are simply gone, stock and all
            return;
        }
        // Trial echoes skip the timeout and the look-at-caller step. Trials drives them.
        if (trial) {
            Trials.tick(this);
            return;
        }
        // ECHO_SECONDS times 20 gives ticks. At 60 seconds the echo departs peacefully after tick
        // 1200.
        if (life > GaldorConfig.ECHO_SECONDS.get() * 20) { depart(false); return; } // its time is up
        // Once a second, look at the caller.
        if (life % 20 == 0 && caller != null) {
            // The caller is looked up by UUID among online players. If the caller is offline, the
            // look is skipped.
            var p = ((ServerLevel) m_9236_()).m_7654_().m_6846_().m_11259_(caller);
            if (p != null) m_21563_().m_148051_(p);
        }
    }

    /**
     * Nothing is written, and a loaded echo removes itself.
     */
    @Override
    public void m_7380_(CompoundTag t) {}

    // Echoes are not kept across saves: a loaded one is removed.
    @Override
    public void m_7378_(CompoundTag t) { m_146870_(); }
}

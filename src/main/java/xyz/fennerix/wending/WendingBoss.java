/*
 * A boss mob whose behaviour is delegated to a brain and a definition that Bosses looks up by the
 * entity type's registry path. Each server tick it first drops itself if its arena is gone, then
 * updates the boss bar, and then either runs the vanish sequence or raises its phase as health
 * crosses the definition's thresholds before ticking the brain. Phase and the current action are
 * synced entity data, so the client's GeckoLib controllers can pick animations from them. Damage,
 * death and right-click interaction are routed through Bosses. The bar is shown only to players
 * inside the arena.
 */
package xyz.fennerix.wending;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

// One configurable boss entity; its behaviour comes from its Bosses definition and brain.
// Idle/walk loop by state; named actions play on a separate triggerable controller.
public final class WendingBoss extends Monster implements GeoEntity {
    /**
     * Synced to clients, where phase() is also read by the animation controller.
     */
    static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.m_135353_(WendingBoss.class, EntityDataSerializers.f_135028_);
    /**
     * Holds the last action as "name#tick", so two identical actions in a row still count as a
     * change.
     */
    static final EntityDataAccessor<String> ACTION =
            SynchedEntityData.m_135353_(WendingBoss.class, EntityDataSerializers.f_135030_);
    static final EntityDataAccessor<Boolean> ENDING =
            SynchedEntityData.m_135353_(WendingBoss.class, EntityDataSerializers.f_135035_);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Empty means unbound. The first server tick removes an unbound boss.
     */
    public String arena = "";
    // Brain scratch: named timers (game-time deadlines) and a free-form memo map.
    public final Map<String, Long> timers = new HashMap<>();
    public final Map<String, Object> memo = new HashMap<>();
    /**
     * Null until makeBar runs. Every use below checks for null.
     */
    ServerBossEvent bar;
    /**
     * Once set, damage is refused, death and interaction handlers skip Bosses, tick runs only the
     * vanish step, and the main animation holds "death".
     */
    public boolean ending;

    public WendingBoss(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // No experience reward, and persistence is required so the boss is not despawned with
        // ordinary mobs.
        this.f_21364_ = 0;
        m_21530_();
    }

    public String bossId() {
        // Only the path of the type's id is used, so definitions are keyed without a namespace.
        return EntityType.m_20613_(m_6095_()).m_135815_();
    }

    public Bosses.Def def() {
        return Bosses.def(bossId());
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // All synced values need defaults here, before any read of phase(), ACTION or ENDING.
        f_19804_.m_135372_(PHASE, 0);
        f_19804_.m_135372_(ACTION, "");
        f_19804_.m_135372_(ENDING, false);
    }

    public int phase() {
        return f_19804_.m_135370_(PHASE);
    }

    void setPhase(int phase) {
        f_19804_.m_135381_(PHASE, phase);
    }

    // Brains call this to play a staged action by name.
    public void act(String action) {
        f_19804_.m_135381_(ACTION, action + "#" + f_19797_); // tick count makes repeats visible to clients
        triggerAnim("action", action);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(1, new FloatGoal(this));
        // Melee only while the brain allows it.
        f_21345_.m_25352_(3, new MeleeAttackGoal(this, 1.0, true) {
            @Override
            public boolean m_8036_() {
                // The brain is asked each time the goal tries to start, so it can hold melee off
                // during staged moves.
                return Bosses.brain(WendingBoss.this).melee() && super.m_8036_();
            }
        });
        f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 24.0f));
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        // Targets only players inside the arena.
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                e -> e instanceof ServerPlayer p && Arenas.inside(arena, p)));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Everything below runs on the server only; clients just animate from the synced data.
        if (m_9236_().f_46443_) return;
        if (arena.isEmpty() || !Arenas.active(this)) {
            // Also covers a saved boss whose arena is no longer active after a reload.
            m_146870_(); // unbound shells of dead arenas clean themselves up
            return;
        }
        if (bar != null) bar.m_142711_(m_21223_() / m_21233_());
        if (ending) {
            f_19804_.m_135381_(ENDING, true);
            Bosses.tickVanish(this);
            return;
        }
        Bosses.Def def = def();
        // Without a definition the boss keeps its bar but has no phases and no brain ticks.
        if (def == null) return;
        int phase = 0;
        float frac = m_21223_() / m_21233_();
        for (int i = 0; i < def.phases().size(); i++) {
            // The last threshold the health fraction is at or under wins. Example: thresholds
            // [0.66, 0.33] with frac 0.5 give phase 1, and frac 0.2 gives 2.
            if (frac <= def.phases().get(i)) phase = i + 1;
        }
        // Phases only go up, so healing never lowers them. A jump from 0 to 2 calls the brain's
        // phase hook once, with 2.
        if (phase > phase()) {
            setPhase(phase);
            Bosses.brain(this).phase(this, phase);
        }
        Bosses.brain(this).tick(this);
    }

    // Brain cadence helper: true at most once per `ticks` per named timer.
    public boolean ready(String timer, int ticks) {
        long now = m_9236_().m_46467_();
        // A timer that has never been set reads 0, so the first call is ready. Example:
        // ready("slam", 40) at time 100 sets 140; a call at 120 gives false, and a call at 140
        // gives true.
        if (timers.getOrDefault(timer, 0L) > now) return false;
        timers.put(timer, now + ticks);
        return true;
    }

    // The brain may rescale or cancel incoming damage.
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (ending) return false;
        float changed = Bosses.brain(this).hurt(this, source, amount);
        // A brain result of zero or less cancels the hit, and the brain's amount replaces the
        // original.
        return changed > 0 && super.m_6469_(source, changed);
    }

    @Override
    public void m_6667_(DamageSource source) {
        if (!m_9236_().f_46443_ && !ending) {
            // The killer is credited only if it is a server player; otherwise null is passed.
            Bosses.defeated(this, source.m_7639_() instanceof ServerPlayer p ? p : null, "slain");
        }
        super.m_6667_(source);
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // CONSUME stops the normal interaction once Bosses has handled the click.
        if (player instanceof ServerPlayer p && !ending && Bosses.interact(this, p, hand)) {
            return InteractionResult.CONSUME;
        }
        return super.m_6071_(player, hand);
    }

    @Override
    public boolean m_6785_(double distance) {
        // The boss is never removed for being far from players.
        return false;
    }

    // Only players inside the arena get the bar and its phase notches.
    @Override
    public void m_6457_(ServerPlayer p) {
        super.m_6457_(p);
        // Only players inside the arena when tracking starts are added; a player who walks in
        // later is not added here.
        if (bar != null && Arenas.inside(arena, p)) {
            bar.m_6543_(p);
            Bosses.Def def = def();
            if (def != null) {
                float[] notches = new float[def.phases().size()];
                // The notches are the definition's phase thresholds, in the same order as
                // phases().
                for (int i = 0; i < notches.length; i++) notches[i] = def.phases().get(i);
                Presentation.bossBar(p, bar.m_18860_(), def.bar(), notches);
            }
        }
    }

    @Override
    public void m_6452_(ServerPlayer p) {
        super.m_6452_(p);
        // Removal is unconditional, so a player who was never added is harmless.
        if (bar != null) bar.m_6539_(p);
    }

    void makeBar() {
        bar = new ServerBossEvent(
                Component.m_237115_("entity.auren_wending." + bossId()),
                BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.NOTCHED_10);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Clears the bar's viewers before the entity goes away, so no client keeps a stale bar.
        if (bar != null) bar.m_7706_();
        super.m_142687_(reason);
    }

    @Override
    public void m_7380_(CompoundTag t) {
        super.m_7380_(t);
        // Saving the arena keeps the boss bound across chunk unloads and restarts. A tag with no
        // arena reads back as empty, and that boss is discarded.
        t.m_128359_("arena", arena);
    }

    @Override
    public void m_7378_(CompoundTag t) {
        super.m_7378_(t);
        arena = t.m_128461_("arena");
    }

    // Controllers key off STATE (moving / phase); actions play one-shots by name.
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Six ticks of blend between idle, walk and death.
        controllers.add(new AnimationController<>(this, "main", 6, state -> {
            if (ending || f_19804_.m_135370_(ENDING)) return state.setAndContinue(RawAnimation.begin().thenPlayAndHold("death"));
            return state.setAndContinue(state.isMoving()
                    ? RawAnimation.begin().thenLoop("walk")
                    : RawAnimation.begin().thenLoop("idle"));
        }));
        // The default state is stop, so this controller plays only when act triggers one of the
        // names registered below.
        AnimationController<WendingBoss> action = new AnimationController<>(this, "action", 2, state -> PlayState.STOP);
        for (String a : List.of("attack", "cast", "summon", "roar", "phase")) {
            action.triggerableAnim(a, RawAnimation.begin().thenPlay(a));
        }
        controllers.add(action);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        // The single cache created at construction, which GeckoLib uses for this entity's
        // animation state.
        return cache;
    }
}

/*
 * A single monster class that plays several foes, picking its goals, targeting, ticking, damage
 * and interactions by comparing kind() against fixed names. wants() decides which players the
 * targeting goal accepts, and it reads character and stone records from State. The tick method
 * removes summoned foes whose arena is gone, then runs one per-kind behaviour. The summoned flag
 * and arena name are saved and loaded with the entity, so the arena check still works after a
 * reload. Two GeckoLib controllers drive animation: a looping walk/idle controller, and an action
 * controller that plays only when triggered.
 */
package xyz.fennerix.wending;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class LesserFoe extends Monster implements GeoEntity {
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	public boolean summoned;
	public String arena = "";
	private int stutter;
	/**
	 * kind() is read here in the constructor, so every per-kind setting depends on the entity type
	 * given to super; captive gets 0 for f_21364_ and every other kind gets 3.
	 */
	public LesserFoe(EntityType<? extends Monster> t, Level l) { super(t, l); f_21364_ = kind().equals("captive") ? 0 : 3; if (kind().equals("ash_raven") || kind().equals("glyph_wraith")) m_20242_(true); }
	/**
	 * Every kind check in this class compares this string against literal names, so a new
	 * registered type that matches none of them falls through to the default branches everywhere.
	 */
	public String kind() { return EntityType.m_20613_(m_6095_()).m_135815_(); }
	/**
	 * Captives only float and look at players; mother_fragment gets no melee goal; chalk_hound
	 * chases at speed 1.3 instead of 1.0.
	 */
	protected void m_8099_() {
		String k = kind(); f_21345_.m_25352_(1, new FloatGoal(this));
		if (k.equals("captive")) f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 8.0F));
		else {
			if (!k.equals("mother_fragment")) f_21345_.m_25352_(3, new MeleeAttackGoal(this, k.equals("chalk_hound") ? 1.3 : 1.0, false));
			f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.8)); f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 12.0F));
			// The targeting predicate runs wants() on every candidate, so any player who is not a
			// ServerPlayer is never chosen as a target.
			f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false, e -> e instanceof ServerPlayer p && wants(p)));
		}
	}
	boolean wants(ServerPlayer p) {
		// Players who pass either of the first two checks or have no character are attacked by
		// every kind except ash_raven and field_clerk, which never target them.
		if (p.m_7500_() || p.m_5833_() || Mana.id(p) == null) return !kind().equals("ash_raven") && !kind().equals("field_clerk");
		CompoundTag s = State.get(p.f_8924_).characters.get(Mana.id(p));
		return switch (kind()) {
			// The raven targets a player only if some stack in the m_150109_().f_35974_ list has a
			// stone id whose State record has "life" set; stacks without an id or without a record
			// are skipped.
			case "ash_raven" -> p.m_150109_().f_35974_.stream().anyMatch(st -> { UUID id = Wyrdstones.id(st); CompoundTag r = id == null ? null : State.get(p.f_8924_).stones.get(id); return r != null && r.m_128471_("life"); });
			// The clerk targets characters that have at least one formula and no licence; a
			// missing character record means no target.
			case "field_clerk" -> s != null && !State.strings(s, "formulas").isEmpty() && !s.m_128471_("licence");
			// A tolled character is left alone unless it is the entity returned by m_21188_(); a
			// missing character record counts as a target.
			case "miswrought" -> s == null || !Wake.road(s).equals("tolled") || m_21188_() == p;
			default -> true;
		};
	}
	@Override public void m_8119_() {
		super.m_8119_(); if (m_9236_().f_46443_) return;
		// A summoned foe with an empty arena name, or whose arena is no longer active, is removed
		// at once, so it never outlives its arena and a summoned foe loaded without an arena name
		// goes on the next tick.
		if (summoned && (arena.isEmpty() || !Arenas.activeArena(m_9236_(), arena))) { m_146870_(); return; }
		switch (kind()) {
			// stutter counts down once per tick and is reset to 10 + 0..39, so between 10 and 49
			// ticks; at each reset there is a 1 in 4 chance to stop navigation, zero the
			// horizontal motion while keeping the vertical one, and play the voice at pitch 0.6 to
			// 0.9.
			case "miswrought" -> { if (--stutter <= 0) { stutter = 10 + f_19796_.m_188503_(40); if (f_19796_.m_188503_(4) == 0) { m_21573_().m_26573_(); m_20334_(0, m_20184_().f_82480_, 0); m_5496_(Sounds.MISWROUGHT_VOICE.get(), 0.6F, 0.6F + f_19796_.m_188501_() * 0.3F); } } }
			// Every 60 ticks, when the target passes m_142582_ and its m_20280_ value is under
			// 256, it takes 3 damage and gets one of four effects for 60 ticks; 11 particles go at
			// i/10 for i = 0..10 along the line between points one block above each entity. On
			// every tick with a target, vertical motion also shifts by 0.02 toward 1.5 above the
			// target's m_20186_().
			case "glyph_wraith" -> { LivingEntity t = m_5448_(); if (t != null && f_19797_ % 60 == 0 && m_142582_(t) && m_20280_(t) < 256) { t.m_6469_(m_269291_().m_269104_(this, this), 3); MobEffect[] wrong = {MobEffects.f_19597_, MobEffects.f_19613_, MobEffects.f_19604_, MobEffects.f_19620_}; t.m_7292_(new MobEffectInstance(wrong[f_19796_.m_188503_(wrong.length)], 60)); m_5496_(Sounds.WRAITH_VOICE.get(), 0.8F, 1.0F); if (m_9236_() instanceof ServerLevel sl) for (int i = 0; i <= 10; i++) { Vec3 v = m_20182_().m_82520_(0, 1, 0).m_165921_(t.m_20182_().m_82520_(0, 1, 0), i / 10.0); sl.m_8767_(ParticleTypes.f_123809_, v.f_82479_, v.f_82480_, v.f_82481_, 1, 0, 0, 0, 0); } } if (t != null) { double dy = t.m_20186_() + 1.5 - m_20186_(); m_20256_(m_20184_().m_82520_(0, Math.signum(dy) * 0.02, 0)); } }
			// Each tick keeps 90% of the motion and adds a 0.12-long push toward a point 1.4 above
			// the target, so with a steady heading the speed tends toward 0.12 / (1 − 0.9) = 1.2;
			// the call sound plays every 100 ticks, with or without a target.
			case "ash_raven" -> { LivingEntity t = m_5448_(); if (t != null) { Vec3 to = t.m_20182_().m_82520_(0, 1.4, 0).m_82546_(m_20182_()).m_82541_().m_82490_(0.12); m_20256_(m_20184_().m_82490_(0.9).m_82549_(to)); } if (f_19797_ % 100 == 0) m_5496_(Sounds.RAVEN_CALL.get(), 0.6F, 1.0F); }
			// The demand is sent only while the target is a ServerPlayer, every 200 ticks of this
			// entity's own tick counter.
			case "field_clerk" -> { LivingEntity t = m_5448_(); if (t instanceof ServerPlayer p && f_19797_ % 200 == 0) p.m_5661_(Component.m_237115_("auren_wending.clerk.demand"), true); }
			default -> {}
		}
	}
	// Only stilling damage hurts the mother fragment at full strength.
	@Override public boolean m_6469_(DamageSource source, float amount) { if (kind().equals("captive")) return false; if (kind().equals("mother_fragment") && !source.m_276093_(Bosses.STILLED)) amount *= 0.1F; return super.m_6469_(source, amount); }
	/**
	 * Using a captive hands it to Bosses.freeCaptive and returns CONSUME, so the default
	 * interaction does not run; other kinds and non-server players fall through to super.
	 */
	@Override protected InteractionResult m_6071_(Player player, InteractionHand hand) { if (kind().equals("captive") && player instanceof ServerPlayer p) { Bosses.freeCaptive(this, p); return InteractionResult.CONSUME; } return super.m_6071_(player, hand); }
	/**
	 * Returns false for every distance argument.
	 */
	public boolean m_6785_(double d) { return false; }
	/**
	 * Summoned foes always return false here; others defer to super.
	 */
	public boolean m_142391_() { return !summoned && super.m_142391_(); }
	public void m_7380_(CompoundTag t) { super.m_7380_(t); t.m_128379_("summoned", summoned); t.m_128359_("arena", arena); }
	/**
	 * Missing keys read back as false and "", so a tag without these keys loads as an unsummoned
	 * foe.
	 */
	public void m_7378_(CompoundTag t) { super.m_7378_(t); summoned = t.m_128471_("summoned"); arena = t.m_128461_("arena"); }
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// Loops walk while moving and idle otherwise, with a 4-tick transition.
		controllers.add(new AnimationController<>(this, "main", 4, state -> state.setAndContinue(state.isMoving() ? RawAnimation.begin().thenLoop("walk") : RawAnimation.begin().thenLoop("idle"))));
		// The action controller's handler always answers STOP, so it plays nothing until
		// triggerAnim starts "attack".
		AnimationController<LesserFoe> action = new AnimationController<>(this, "action", 2, state -> PlayState.STOP); action.triggerableAnim("attack", RawAnimation.begin().thenPlay("attack")); controllers.add(action);
	}
	/**
	 * The attack animation is triggered before super runs, so it plays even when the hit itself
	 * fails.
	 */
	@Override public boolean m_7327_(Entity target) { triggerAnim("action", "attack"); return super.m_7327_(target); }
	public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}

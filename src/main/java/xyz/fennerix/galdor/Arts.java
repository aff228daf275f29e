/*
 * Runs a player's lineage arts in a fixed order. use picks the art by slot and stage, checks the
 * cooldown, asks can whether there is anything to act on, spends mana, and only then calls perform
 * and starts the cooldown. The targeting helpers cast rays from the eye or search for standable
 * ground. can and perform call them with the same reaches, so perform relies on the non-null
 * results that can has just confirmed. The passive arts run from tick, onHurt and onDeath, and
 * venom links use to onHurt through a shared per-player window. Cooldown and venom state live only
 * in static maps keyed by player UUID, and forget clears them.
 */
package xyz.fennerix.galdor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * Lineage arts: the secondary talent, gated by stage and paid for in mana.
 *
 * All of this is server-side: particles and sounds replicate, so nothing here
 * needs the network channel.
 */
public final class Arts {
    private Arts() {}

    /**
     * Maps player UUID to art name to the tick at which that art may be used again; a missing
     * entry means the art is ready.
     */
    private static final Map<UUID, Map<String, Long>> cooldowns = new HashMap<>();
    /**
     * Maps player UUID to the tick at which that player's venom window ends; onHurt removes the
     * entry only when it finds it expired.
     */
    private static final Map<UUID, Long> venom = new HashMap<>();

    // Cooldowns in ticks, by art.
    private static final Map<String, Integer> COOLDOWN_TICKS = Map.ofEntries(
            Map.entry("staff_strike", 60), Map.entry("raise_earth", 400),
            Map.entry("mend", 200), Map.entry("blink", 100),
            Map.entry("two_point_door", 200), Map.entry("shadow_step", 160),
            Map.entry("frost_ember", 80), Map.entry("cold_fire_ring", 500),
            Map.entry("call_rain", 12000), Map.entry("call_lightning", 300),
            Map.entry("venom", 400), Map.entry("slowing_gaze", 300));

    public static void use(ServerPlayer p, int which) {
        // Arts need both the arts and the lineages switches on.
        if (!GaldorConfig.ARTS.get() || !GaldorConfig.LINEAGES.get()) return;
        if (!Data.sound() || p.m_5833_() || !p.m_6084_()) return;
        xyz.fennerix.auren.soul.Souls.Soul s = Souls.of(p);
        Data.Lineage line = Souls.line(p);
        if (s == null || line == null) return;

        // Slot 1 is the first art and needs stage 2; any other slot is the second art and needs
        // stage 4, so a stage-3 player can only use slot 1.
        String art = which == 1 ? line.firstArt : line.secondArt;
        int needed = which == 1 ? 2 : 4;
        if (art.isEmpty() || s.stage < needed) {
            p.m_5661_(Component.m_237115_("auren_galdor.art.silent")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        if (art.equals("ash_rise") || art.equals("blood_rage")) return; // passives: handled in tick and onDeath

        // The current tick, read from the level; cooldown entries are stored on the same count.
        long now = p.m_9236_().m_46467_();
        var mine = cooldowns.computeIfAbsent(p.m_20148_(), k -> new HashMap<>());
        // An entry equal to now counts as ready: with a 60-tick cooldown set at tick 1000, the art
        // fires again at tick 1060.
        if (mine.getOrDefault(art, 0L) > now) {
            p.m_5661_(Component.m_237115_("auren_galdor.art.spent")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }

        if (!can(p, art)) {
            p.m_5661_(Component.m_237115_("auren_galdor.art.nothing")
                    .m_130940_(ChatFormatting.GRAY), true);
            return; // nothing to fire at; no mana is spent
        }
        // Arts missing from Data.artCosts cost 30 mana.
        if (!Mana.spend(p, Data.artCosts.getOrDefault(art, 30.0))) {
            p.m_5661_(Component.m_237115_("auren_galdor.art.dry")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }

        perform(p, s, art);
        // The cooldown starts only after perform returns; arts missing from COOLDOWN_TICKS wait
        // 100 ticks.
        mine.put(art, now + COOLDOWN_TICKS.getOrDefault(art, 100));
    }

    /** Clears a player's cooldowns and venom window. */
    public static void forget(ServerPlayer p) {
        cooldowns.remove(p.m_20148_());
        venom.remove(p.m_20148_());
    }

    // ── targeting ───────────────────────────────────────────────────────────

    @Nullable private static LivingEntity target(ServerPlayer p, double reach) {
        // Looks along the look direction for reach blocks, stopping at the first colliding block
        // so that nothing behind a wall is picked.
        Vec3 eye = p.m_146892_();
        Vec3 end = eye.m_82549_(p.m_20154_().m_82490_(reach));
        BlockHitResult wall = p.m_9236_().m_45547_(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        if (wall.m_6662_() != HitResult.Type.MISS) end = wall.m_82450_();
        // Picks the living, non-spectating entity other than the caster whose box, grown by 0.3,
        // the segment crosses; the search box is the segment's bounds grown by 1.0.
        EntityHitResult hit = ProjectileUtil.m_150175_(p.m_9236_(), p, eye, end,
                new AABB(eye, end).m_82400_(1.0),
                e -> e instanceof LivingEntity && e.m_6084_() && !e.m_5833_() && e != p, 0.3f);
        return hit != null && hit.m_82443_() instanceof LivingEntity l ? l : null;
    }

    @Nullable private static BlockPos lookedBlock(ServerPlayer p, double reach) {
        Vec3 eye = p.m_146892_();
        BlockHitResult hit = p.m_9236_().m_45547_(new ClipContext(eye,
                eye.m_82549_(p.m_20154_().m_82490_(reach)), ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, p));
        // Uses outline shapes rather than colliders, so blocks with no collision still count as
        // looked at.
        return hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82425_() : null;
    }

    /** The furthest standable spot along the look, at least two blocks out, searching a few blocks down. */
    @Nullable private static Vec3 landing(ServerPlayer p, double reach) {
        Vec3 eye = p.m_146892_();
        Vec3 look = p.m_20154_();
        BlockHitResult wall = p.m_9236_().m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(reach)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // Stops 0.6 short of a wall so the landing is not inside it. Example: reach 8 and a wall
        // 5.0 away gives far 4.4, so samples run 4.4, 3.9, 3.4, 2.9, 2.4 and stop below 2.0.
        double far = wall.m_6662_() == HitResult.Type.MISS
                ? reach : Math.max(0.0, wall.m_82450_().m_82554_(eye) - 0.6);
        for (double d = far; d >= 2.0; d -= 0.5) {
            Vec3 at = eye.m_82549_(look.m_82490_(d));
            // The sampled point is at eye height, so the search starts one block below it and
            // checks it and the three blocks under it, the nearest first.
            BlockPos feet = BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 1.0, at.f_82481_);
            for (int down = 0; down < 4; down++) {
                BlockPos f = feet.m_6625_(down);
                if (standable(p.m_284548_(), f)) return new Vec3(f.m_123341_() + 0.5, f.m_123342_(), f.m_123343_() + 0.5);
            }
        }
        return null;
    }

    /**
     * The feet and head blocks must pass the same shape test that the block below must fail, so a
     * body fits over a floor; the level's m_6857_ check must also accept the spot.
     */
    private static boolean standable(ServerLevel level, BlockPos feet) {
        return level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()
                && !level.m_8055_(feet.m_7495_()).m_60812_(level, feet.m_7495_()).m_83281_()
                && level.m_6857_().m_61937_(feet);
    }

    /**
     * Block light must be 7 or less, and the spot also needs either the level's m_46462_ check or
     * sky light of 7 or less.
     */
    private static boolean dark(ServerPlayer p, BlockPos at) {
        return p.m_9236_().m_45517_(LightLayer.BLOCK, at) <= 7
                && (p.m_9236_().m_46462_() || p.m_9236_().m_45517_(LightLayer.SKY, at) <= 7);
    }

    @Nullable private static Vec3 behind(ServerPlayer p, LivingEntity t) {
        // Takes the target's look with the vertical part dropped, normalises it and steps 1.5
        // blocks back from the target's position.
        Vec3 back = t.m_20182_().m_82546_(t.m_20154_().m_82542_(1, 0, 1)
                .m_82541_().m_82490_(1.5));
        BlockPos feet = BlockPos.m_274446_(back);
        // Tries from one block up to two blocks down and takes the highest standable height,
        // centred on that block.
        for (int dy = 1; dy >= -2; dy--) {
            if (standable(p.m_284548_(), feet.m_6630_(dy))) {
                return new Vec3(feet.m_123341_() + 0.5, feet.m_123342_() + dy, feet.m_123343_() + 0.5);
            }
        }
        return null;
    }

    /**
     * Uses the same lookups and reaches as perform, so a true result is what lets perform use
     * target, behind, landing and lookedBlock without null checks.
     */
    private static boolean can(ServerPlayer p, String art) {
        return switch (art) {
            case "shadow_step" -> {
                LivingEntity t = target(p, 16);
                Vec3 at = t == null ? null : behind(p, t);
                yield at != null && dark(p, BlockPos.m_274446_(at));
            }
            case "raise_earth" -> lookedBlock(p, 8) != null;
            case "mend", "staff_strike", "cold_fire_ring", "venom" -> true;
            case "frost_ember", "slowing_gaze" -> target(p, 16) != null;
            case "blink" -> landing(p, 8) != null;
            case "two_point_door" -> true;
            case "call_rain" -> p.m_9236_().m_45527_(p.m_20183_().m_7494_());
            case "call_lightning" -> {
                BlockPos b = lookedBlock(p, 32);
                yield b != null && p.m_9236_().m_45527_(b.m_7494_());
            }
            default -> false; // ash_rise / blood_rage are passives, not uses
        };
    }

    private static void perform(ServerPlayer p, xyz.fennerix.auren.soul.Souls.Soul s, String art) {
        ServerLevel level = p.m_284548_();
        // Stage 2 or lower gives 1.0, and each stage above adds 0.15: stage 4 gives 1.3, so a
        // staff strike deals 7.8.
        float power = 1.0f + 0.15f * Math.max(0, s.stage - 2); // deeper blood, deeper blow

        switch (art) {
            case "staff_strike" -> {
                Vec3 eye = p.m_146892_();
                Vec3 look = p.m_20154_();
                BlockHitResult wall = level.m_45547_(new ClipContext(eye,
                        eye.m_82549_(look.m_82490_(8)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
                Vec3 end = wall.m_6662_() == HitResult.Type.MISS ? eye.m_82549_(look.m_82490_(8)) : wall.m_82450_();
                for (LivingEntity e : level.m_6443_(LivingEntity.class,
                        new AABB(eye, end).m_82400_(0.8), x -> x != p && x.m_6084_())) {
                    // The box grown by 0.8 only gathers candidates; a hit also needs its box
                    // centre within 1.2 of the strike segment.
                    if (distanceToSegment(e.m_20191_().m_82399_(), eye, end) > 1.2) continue;
                    e.m_6469_(p.m_269291_().m_269075_(p), 6.0f * power);
                    e.m_147240_(0.8, -look.f_82479_, -look.f_82481_);
                }
                trail(level, eye, end, ParticleTypes.f_123745_);
                sound(p, SoundEvents.f_12317_, 0.7f);
            }
            case "raise_earth" -> {
                BlockPos base = lookedBlock(p, 8);
                Direction facing = p.m_6350_();
                Direction side = facing.m_122427_();
                int placed = 0;
                // A 3-by-3 wall: three columns across the facing, via m_122427_, and one to three
                // blocks above the looked-at block.
                for (int w = -1; w <= 1; w++) for (int h = 1; h <= 3; h++) {
                    BlockPos at = base.m_5484_(side, w).m_6630_(h);
                    // Each block is placed only where its current state passes m_247087_, the
                    // level's m_7966_ check allows the player, and no living entity stands in it.
                    if (level.m_8055_(at).m_247087_() && level.m_7966_(p, at)
                            && level.m_45976_(LivingEntity.class, new AABB(at)).isEmpty()) {
                        level.m_46597_(at, AurenGaldor.RAISED_EARTH.get().m_49966_());
                        placed++;
                    }
                }
                if (placed > 0) sound(p, SoundEvents.f_144209_, 0.6f);
            }
            case "mend" -> {
                LivingEntity t = target(p, 8);
                LivingEntity who = t != null ? t : p;
                who.m_5634_(6.0f * power);
                burst(level, who.m_20182_().m_82520_(0, 1, 0), ParticleTypes.f_123750_, 6);
                sound(p, SoundEvents.f_144243_, 1.2f);
            }
            case "blink" -> {
                Vec3 to = landing(p, 8);
                burst(level, p.m_20182_().m_82520_(0, 1, 0), ParticleTypes.f_123760_, 20);
                p.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
                p.f_19789_ = 0;
                sound(p, SoundEvents.f_11953_, 1.0f);
            }
            case "two_point_door" -> {
                CompoundTag more = s.more;
                // The stored door counts only when its dimension matches the current one.
                boolean has = more.m_128441_("door_x")
                        && more.m_128461_("door_dim").equals(level.m_46472_().m_135782_().toString());
                Vec3 post = has ? new Vec3(more.m_128459_("door_x"), more.m_128459_("door_y"),
                        more.m_128459_("door_z")) : null;
                // Without shift, step through to the stored door if it is 4 to 256
                // blocks away and safe to stand on, leaving the door where you stood;
                // otherwise (or with shift) set the door here.
                boolean recall = has && !p.m_6144_()
                        && !(post.m_82554_(p.m_20182_()) > 256)
                        && !(post.m_82554_(p.m_20182_()) < 4)
                        && standable(level, BlockPos.m_274446_(post));
                // door_dim is not rewritten when stepping through, since recall only happens when
                // it already matches this dimension.
                if (recall) {
                    Vec3 here = p.m_20182_();
                    burst(level, here.m_82520_(0, 1, 0), ParticleTypes.f_123760_, 30);
                    p.m_6021_(post.f_82479_, post.f_82480_, post.f_82481_);
                    p.f_19789_ = 0;
                    more.m_128347_("door_x", here.f_82479_);
                    more.m_128347_("door_y", here.f_82480_);
                    more.m_128347_("door_z", here.f_82481_);
                    burst(level, post.m_82520_(0, 1, 0), ParticleTypes.f_123789_, 30);
                } else {
                    // Setting a door overwrites any earlier one. A door 300 blocks away, or one in
                    // another dimension, is replaced by this spot.
                    more.m_128347_("door_x", p.m_20185_());
                    more.m_128347_("door_y", p.m_20186_());
                    more.m_128347_("door_z", p.m_20189_());
                    more.m_128359_("door_dim", level.m_46472_().m_135782_().toString());
                    burst(level, p.m_20182_().m_82520_(0, 1, 0), ParticleTypes.f_123789_, 30);
                }
                Souls.changed(p); // the door is stored on the soul, so save it
                sound(p, SoundEvents.f_12627_, 0.6f);
            }
            case "shadow_step" -> {
                LivingEntity t = target(p, 16);
                // target and behind are recomputed here and are non-null because can has just
                // confirmed them.
                Vec3 at = behind(p, t);
                burst(level, p.m_20182_().m_82520_(0, 1, 0), ParticleTypes.f_123762_, 20);
                p.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
                p.m_7618_(EntityAnchorArgument.Anchor.EYES, t.m_146892_());
                p.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 60, 0, true, false, true));
                sound(p, SoundEvents.f_11852_, 0.5f);
            }
            case "frost_ember" -> {
                LivingEntity t = target(p, 16);
                if (p.m_6144_()) {
                    // sneaking: the ember side burns instead of freezing
                    t.m_20254_(5);
                    t.m_6469_(p.m_269291_().m_269104_(p, p), 4.0f * power);
                    trail(level, p.m_146892_(), t.m_20191_().m_82399_(), ParticleTypes.f_123744_);
                } else {
                    // The non-sneaking side uses 80 ticks at amplifier 3, then raises m_146917_ to
                    // at least 200 without lowering a higher value.
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 3));
                    t.m_146917_(Math.max(t.m_146888_(), 200));
                    t.m_6469_(p.m_269291_().m_269109_(), 4.0f * power);
                    trail(level, p.m_146892_(), t.m_20191_().m_82399_(), ParticleTypes.f_175821_);
                }
                sound(p, SoundEvents.f_11983_, 1.4f);
            }
            case "cold_fire_ring" -> {
                // Hits everything alive within 6 blocks across and 2 up or down of the caster's
                // box.
                for (LivingEntity e : level.m_6443_(LivingEntity.class,
                        p.m_20191_().m_82377_(6, 2, 6), x -> x != p && x.m_6084_())) {
                    e.m_6469_(p.m_269291_().m_269104_(p, p), 6.0f * power);
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 2));
                    e.m_20254_(3);
                }
                // 48 particles at radius 6, one every 7.5 degrees, mark the ring's reach.
                for (int i = 0; i < 48; i++) {
                    double a = 2 * Math.PI * i / 48;
                    level.m_8767_(ParticleTypes.f_123745_, p.m_20185_() + Math.cos(a) * 6,
                            p.m_20186_() + 0.3, p.m_20189_() + Math.sin(a) * 6, 1, 0, 0.1, 0, 0);
                }
                sound(p, SoundEvents.f_11874_, 0.6f);
            }
            case "call_rain" -> {
                // If Bridge.aim reports false, the level's own m_8606_ call is made instead.
                if (!Bridge.aim(p, p.m_20185_(), p.m_20189_(), "squall"))
                    level.m_8606_(0, 6000, true, false);
                burst(level, p.m_20182_().m_82520_(0, 2.5, 0), ParticleTypes.f_123804_, 30);
                sound(p, SoundEvents.f_12541_, 0.8f);
            }
            case "call_lightning" -> {
                // Aims at the block above the one looked at, which can has already confirmed.
                BlockPos b = lookedBlock(p, 32).m_7494_();
                LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
                if (bolt != null) {
                    bolt.m_20219_(Vec3.m_82539_(b));
                    bolt.m_20874_(true); // visual only; the damage is dealt below
                    level.m_7967_(bolt);
                }
                // Damage comes from this box, three blocks around the struck block and not from
                // the bolt, so the caster is never hit by it.
                for (LivingEntity e : level.m_6443_(LivingEntity.class,
                        new AABB(b).m_82400_(3), x -> x != p && x.m_6084_())) {
                    e.m_6469_(p.m_269291_().m_269104_(p, p), 10.0f * power);
                }
            }
            case "venom" -> {
                // Opens a 200-tick window that onHurt reads.
                venom.put(p.m_20148_(), level.m_46467_() + 200);
                burst(level, p.m_20182_().m_82520_(0, 1, 0), ParticleTypes.f_123753_, 12);
                sound(p, SoundEvents.f_12432_, 1.5f);
            }
            case "slowing_gaze" -> {
                LivingEntity t = target(p, 16);
                t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 120, 4));
                t.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 120, 1));
                t.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 120, 2));
                trail(level, p.m_146892_(), t.m_146892_(), ParticleTypes.f_123771_);
            }
            default -> {}
        }
    }

    // ── passives: venom, rage, ash ──────────────────────────────────────────

    public static void onHurt(LivingHurtEvent e) {
        // Only blows whose m_7639_ source is a server player are considered.
        if (!(e.getSource().m_7639_() instanceof ServerPlayer p)) return;
        if (!GaldorConfig.ARTS.get()) return; // switched off, the blow lands clean
        Long until = venom.get(p.m_20148_());
        if (until != null) {
            // An expired window is removed here, on that player's next blow, not when it runs out.
            if (until < p.m_9236_().m_46467_()) venom.remove(p.m_20148_());
            else if (e.getSource().m_7640_() == p) // direct hits only, not projectiles
                e.getEntity().m_147207_(new MobEffectInstance(MobEffects.f_19614_, 120, 1), p);
        }
    }

    public static void tick(ServerPlayer p) {
        // Blood rage is a lineage passive: it needs both the arts and lineages switches on.
        if (!GaldorConfig.ARTS.get() || !GaldorConfig.LINEAGES.get() || !Data.sound()) return;
        xyz.fennerix.auren.soul.Souls.Soul s = Souls.of(p);
        Data.Lineage line = Souls.line(p);
        if (s == null || line == null || s.stage < 4 || !"blood_rage".equals(line.secondArt)) return;
        // Example: with 20 max health the limit is about 6.67, so the effects start at 6 health
        // and stop being renewed at 7.
        if (p.m_21223_() > p.m_21233_() / 3.0f) return;
        // Re-applied each tick while at or below a third of max health; once
        // above it, the short effects lapse on their own.
        p.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 60, 1, true, false, true));
        p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 60, 0, true, false, true));
    }

    public static void onDeath(LivingDeathEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Ash rise: once per in-game day, a stage-four ash lineage survives a killing blow.
        if (!GaldorConfig.ARTS.get() || !GaldorConfig.LINEAGES.get() || !Data.sound()) return;
        xyz.fennerix.auren.soul.Souls.Soul s = Souls.of(p);
        Data.Lineage line = Souls.line(p);
        if (s == null || line == null || s.stage < 4 || !"ash_rise".equals(line.secondArt)) return;
        if (e.getSource().m_269533_(DamageTypeTags.f_268738_)) return; // damage that bypasses invulnerability is not cheated
        // Day index from the level's time: 50000 gives day 2, so one revival is allowed per
        // 24000-tick span.
        long day = p.m_9236_().m_46468_() / 24000L;
        // The stored day is compared for equality only, so any other day, earlier or later, allows
        // one more revival.
        if (s.more.m_128441_("ash_day") && s.more.m_128454_("ash_day") == day) return;
        s.more.m_128356_("ash_day", day);
        Souls.changed(p); // save the spent charge
        // The charge is written and saved before the death is cancelled, so a second killing blow
        // on the same day goes through.
        e.setCanceled(true);
        p.m_21153_(8.0f);
        p.m_21219_();
        p.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 400, 0));
        p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 200, 1));
        p.m_20095_();
        burst(p.m_284548_(), p.m_20182_().m_82520_(0, 1, 0), ParticleTypes.f_123783_, 120);
        burst(p.m_284548_(), p.m_20182_().m_82520_(0, 1, 0), ParticleTypes.f_123744_, 40);
        sound(p, SoundEvents.f_12513_, 0.7f);
    }

    // ── small helpers ───────────────────────────────────────────────────────

    static void burst(ServerLevel level, Vec3 at, ParticleOptions what, int count) {
        // Spreads the particles 0.4 across, 0.6 up and 0.4 deep, at speed 0.02.
        level.m_8767_(what, at.f_82479_, at.f_82480_, at.f_82481_, count, 0.4, 0.6, 0.4, 0.02);
    }

    static void trail(ServerLevel level, Vec3 from, Vec3 to, ParticleOptions what) {
        // Two particles per block, clamped to 2 through 40: a 10-block trail gets 20 points and a
        // 30-block one gets 40. Sampling starts at i = 1, so the origin gets none and the last
        // point sits exactly on to.
        int steps = (int) Math.min(40, Math.max(2, from.m_82554_(to) * 2));
        for (int i = 1; i <= steps; i++) {
            Vec3 at = from.m_165921_(to, i / (double) steps);
            level.m_8767_(what, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0.02, 0.02, 0.02, 0);
        }
    }

    static void sound(ServerPlayer p, SoundEvent sound, float pitch) {
        p.m_9236_().m_5594_(null, p.m_20183_(), sound, SoundSource.PLAYERS, 0.9f, pitch);
    }

    private static double distanceToSegment(Vec3 point, Vec3 a, Vec3 b) {
        Vec3 ab = b.m_82546_(a);
        // Projects the point onto the segment and clamps the fraction to 0 through 1; a near-zero
        // segment measures from a. Example: a at 0, b at (8,0,0) and the point at (3,1,0) give t
        // 3/8 and distance 1.
        double t = ab.m_82556_() < 1e-6 ? 0
                : Math.max(0, Math.min(1, point.m_82546_(a).m_82526_(ab) / ab.m_82556_()));
        return point.m_82554_(a.m_82549_(ab.m_82490_(t)));
    }

    /** The names of all arts that can be used. */
    static List<String> known() {
        // Only arts with a cooldown entry are listed, so the passives ash_rise and blood_rage are
        // left out.
        return List.copyOf(COOLDOWN_TICKS.keySet());
    }
}

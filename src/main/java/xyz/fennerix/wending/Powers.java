/*
 * Handles active powers on the server: equipping one, checking and casting it, and the shared
 * helpers for targeting, terrain and wards. cast works in a fixed order. It first checks the
 * config flags and hands off to Casting when grammar is on, then checks the player and record,
 * discipline and focus, each kind's environment, and the cooldowns. After that it gathers each
 * power's target or precondition, spends mana and records cooldowns, and only then applies the
 * effect and any particles and sound. Every refusal is an IllegalArgumentException whose message
 * is worded for the player. Player progress lives in the CompoundTag from Mana.state and is
 * reported back through State after edits.
 */
package xyz.fennerix.wending;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.entity.living.LivingAttackEvent;

import xyz.fennerix.wending.core.Matter;
import xyz.fennerix.wending.core.PowerSpec;

/**
 * All members are static, and the private constructor at the end prevents instances.
 */
public final class Powers {
    /**
     * Block tag forge:ores, used by vein_assay, ore_sense, reveal and survey to decide whether a
     * block state counts as ore.
     */
    private static final TagKey<Block> ORES = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("forge", "ores"));

    /**
     * When grammar is on, equipping is handed to Casting entirely and none of the checks below
     * run. Otherwise the name must exist in PowerSpec.ALL and also be in the castable set; failing
     * either gives the same message. The choice is stored under equippedPower, which cast reads
     * back, and the confirmation text turns underscores into spaces, so stone_shot shows as stone
     * shot.
     */
    public static void equip(ServerPlayer player, String power) {
        requireEnabled();
        if (Config.on("grammar")) {
            Casting.equip(player, power);
            return;
        }

        CompoundTag state = Mana.state(player);
        if (!PowerSpec.ALL.containsKey(power) || !Godhood.castable(state).contains(power))
            throw new IllegalArgumentException("Learn this power first.");

        state.m_128359_("equippedPower", power);
        // Reports the edited tag to State, as cast does after its own writes.
        State.get(player.f_8924_).changed(state);
        player.m_5661_(Component.m_237113_("Equipped " + power.replace('_', ' ') + ". Use your Cast Wending Power key."), true);
        Mana.snapshot(player, "");
    }

    /**
     * All three of powers, skills and mana must be on. Turning off any one blocks both equip and
     * cast, and clearWard drops a stone ward on the same three flags.
     */
    private static void requireEnabled() {
        if (!Config.on("powers") || !Config.on("skills") || !Config.on("mana")) throw new IllegalArgumentException("Active Wending powers are disabled.");
    }

    /**
     * Every check throws before anything is spent, so a refused cast costs no mana and sets no
     * cooldown. The spending, cooldown and lock writes happen together, and the effects follow
     * them.
     */
    public static void cast(ServerPlayer player) {
        requireEnabled();
        if (Config.on("grammar")) {
            Casting.cast(player);
            return;
        }

        // A silent return rather than an exception: these player-state tests end the cast without
        // any message.
        if (!player.m_6084_() || player.m_5833_() || player.m_20159_() || player.m_5803_())
            return;

        CompoundTag state = Mana.state(player);
        // With siteSync on, every power is refused until the record carries siteReady.
        if (Config.on("siteSync") && !state.m_128471_("siteReady"))
            throw new IllegalArgumentException("Wait for your character's Wending record.");

        // An empty or unknown equippedPower gives null from the map and falls into the same
        // refusal as an unlearned power.
        PowerSpec.Spec spec = PowerSpec.ALL.get(state.m_128461_("equippedPower"));
        if (spec == null || !Godhood.castable(state).contains(spec.id()))
            throw new IllegalArgumentException("Equip a learned power in the skill tree.");

        // Godhood.infinite bypasses the discipline, focus, environment and per-power cooldown
        // checks below, but not the shared powerLock.
        boolean god = Godhood.infinite(state);
        // The five elemental kinds need their PowerSpec.DISCIPLINES entry in the skills list, and
        // Margins needs Wake.seen. Any other kind is parsed as a Matter.Kind constant; a kind with
        // no such constant makes valueOf throw IllegalArgumentException, the same type used for
        // player-facing refusals.
        boolean discipline = god || switch (spec.kind()) {
            case "Flame", "Water", "Storm", "Light", "Sound" ->
                    State.strings(state, "skills").contains(PowerSpec.DISCIPLINES.get(spec.kind()));
            case "Margins" -> Wake.seen(state);
            default -> Skills.canWork(player, Matter.Kind.valueOf(spec.kind()));
        };
        if (!discipline) throw new IllegalArgumentException("This power needs its Bent, specialisation or the Wake.");

        // A focus counts in either hand. A RingEntity block entity also counts if it sits in the 5
        // by 2 by 5 box from offset (-2,-1,-2) to (2,0,2); only loaded positions are checked, and
        // the scan stops at the first ring found.
        boolean focus = player.m_21205_().m_41720_() instanceof BrandItem || player.m_21206_().m_41720_() instanceof BrandItem;
        boolean circle = false;
        for (BlockPos p : BlockPos.m_121940_(player.m_20183_().m_7918_(-2, -1, -2), player.m_20183_().m_7918_(2, 0, 2)))
            if (player.m_284548_().m_46805_(p) && player.m_9236_().m_7702_(p) instanceof RingEntity) {
                circle = true;
                break;
            }
        // Any one of god, Wake.seen, a held focus or a nearby ring is enough.
        if (!god && !Wake.seen(state) && !focus && !circle)
            throw new IllegalArgumentException("Use a rod, gauntlet or nearby Ring. Only the Wake-touched clap without a focus.");

        // Each environment test applies only to its own kind and is skipped for god.
        if (!god && spec.kind().equals("Flame") && player.m_20071_())
            throw new IllegalArgumentException("Wet ignition cannot kindle Flame alchemy.");
        if (!god && spec.kind().equals("Water") && !waterAvailable(player))
            throw new IllegalArgumentException("Water alchemy needs nearby water or a carried water bucket.");
        if (!god && spec.kind().equals("Storm") && !openSky(player))
            throw new IllegalArgumentException("Storm alchemy needs open sky above you.");
        if (!god && spec.kind().equals("Light") && !bright(player))
            throw new IllegalArgumentException("Light alchemy needs light level 10 or brighter where you stand.");
        if (!god && spec.kind().equals("Sound") && underwater(player))
            throw new IllegalArgumentException("Sound alchemy cannot be struck underwater.");

        // Times are game ticks from the m_129783_ level clock, and powerReady holds one ready tick
        // per power id.
        long now = player.f_8924_.m_129783_().m_46467_();
        CompoundTag cooldowns = state.m_128469_("powerReady");
        // Non-god casters wait for the later of the global lock and this power's own ready tick.
        long ready = god ? state.m_128454_("powerLock") : Math.max(state.m_128454_("powerLock"), cooldowns.m_128454_(spec.id()));
        // The seconds shown round up: 21 ticks left gives (21 + 19) / 20 = 2, and exactly 20 ticks
        // gives 1.
        if (ready > now) throw new IllegalArgumentException("Power recovers in " + ((ready - now + 19) / 20) + "s.");

        // These locals carry what the validation switch finds into the effect switch. Ids with no
        // case in that switch pass straight on to spending.
        ServerLevel level = player.m_284548_();
        LivingEntity target = null;
        List<LivingEntity> area = List.of();
        Vec3 blink = null;
        int circleless = 0;
        BlockHitResult topic = null;
        switch (spec.id()) {
            // Single-target powers need a creature on the sightline within range. sightTarget has
            // already applied allowed and the Forge attack hook.
            case "stone_shot", "lodestone_pull", "iron_fist", "rootbind", "siphon", "prism_lance",
                 "flame_snap", "water_lance", "frostbind", "thorn_lash", "static_strike", "searing_ray", "shatter_note" -> {
                target = sightTarget(player, spec.range());
                if (target == null) throw new IllegalArgumentException("Aim at a creature within " + spec.range() + " blocks, with a clear sightline.");
            }
            // Keeps enemies and players that pass allowed, lie inside the range as a sphere
            // (squared distance against range squared) and pass m_142582_. Except for faultline
            // and thunderclap, the normalized offset to each entity must have a dot product above
            // 0.5 with m_20154_, which forms a forward cone. At most 16 are taken before the Forge
            // hook filter, so fewer may remain.
            case "faultline", "shatterfan", "flame_fan", "tidal_wave", "gust", "thunderclap" -> {
                area = level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(spec.range()), e -> (e instanceof Enemy
                        || e instanceof Player) && allowed(player, e) && player.m_20280_(e) <= spec.range() * spec.range()
                        && player.m_142582_(e) && (spec.id().equals("faultline") || spec.id().equals("thunderclap")
                        || e.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82526_(player.m_20154_()) > .5)).stream().limit(16)
                        .filter(e -> ForgeHooks.onPlayerAttackTarget(player, e)).toList();
                if (area.isEmpty()) throw new IllegalArgumentException("No foes are in reach.");
            }
            // The landing point is only stored here; the teleport happens after mana is spent.
            case "refraction", "door_step" -> {
                blink = blinkLanding(player, spec.range());
                if (blink == null) throw new IllegalArgumentException("No clear, supported landing space along that sightline.");
            }
            // sunflare accepts only Enemy mobs and echo_sense accepts any Mob. Both skip the
            // allowed check and stop at 32.
            case "sunflare", "echo_sense" -> {
                boolean hostile = spec.id().equals("sunflare");
                area = level.m_6443_(Mob.class, player.m_20191_().m_82400_(spec.range()), e -> e.m_6084_() && !e.m_20147_()
                        && (!hostile || e instanceof Enemy) && player.m_20280_(e) <= spec.range() * spec.range()).stream()
                        .limit(32).map(e -> (LivingEntity) e).toList();
                if (area.isEmpty()) throw new IllegalArgumentException(hostile ? "No hostile creatures are in reach." : "Nothing answers within " + spec.range() + " blocks.");
            }
            case "updraft" -> {
                if (!player.m_20096_() || player.m_20069_() || player.m_21255_())
                    throw new IllegalArgumentException("Updraft begins on solid ground.");
            }
            case "dawn_mending" -> {
                // dawn_mending and mend_flesh share this full-health refusal.
                if (player.m_21223_() >= player.m_21233_()) throw new IllegalArgumentException("Your flesh is already whole.");
            }
            case "clear_head" -> {
                if (!player.m_21023_(MobEffects.f_19610_) && !player.m_21023_(MobEffects.f_216964_))
                    throw new IllegalArgumentException("There is no blindness or darkness to clear.");
            }
            // riptide_step may also start while m_20069_ holds; the other two refuse in that
            // state. All three refuse while m_21255_ holds.
            case "springstep", "flash_step", "riptide_step" -> {
                if ((!player.m_20096_() && !(spec.id().equals("riptide_step") && player.m_20069_())) || (!spec.id().equals("riptide_step")
                        && player.m_20069_()) || player.m_21255_()) throw new IllegalArgumentException("Springstep begins on solid ground.");
            }
            case "mend_flesh" -> {
                if (player.m_21223_() >= player.m_21233_()) throw new IllegalArgumentException("Your flesh is already whole.");
            }
            case "grounding" -> {
                if (!player.m_21023_(MobEffects.f_19620_)) throw new IllegalArgumentException("There is no levitation to end.");
            }
            case "settle_stomach" -> {
                if (!player.m_21023_(MobEffects.f_19612_) && !player.m_21023_(MobEffects.f_19604_))
                    throw new IllegalArgumentException("There is no hunger effect or nausea to treat.");
            }
            case "ember_breath" -> {
                if (player.m_146888_() == 0) throw new IllegalArgumentException("You have no frost to clear.");
            }
            case "quench" -> {
                if (!player.m_6060_()) throw new IllegalArgumentException("You are not burning.");
            }
            case "vein_assay", "surveyors_prism" -> {
                // Every chunk column in the eye-to-end box must be loaded before the trace runs. x
                // >> 4 turns block coordinates into chunk coordinates, so eye x 30 and end x 70
                // check chunks 1 to 4.
                Vec3 eye = player.m_146892_(), end = eye.m_82549_(player.m_20154_().m_82490_(spec.range()));
                BlockPos from = BlockPos.m_274446_(eye), to = BlockPos.m_274446_(end);
                for (int x = Math.min(from.m_123341_(), to.m_123341_()) >> 4; x <= Math.max(from.m_123341_(), to.m_123341_()) >> 4; x++)
                    for (int z = Math.min(from.m_123343_(), to.m_123343_()) >> 4; z <= Math.max(from.m_123343_(), to.m_123343_()) >> 4; z++)
                        if (!level.m_7232_(x, z)) throw new IllegalArgumentException("The surface is outside the loaded area.");
                topic = level.m_45547_(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
                // The hit must be a block, at a loaded position and inside the m_6857_ bounds;
                // vein_assay also requires that block to be in ORES.
                if (topic.m_6662_() != HitResult.Type.BLOCK || !level.m_46805_(topic.m_82425_()) || !level.m_6857_().m_61937_(topic.m_82425_()))
                    throw new IllegalArgumentException("Aim at a visible surface in range.");
                if (spec.id().equals("vein_assay") && !level.m_8055_(topic.m_82425_()).m_204336_(ORES))
                    throw new IllegalArgumentException("Aim at exposed ore.");
            }
            // The turn's output is computed here, before mana is spent, and applied by Wake.turn
            // in the effect switch.
            case "circleless_turn" -> circleless = Wake.turnOutput(player);
            case "purge" -> {
                if (!player.m_21023_(MobEffects.f_19614_) && !player.m_21023_(MobEffects.f_19615_) && !player.m_21023_(MobEffects.f_19613_))
                    throw new IllegalArgumentException("There is no poison, wither or weakness to purge.");
            }
        }
        // siphon already has its target by now but is refused before spending when forbidden is
        // off.
        if (spec.id().equals("siphon") && !Config.on("forbidden")) throw new IllegalArgumentException("The Forbidden Turn is disabled.");

        // Mana.toll derives the charged amount from spec.mana(), and spend deducts it.
        double cost = Mana.toll(player, spec.mana());
        Mana.spend(player, cost);
        // A 3-second cooldown cast at tick 1000 stores ready tick 1060. Gods get no per-power
        // entry, but every caster gets the shared powerLock: 20 ticks, or 5 for gods.
        if (!god) cooldowns.m_128356_(spec.id(), now + spec.cooldown() * 20L);
        // Stores the cooldown compound back under powerReady so the entry written above reaches
        // the record.
        state.m_128365_("powerReady", cooldowns);
        state.m_128356_("powerLock", now + (god ? 5 : 20));
        State.get(player.f_8924_).changed(state);
        // Repeats the m_6084_ test from the start of cast. If it now fails, no effect runs, yet
        // the cost, cooldown and lock stay recorded.
        if (!player.m_6084_()) return;
        // siphon calls Forbidden.mark and Forbidden.form at the player's position before its
        // damage is dealt.
        if (spec.id().equals("siphon")) {
            Forbidden.mark(player);
            Forbidden.form(player, player.m_20183_());
        }

        // Effects run only after the mana cost and cooldowns are recorded.
        switch (spec.id()) {
            case "stone_ward" -> {
                // Records the current Mana.id so clearWard can remove this ward when the character
                // changes or the power flags go off.
                player.m_7292_(new MobEffectInstance(Content.STONE_WARD.get(), 160));
                player.getPersistentData().m_128359_("wendingWardCharacter", Mana.id(player));
            }
            case "grounding" -> player.m_21195_(MobEffects.f_19620_);
            case "thorn_lash" -> strike(player, target, 4, 1);
            case "settle_stomach" -> { player.m_21195_(MobEffects.f_19612_); player.m_21195_(MobEffects.f_19604_); }
            case "ember_breath" -> player.m_146917_(0);
            case "quench" -> player.m_20095_();
            // Uses the block hit that validation confirmed as ore and names that block.
            case "vein_assay" -> player.m_5661_(Component.m_237113_("Exposed ore: ").m_7220_(level.m_8055_(topic.m_82425_()).m_60734_().m_49954_()), true);
            case "surveyors_prism" -> {
                // Places particles 0.08 out from the hit face along its normal, so they sit just
                // in front of the surface.
                Vec3 p = topic.m_82450_().m_82549_(Vec3.m_82528_(topic.m_82434_().m_122436_()).m_82490_(.08));
                double d = player.m_146892_().m_82554_(topic.m_82450_());
                player.m_5661_(Component.m_237113_(String.format(Locale.ROOT, "Sightline: %.1f blocks", d)), true);
                if (Config.on("effects")) level.m_8624_(player, ParticleTypes.f_123810_, true, p.f_82479_, p.f_82480_, p.f_82481_, 8, .1, .1, .1, .01);
            }
            case "stone_shot" -> strike(player, target, 5, .7);
            // Each entity is knocked back with strength 1.6 along its horizontal offset from the
            // player.
            case "gust" -> { for (LivingEntity e : area) e.m_147240_(1.6, player.m_20185_() - e.m_20185_(), player.m_20189_() - e.m_20189_()); }
            case "updraft" -> { player.m_20334_(player.m_20184_().f_82479_, 1, player.m_20184_().f_82481_); player.f_19864_ = true;
                player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 100)); }
            // Damage is 10 or 6 depending on the level's m_46470_ test.
            case "static_strike" -> strike(player, target, player.m_284548_().m_46470_() ? 10 : 6, .3);
            case "tailwind" -> player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 160, 1));
            // Targets with MobType f_21641_ take 12 damage and others take 4. Zero knockback means
            // strike pushes nothing.
            case "searing_ray" -> strike(player, target, target.m_6336_() == MobType.f_21641_ ? 12 : 4, 0);
            case "lantern_eyes" -> player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 1200));
            case "sunflare" -> { for (LivingEntity e : area) { e.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 200));
                // Every mob in the area gets the 200-tick effect. Only f_21641_ mobs that pass
                // allowed and the Forge hook are also struck, because the area list skipped both
                // checks.
                if (e.m_6336_() == MobType.f_21641_ && allowed(player, e) && ForgeHooks.onPlayerAttackTarget(player, e)) strike(player, e, 4, 0); } }
            case "dawn_mending" -> player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 160));
            case "shatter_note" -> strike(player, target, 6, .2);
            case "echo_sense" -> { for (LivingEntity e : area) e.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 120));
                // Exactly 32 gets a plus, since the list was capped there and more may have been
                // cut off.
                player.m_5661_(Component.m_237113_(area.size() + (area.size() == 32 ? "+" : "") + " echoes answer."), true); }
            case "thunderclap" -> { for (LivingEntity e : area) strike(player, e, 2, 1.2); }
            case "clear_head" -> { player.m_21195_(MobEffects.f_19610_); player.m_21195_(MobEffects.f_216964_); }
            case "faultline" -> { for (LivingEntity e : area) strike(player, e, 5, 1.1); }
            // The target-to-player offset is normalized, scaled to .7 and passed to m_5997_ with a
            // fixed .15 vertical part.
            case "lodestone_pull" -> { var v = player.m_20182_().m_82546_(target.m_20182_()).m_82541_().m_82490_(.7); target.m_5997_(v.f_82479_, .15, v.f_82481_); target.f_19864_ = true; }
            case "iron_fist" -> strike(player, target, 9, .5);
            // Scans the 15-block cube from offset -7 to 7 and marks up to 64 loaded ore blocks
            // with particles sent to this player. Counting stops at 64, so 64 is shown as 64+.
            case "ore_sense" -> {
                int n = 0;
                for (BlockPos p : BlockPos.m_121940_(player.m_20183_().m_7918_(-7, -7, -7), player.m_20183_().m_7918_(7, 7, 7))) {
                    if (!level.m_46805_(p) || !level.m_8055_(p).m_204336_(ORES)) continue;
                    level.m_8624_(player, ParticleTypes.f_123810_, true, p.m_123341_() + .5, p.m_123342_() + .5, p.m_123343_() + .5, 3, .15, .15, .15, 0);
                    if (++n >= 64) break;
                }
                player.m_5661_(Component.m_237113_("The metal answers: " + n + (n == 64 ? "+" : "") + " ore blocks nearby."), true);
            }
            case "rootbind" -> target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 4));
            // The look vector with y zeroed is normalized and scaled to .9, and the vertical
            // component is set to .65.
            case "springstep" -> { var v = player.m_20154_(); var c = new Vec3(v.f_82479_, 0, v.f_82481_).m_82541_().m_82490_(.9);
                player.m_20334_(c.f_82479_, .65, c.f_82481_); player.f_19864_ = true; }
            // Heals the player by 6, and also each tamed animal within 5 whose m_21805_ equals the
            // player's m_20148_ and that passes m_6084_ and m_142582_.
            case "verdant_pulse" -> { player.m_5634_(6); for (TamableAnimal pet : level.m_6443_(TamableAnimal.class,
                    player.m_20191_().m_82400_(5), e -> Objects.equals(e.m_21805_(), player.m_20148_()) && e.m_6084_() && player.m_142582_(e))) pet.m_5634_(6); }
            case "mend_flesh" -> player.m_5634_(6);
            // The player heals only when the 6 damage is accepted, by half the health the target
            // actually lost, capped at 3. A target at 10 falling to 4 heals 3; falling to 8 heals
            // 1; a negative loss counts as zero.
            case "siphon" -> { float before = target.m_21223_();
                if (target.m_6469_(player.m_269291_().m_269104_(player, player), 6)) player.m_5634_(Math.min(3, Math.max(0, before - target.m_21223_()) / 2)); }
            case "purge" -> { player.m_21195_(MobEffects.f_19614_); player.m_21195_(MobEffects.f_19615_); player.m_21195_(MobEffects.f_19613_); }
            case "flame_snap" -> flame(player, target, 6, 4);
            case "flame_fan" -> { for (LivingEntity e : area) flame(player, e, 4, 3); }
            case "water_lance" -> strike(player, target, 4, 1.2);
            // Each area entity takes 3 damage with 1.4 knockback, then the 60-tick level-1 effect
            // whether or not the hit landed.
            case "tidal_wave" -> { for (LivingEntity e : area) { strike(player, e, 3, 1.4); e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1)); } }
            case "frostbind" -> target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 120, 4));
            // Same horizontal shape as springstep, but with speed 1.2 and vertical .3.
            case "flash_step", "riptide_step" -> { var v = player.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(1.2); player.m_20334_(v.f_82479_, .3, v.f_82481_); player.f_19864_ = true; }
            case "circleless_turn" -> Wake.turn(player, circleless);
            case "unmake_bindings" -> { player.m_21195_(MobEffects.f_19614_); player.m_21195_(MobEffects.f_19615_); player.m_21195_(MobEffects.f_19613_); player.m_21195_(MobEffects.f_19597_); player.m_20095_(); }
            case "prism_lance" -> strike(player, target, 6, 0);
            case "shatterfan" -> { for (LivingEntity e : area) strike(player, e, 4, .2); }
            // Moves the player to the blinkLanding point and keeps the current m_146908_ and
            // m_146909_ values.
            case "refraction", "door_step" -> player.f_8906_.m_9774_(blink.f_82479_, blink.f_82480_, blink.f_82481_, player.m_146908_(), player.m_146909_());
            // Reached only by ids without an effect case, after mana, cooldown and lock have been
            // recorded.
            default -> throw new IllegalArgumentException("Unknown Wending power.");
        }
        if (Config.on("effects")) {
            // Casters with Wake.seen get the clap performance; everyone else gets sweep.
            Effects.performance(player, Wake.seen(state) ? "clap" : "sweep");
            SimpleParticleType particle = switch (spec.kind()) {
                case "Stone" -> ParticleTypes.f_123797_;
                case "Ore" -> ParticleTypes.f_175830_;
                case "Wood" -> ParticleTypes.f_123748_;
                case "Flesh" -> ParticleTypes.f_123750_;
                case "Flame" -> ParticleTypes.f_123744_;
                case "Water" -> ParticleTypes.f_123769_;
                case "Storm" -> ParticleTypes.f_123796_;
                case "Light" -> ParticleTypes.f_175828_;
                case "Sound" -> ParticleTypes.f_123758_;
                case "Margins" -> ParticleTypes.f_123789_;
                default -> ParticleTypes.f_123810_;
            };
            level.m_8767_(particle, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 28, .8, .5, .8, .05);
            // For single-target powers, 21 particles form a line from the eye to the target's box
            // centre, at fractions 0, 0.05, and so on up to 1.
            if (target != null) {
                var from = player.m_146892_(); var to = target.m_20191_().m_82399_();
                for (int i = 0; i <= 20; i++) {
                    var p = from.m_165921_(to, i / 20.0);
                    level.m_8767_(particle, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
                }
            }
            // Area powers draw a 40-point ring at radius spec.range() around the player, one point
            // every 9 degrees, 0.2 above m_20186_.
            if (!area.isEmpty()) for (int i = 0; i < 40; i++) {
                double a = i * Math.PI * 2 / 40;
                level.m_8767_(particle, player.m_20185_() + Math.cos(a) * spec.range(), player.m_20186_() + .2,
                        player.m_20189_() + Math.sin(a) * spec.range(), 1, 0, 0, 0, 0);
            }
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_144050_, SoundSource.PLAYERS, .7f, .8f);
        }
        Mana.snapshot(player, "");
    }

    /**
     * Builds a source from the DamageTypes.f_268468_ holder, with the player as both entities. The
     * target is set burning only if the damage was accepted.
     */
    private static void flame(ServerPlayer player, LivingEntity target, float damage, int seconds) {
        Holder.Reference<DamageType> source = player.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268468_);
        if (target.m_6469_(new DamageSource(source, player, player), damage)) target.m_20254_(seconds);
    }

    /**
     * Returns true at once for m_20069_ or a carried Items.f_42447_ stack. Otherwise it scans the
     * 9 by 5 by 9 box from (-4,-2,-4) to (4,2,4), skipping unloaded positions, and returns true at
     * the first water-tagged fluid.
     */
    private static boolean waterAvailable(ServerPlayer player) {
        if (player.m_20069_() || player.m_150109_().m_36063_(new ItemStack(Items.f_42447_))) return true;
        for (BlockPos p : BlockPos.m_121940_(player.m_20183_().m_7918_(-4, -2, -4), player.m_20183_().m_7918_(4, 2, 4)))
            if (player.m_284548_().m_46805_(p) && player.m_9236_().m_6425_(p).m_205070_(FluidTags.f_13131_)) return true;
        return false;
    }

    /**
     * Package-visible alias of waterAvailable, with the same result.
     */
    static boolean waterNear(ServerPlayer player) { return waterAvailable(player); }

    /**
     * Repeats the ore_sense, sunflare and echo_sense scans with a range supplied by the caller.
     * ores scans a cube of side 2*range+1, so range 7 equals ore_sense. hostile affects only Enemy
     * mobs for 200 ticks and sends no count. Any other target affects every mob for 120 ticks and
     * reports the count. Changes to these scans have to be mirrored in cast.
     */
    static void reveal(ServerPlayer player, String target, int range) {
        ServerLevel level = player.m_284548_();
        if (target.equals("ores")) {
            int n = 0;
            for (BlockPos p : BlockPos.m_121940_(player.m_20183_().m_7918_(-range, -range, -range), player.m_20183_().m_7918_(range, range, range))) {
                if (!level.m_46805_(p) || !level.m_8055_(p).m_204336_(ORES)) continue;
                level.m_8624_(player, ParticleTypes.f_123810_, true, p.m_123341_() + .5, p.m_123342_() + .5, p.m_123343_() + .5, 3, .15, .15, .15, 0);
                if (++n >= 64) break;
            }
            player.m_5661_(Component.m_237113_("The metal answers: " + n + (n == 64 ? "+" : "") + " ore blocks nearby."), true);
            return;
        }
        boolean hostile = target.equals("hostile");
        List<Mob> area = level.m_6443_(Mob.class, player.m_20191_().m_82400_(range), e -> e.m_6084_() && !e.m_20147_()
                && (!hostile || e instanceof Enemy) && player.m_20280_(e) <= range * range).stream().limit(32).toList();
        for (Mob entity : area) entity.m_7292_(new MobEffectInstance(MobEffects.f_19619_, hostile ? 200 : 120));
        if (!hostile) player.m_5661_(Component.m_237113_(area.size() + (area.size() == 32 ? "+" : "") + " echoes answer."), true);
    }

    /**
     * Performs the same chunk check, trace and hit validation as the vein_assay and
     * surveyors_prism branch of cast, and returns the hit. oreOnly adds the ORES requirement, and
     * refusals use the same messages.
     */
    static BlockHitResult survey(ServerPlayer player, int range, boolean oreOnly) {
        ServerLevel level = player.m_284548_();
        Vec3 eye = player.m_146892_(), end = eye.m_82549_(player.m_20154_().m_82490_(range));
        BlockPos from = BlockPos.m_274446_(eye), to = BlockPos.m_274446_(end);
        for (int x = Math.min(from.m_123341_(), to.m_123341_()) >> 4; x <= Math.max(from.m_123341_(), to.m_123341_()) >> 4; x++)
            for (int z = Math.min(from.m_123343_(), to.m_123343_()) >> 4; z <= Math.max(from.m_123343_(), to.m_123343_()) >> 4; z++)
                if (!level.m_7232_(x, z)) throw new IllegalArgumentException("The surface is outside the loaded area.");
        BlockHitResult topic = level.m_45547_(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        if (topic.m_6662_() != HitResult.Type.BLOCK || !level.m_46805_(topic.m_82425_()) || !level.m_6857_().m_61937_(topic.m_82425_()))
            throw new IllegalArgumentException("Aim at a visible surface in range.");
        if (oreOnly && !level.m_8055_(topic.m_82425_()).m_204336_(ORES)) throw new IllegalArgumentException("Aim at exposed ore.");
        return topic;
    }

    /**
     * Mode ore names the hit block. Any other mode reports the eye-to-hit distance to one decimal;
     * Locale.ROOT keeps the separator a dot.
     */
    static void assayResult(ServerPlayer player, String mode, BlockHitResult topic) {
        ServerLevel level = player.m_284548_();
        if (mode.equals("ore")) {
            player.m_5661_(Component.m_237113_("Exposed ore: ").m_7220_(level.m_8055_(topic.m_82425_()).m_60734_().m_49954_()), true);
            return;
        }
        Vec3 point = topic.m_82450_().m_82549_(Vec3.m_82528_(topic.m_82434_().m_122436_()).m_82490_(.08));
        double distance = player.m_146892_().m_82554_(topic.m_82450_());
        player.m_5661_(Component.m_237113_(String.format(Locale.ROOT, "Sightline: %.1f blocks", distance)), true);
        if (Config.on("effects")) level.m_8624_(player, ParticleTypes.f_123810_, true, point.f_82479_, point.f_82480_, point.f_82481_, 8, .1, .1, .1, .01);
    }

    /**
     * These tests sample the block at the eye position, not at the feet; bright needs an m_46803_
     * value of at least 10 there.
     */
    static boolean openSky(ServerPlayer player) { return player.m_9236_().m_45527_(BlockPos.m_274446_(player.m_146892_())); }
    static boolean underwater(ServerPlayer player) { return player.m_9236_().m_6425_(BlockPos.m_274446_(player.m_146892_())).m_205070_(FluidTags.f_13131_); }
    static boolean bright(ServerPlayer player) { return player.m_9236_().m_46803_(BlockPos.m_274446_(player.m_146892_())) >= 10; }

    /**
     * Rejects the caster itself, entities failing m_6084_ or matching m_20147_ or m_5833_, and
     * those the player's m_7307_ matches. Another player is allowed only when the server's
     * m_129799_ and the player's m_7099_ both pass. A tamed animal whose m_21805_ equals the
     * player's m_20148_ is always excluded.
     */
    static boolean allowed(ServerPlayer player, LivingEntity target) {
        return target != player && target.m_6084_() && !target.m_20147_() && !target.m_5833_() && !player.m_7307_(target)
                && (!(target instanceof Player other) || (player.f_8924_.m_129799_() && player.m_7099_(other)))
                && !(target instanceof TamableAnimal pet && Objects.equals(pet.m_21805_(), player.m_20148_()));
    }

    /**
     * First traces blocks along the sightline. best starts as the squared distance to where that
     * trace ends, so a creature wins only if its hit is nearer than the first block. Candidates
     * come from the player box stretched along the ray and grown by 1. Each candidate box, grown
     * by .15, is clipped against the ray, and the nearest hit wins. A Forge hook veto returns null
     * instead of trying the next candidate.
     */
    static LivingEntity sightTarget(ServerPlayer player, double range) {
        Vec3 eye = player.m_146892_(), end = eye.m_82549_(player.m_20154_().m_82490_(range));
        Vec3 geometry = player.m_9236_().m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_();
        double best = eye.m_82557_(geometry); LivingEntity target = null;
        for (LivingEntity candidate : player.m_284548_().m_6443_(LivingEntity.class, player.m_20191_().m_82369_(end.m_82546_(eye)).m_82400_(1),
                e -> allowed(player, e))) {
            Optional<Vec3> hit = candidate.m_20191_().m_82400_(.15).m_82371_(eye, end);
            if (hit.isPresent() && eye.m_82557_(hit.get()) < best) { best = eye.m_82557_(hit.get()); target = candidate; }
        }
        return target == null || !ForgeHooks.onPlayerAttackTarget(player, target) ? null : target;
    }

    /**
     * Knockback is applied only when the hit was accepted and the strength is positive. It pushes
     * along the horizontal player-minus-target offset.
     */
    private static void strike(ServerPlayer player, LivingEntity target, float damage, double knockback) {
        if (target.m_6469_(player.m_269291_().m_269104_(player, player), damage) && knockback > 0)
            target.m_147240_(knockback, player.m_20185_() - target.m_20185_(), player.m_20189_() - target.m_20189_());
    }

    /**
     * Traces from the eye, fluids included, and starts 0.6 short of the obstacle or at the range,
     * whichever is smaller. It then steps back by 0.25, stopping once below 1. With range 8 and an
     * obstacle 5 away it tries 4.4, 4.15 and so on down to 1.15.
     */
    static Vec3 blinkLanding(ServerPlayer player, int range) {
        Vec3 start = player.m_20182_(), direction = player.m_20154_(), eye = player.m_146892_();
        double obstacle = eye.m_82554_(player.m_9236_().m_45547_(new ClipContext(eye, eye.m_82549_(direction.m_82490_(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, player)).m_82450_());
        for (double distance = Math.min(range, obstacle - .6); distance >= 1; distance -= .25) {
            Vec3 destination = start.m_82549_(direction.m_82490_(distance)); BlockPos block = BlockPos.m_274446_(destination);
            // The candidate block must be loaded, pass the m_6857_ bounds check and m_142265_, and
            // have an m_76178_ fluid state.
            if (player.m_284548_().m_46805_(block) && player.m_9236_().m_6857_().m_61937_(block) && player.m_142265_(player.m_9236_(), block)
                    && player.m_9236_().m_6425_(block).m_76178_()) {
                AABB box = player.m_20191_().m_82383_(destination.m_82546_(start));
                boolean clear = true;
                // Every 0.25 step of the player box along the path must pass m_45756_, so the
                // player cannot pass through walls between the start and the landing.
                for (double sample = .25; sample <= distance; sample += .25)
                    if (!player.m_9236_().m_45756_(player, player.m_20191_().m_82383_(direction.m_82490_(sample)))) { clear = false; break; }
                // The box at the destination must pass, and the same box lowered 0.2 must fail;
                // that failure is what requires support underneath.
                if (clear && player.m_9236_().m_45756_(player, box) && !player.m_9236_().m_45756_(player, box.m_82386_(0, -.2, 0))) return destination;
            }
        }
        return null;
    }

    /**
     * An empty marker means no ward was recorded, so nothing is done. Otherwise the ward and its
     * marker are removed when the stored id differs from the current Mana.id, or when any of
     * powers, skills or mana is off.
     */
    public static void clearWard(ServerPlayer player) {
        String owner = player.getPersistentData().m_128461_("wendingWardCharacter");
        if (!owner.isEmpty() && (!Objects.equals(owner, Mana.id(player)) || !Config.on("powers") || !Config.on("skills") || !Config.on("mana"))) {
            player.m_21195_(Content.STONE_WARD.get());
            player.getPersistentData().m_128473_("wendingWardCharacter");
        }
    }

    /**
     * Runs clearWard when the attacked entity is a server player; any other entity is ignored.
     */
    public static void attacked(LivingAttackEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clearWard(player);
    }

    private Powers() {}
}

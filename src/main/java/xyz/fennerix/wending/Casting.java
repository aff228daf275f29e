/*
 * Turns a player's equipped Wending formula into a finished cast. `cast` validates everything
 * first: permission, focus, local conditions, arena rules and recovery time. It then builds
 * deferred plans for targets, matter, fuel and Wyrdstone charge, and any of these may refuse by
 * throwing `IllegalArgumentException`. Only after every check has passed does it spend mana, write
 * cooldowns into the player's state tag, run the deferred plans and call `apply`. `apply` walks
 * the formula's effect list against the gathered `Targets`, scaled by power and split across
 * victims.
 */
package xyz.fennerix.wending;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.otherworld.Wild;
import xyz.fennerix.wending.core.FormulaSpec;
import xyz.fennerix.wending.core.Grammar;
import xyz.fennerix.wending.core.Matter;
import xyz.fennerix.wending.core.PowerSpec;

public final class Casting {
    private Casting() {}

    /**
     * Refuses ids that have no formula or are not in the castable set from `Godhood`, so `cast`
     * can later assume the stored id was valid when equipped. The id is still re-checked there,
     * because the castable set can change.
     */
    public static void equip(ServerPlayer p, String id) {
        CompoundTag s = Mana.state(p);
        if (Formulas.get(id) == null || !Godhood.castable(s).contains(id))
            throw new IllegalArgumentException("That formula is not in your book.");
        s.m_128359_("equippedPower", id);
        State.get(p.f_8924_).changed(s);
        p.m_5661_(Component.m_237110_("auren_wending.equipped", Book.title(id)), true);
        Mana.snapshot(p, "");
    }

    public static void cast(ServerPlayer p) {
        // Returns silently rather than throwing, so these player-state cases give no message.
        if (!p.m_6084_() || p.m_5833_() || p.m_20159_() || p.m_5803_()) return;
        CompoundTag s = Mana.state(p);
        // When the `siteSync` option is on, casting is blocked until the state tag carries
        // `siteReady`.
        if (Config.on("siteSync") && !s.m_128471_("siteReady"))
            throw new IllegalArgumentException("Wait for your character's Wending record.");
        String id = s.m_128461_("equippedPower");
        FormulaSpec f = Formulas.get(id);
        if (f == null || !Godhood.castable(s).contains(id))
            throw new IllegalArgumentException("Equip a formula from your book.");
        // For god players, the focus check, the condition check, the per-formula cooldown, fuel
        // and Crown cost are all skipped. The shared `powerLock` still applies.
        boolean god = Godhood.infinite(s);
        permitted(p, s, f);
        if (!god) {
            focus(p, s, f);
            conditions(p, f);
        }
        Arenas.ruleCheck(p, f);
        // Times are in ticks, which is why they are divided by 20 for the message.
        long now = p.f_8924_.m_129783_().m_46467_();
        CompoundTag ready = s.m_128469_("powerReady");
        // `powerLock` is a short global lock shared by all formulas, and `powerReady` holds one
        // ready tick per formula id. Outside godhood the later of the two wins.
        long next = god ? s.m_128454_("powerLock")
                : Math.max(s.m_128454_("powerLock"), ready.m_128454_(id));
        // Rounds the wait up to whole seconds. A gap of 21 ticks gives (21+19)/20 = 2, so the
        // message reads "Recovers in 2s."
        if (next > now)
            throw new IllegalArgumentException("Recovers in "
                + ((next - now + 19) / 20) + "s.");
        // Each of these steps may throw before anything has been charged. Their side effects are
        // held as `Runnable`s or `Fuel.Plan`s and run only after mana is spent.
        Targets tg = targets(p, f);
        Runnable takeMatter = matterPlan(p, f);
        Fuel.Plan flame = !god && f.kind().equals("Flame") && f.fuel() > 0 && Config.on("fuel") ? Fuel.flame(p, f.fuel()) : Fuel.NONE;
        Fuel.Plan water = !god && f.kind().equals("Water") && f.water() > 0 && Config.on("fuel") ? Fuel.water(p, f.water()) : Fuel.NONE;
        Runnable crownCharge = god ? () -> {} : crownCost(p, s, f);
        if (id.equals("siphon") && !Config.on("forbidden"))
            throw new IllegalArgumentException("The Forbidden Turn is disabled.");
        // The wild roll is keyed to the first target when there is one, otherwise to `null`.
        Wild.Result wild = Wild.maybe(p, "wending", "",
                tg.entities.isEmpty() ? null : tg.entities.get(0));
        // Cost is the effective mana times the arena factor times the lean for this kind, doubled
        // on a double draw, then passed through `Mana.toll`. Example: 10 mana with factors 1.0 and
        // 1.2 and a double draw gives 24 before the toll. A free wild result makes the cost 0.
        double cost = wild.free() ? 0
                : Mana.toll(p, f.effectiveMana() * Arenas.costFactor(p, f)
                        * Leans.kind(p, f.kind()) * (wild.doubleDraw() ? 2 : 1));
        Mana.spend(p, cost);
        // Per-formula cooldown in ticks, cut by a quarter with `SWIFTER`. A 10-second cooldown
        // becomes 200 ticks, or 150 with `SWIFTER`. God casts write no per-formula entry.
        if (!god) ready.m_128356_(id, now + Math.round(
                f.cooldown() * 20L * (f.modifiers().contains(Grammar.Modifier.SWIFTER) ? 0.75 : 1)));
        s.m_128365_("powerReady", ready);
        // The global lock is 20 ticks, or 5 for god players.
        s.m_128356_("powerLock", now + (god ? 5 : 20));
        State.get(p.f_8924_).changed(s);
        // Matter, fuel and Wyrdstone costs are committed here, after the state is saved. The plans
        // were built moments earlier in this same call, so the slots and stacks they refer to are
        // assumed unchanged.
        takeMatter.run();
        flame.commit();
        water.commit();
        crownCharge.run();
        // Repeats the first check of the opening guard after costs are paid. If it no longer
        // holds, no effects, marks or events follow.
        if (!p.m_6084_()) return;
        if (id.equals("siphon")) {
            Forbidden.mark(p);
            Forbidden.form(p, p.m_20183_());
        }
        // A licensed formula raises an unlicensed flag only when the licensing option is on, the
        // tag lacks `licence`, and another non-spectating player is within 16 blocks.
        if (f.licensed() && Config.on("licensing") && !s.m_128471_("licence")
                && seenByOthers(p))
            Hooks.post(new Licensing.UnlicensedFlag(p, p.m_20183_()));
        // Effect scale is the formula's power, halved when the formula is smudged, times the wild
        // power.
        double scale = f.power() * (Formulas.smudged(s, id) ? 0.5 : 1) * wild.power();
        // Storm formulas gain 5/3 when this level check holds. Example: power 1.2 becomes 2.0.
        if (f.kind().equals("Storm") && p.m_284548_().m_46470_()) scale *= 5.0 / 3.0;
        apply(p, f, tg, scale);
        Bosses.onWorking(p, f);
        // Presentation is anchored on the blink landing first, then the centre of the ward block,
        // else `null`.
        Presentation.cast(p, f, tg.entities,
                tg.landing != null ? tg.landing : (tg.ward != null ? Vec3.m_82512_(tg.ward) : null));
        Hooks.post(new Hooks.FormulaCast(p, id));
        Mana.snapshot(p, "");
    }

    /**
     * Throws on the first rule that fails. Forbidden formulas are refused even for god players,
     * because that test comes before the godhood return.
     */
    static void permitted(ServerPlayer p, CompoundTag s, FormulaSpec f) {
        if (f.forbidden()) throw new IllegalArgumentException(
                "A Forbidden working is drawn in a full ring, never cast.");
        if (Godhood.infinite(s)) return;
        // Margins formulas always need `Wake.seen`, whatever the awakening option says.
        if (f.margins()) {
            if (!Config.on("awakening") && !Wake.seen(s))
                throw new IllegalArgumentException("Only the Wake-touched can read the Margins.");
            if (!Wake.seen(s)) throw new IllegalArgumentException("Only the Wake-touched can read the Margins.");
        } else if (f.strange()) {
            return;
        } else if (Grammar.STILL_KINDS.contains(f.kind())) {
            // Still kinds go through `Skills.canWork`. `Matter.Kind.valueOf` requires the kind
            // string to be an exact constant name. All other kinds need their discipline, looked
            // up in `PowerSpec.DISCIPLINES`, to be listed in the `skills` strings.
            if (!Skills.canWork(p, Matter.Kind.valueOf(f.kind())))
                throw new IllegalArgumentException("This formula needs the " + f.kind() + " Bent.");
        } else if (!State.strings(s, "skills").contains(PowerSpec.DISCIPLINES.get(f.kind())))
            throw new IllegalArgumentException("Open " + f.kind() + " in the tree first.");
    }

    /**
     * Passes if a `BrandItem` is held in either hand, or the player is Wake-seen with awakening
     * on, or fully woken. Otherwise a `RingEntity` must sit in the 5×2×5 box around the player's
     * feet (x and z from −2 to 2, y from −1 to 0).
     */
    static void focus(ServerPlayer p, CompoundTag s, FormulaSpec f) {
        boolean rod = p.m_21205_().m_41720_() instanceof BrandItem
                || p.m_21206_().m_41720_() instanceof BrandItem;
        if (rod || (Wake.seen(s) && Config.on("awakening")) || Wake.full(s)) return;
        for (BlockPos bp : BlockPos.m_121940_(p.m_20183_().m_7918_(-2, -1, -2),
                p.m_20183_().m_7918_(2, 0, 2)))
            if (p.m_284548_().m_46805_(bp) && p.m_9236_().m_7702_(bp) instanceof RingEntity)
                return;
        throw new IllegalArgumentException("Use a rod, gauntlet or nearby Ring. Only the Wake-touched clap without a focus.");
    }

    /**
     * Applies only to lesser-Wake players, and a `BrandItem` in either hand waives it. The
     * returned drain is taken from the first inventory stack that is a Wyrdstone with at least 50
     * charge, but only when `cast` runs it.
     */
    static Runnable crownCost(ServerPlayer p, CompoundTag s, FormulaSpec f) {
        if (!Wake.lesser(s)) return () -> {};
        boolean rod = p.m_21205_().m_41720_() instanceof BrandItem
                || p.m_21206_().m_41720_() instanceof BrandItem;
        if (rod) return () -> {};
        for (ItemStack stack : p.m_150109_().f_35974_)
            if (Wyrdstones.id(stack) != null && Wyrdstones.charge(p, stack) >= 50)
                return () -> Wyrdstones.drain(p, stack, 50);
        throw new IllegalArgumentException("The Crown's clap needs a charged Wyrdstone. Without one, nothing answers.");
    }

    /**
     * Per-kind checks on where the caster stands. Kinds not listed pass.
     */
    static void conditions(ServerPlayer p, FormulaSpec f) {
        switch (f.kind()) {
            case "Flame" -> {
                // Only non-`STILL` Flame verbs are stopped. The particle and sound feedback plays
                // only with the `effects` option on, and the cast still fails either way.
                if (f.verb() != Grammar.Verb.STILL && p.m_20071_()) {
                    if (Config.on("effects")) {
                        p.m_284548_().m_8767_(ParticleTypes.f_123796_, p.m_20185_(),
                                p.m_20188_() - 0.4, p.m_20189_(), 12, 0.2, 0.1, 0.2, 0.02);
                        p.m_284548_().m_5594_(null, p.m_20183_(),
                                Sounds.STILL_HISS.get(), SoundSource.PLAYERS, 0.7F, 1.2F);
                    }
                    throw new IllegalArgumentException("The flame drowns in your hand.");
                }
            }
            case "Storm" -> {
                if (!Powers.openSky(p))
                    throw new IllegalArgumentException("Storm alchemy needs open sky above you.");
            }
            case "Light" -> {
                if (!Powers.bright(p))
                    throw new IllegalArgumentException("Light alchemy needs light level 10 or brighter where you stand.");
            }
            case "Sound" -> {
                if (Powers.underwater(p))
                    throw new IllegalArgumentException("Sound alchemy cannot be struck underwater.");
            }
            case "Water" -> {
                // With the `fuel` option on, water is drawn through `Fuel.water` in `cast`, so
                // this nearby-water check runs only when fuel is off.
                if (!Config.on("fuel") && f.water() > 0 && !Powers.waterNear(p))
                    throw new IllegalArgumentException("Water alchemy needs nearby water or a carried water bucket.");
            }
            default -> {}
        }
    }

    /** True when another non-spectating player is within 16 blocks. */
    static boolean seenByOthers(ServerPlayer p) {
        return !p.m_284548_().m_6443_(Player.class,
                p.m_20191_().m_82400_(16), o -> o != p && !o.m_5833_()).isEmpty();
    }

    /**
     * `entities` is every gathered creature and may include the caster. `landing` is set only for
     * `blink`, `ward` is a block position for `WARD` or touch-light, `survey` is set only for
     * `assay`, and `turned` is the transmute output.
     */
    record Targets(List<LivingEntity> entities, Vec3 landing, BlockPos ward, BlockHitResult survey, int turned) {}

    /**
     * `TOUCH` reaches at least 4. `FURTHER` multiplies by 1.5 and rounds up, and `WIDER` adds 2
     * except for `POINT`. Both are capped at 24. Example: range 10 with both modifiers gives 15
     * and then 17, while range 20 with `FURTHER` gives 30, capped to 24.
     */
    static int range(FormulaSpec f) {
        int r = Math.max(f.range(), f.shape() == Grammar.Shape.TOUCH ? 4 : 0);
        if (f.modifiers().contains(Grammar.Modifier.FURTHER)) r = Math.min(24, (int) Math.ceil(r * 1.5));
        if (f.modifiers().contains(Grammar.Modifier.WIDER) && f.shape() != Grammar.Shape.POINT)
            r = Math.min(24, r + 2);
        return r;
    }

    static Targets targets(ServerPlayer p, FormulaSpec f) {
        ServerLevel level = p.m_284548_();
        int r = range(f);
        // A formula harms if any `damage`, `push`, `pull`, `root` or `ignite` effect targets
        // something other than self. It helps if any effect targets allies. A formula can do both.
        boolean harms = f.effects().stream().anyMatch(e ->
                Set.of("damage","push","pull","root","ignite").contains(e.type()) && !e.target().equals("self"));
        boolean helps = f.effects().stream().anyMatch(e -> e.target().equals("allies"));
        List<LivingEntity> hit = new ArrayList<>();
        Vec3 landing = null; BlockPos ward = null; BlockHitResult survey = null; int turned = 0;
        List<String> types = f.effects().stream().map(FormulaSpec.Effect::type).toList();
        if (types.contains("transmute")) turned = Wake.turnOutput(p);
        if (types.contains("blink")) {
            // The blink distance is the largest `blink` amount, truncated to an int. A missing
            // landing aborts the cast before any cost is paid.
            double d = f.effects().stream().filter(e -> e.type().equals("blink"))
                    .mapToDouble(FormulaSpec.Effect::amount).max().orElse(0);
            landing = Powers.blinkLanding(p, (int) d);
            if (landing == null) throw new IllegalArgumentException("No clear, supported landing space along that sightline.");
        }
        if (types.contains("assay")) {
            // Only the first `assay` effect decides the survey mode. The survey reaches at least
            // 12 blocks.
            String what = f.effects().stream().filter(e -> e.type().equals("assay"))
                    .findFirst().get().effect();
            survey = Powers.survey(p, Math.max(12, r), what.equals("ore"));
        }

        switch (f.shape()) {
            case POINT -> {
                // A `POINT` formula needs a sighted target only when it harms. Otherwise the list
                // stays empty.
                if (harms) {
                    LivingEntity t = Powers.sightTarget(p, r);
                    if (t == null) throw new IllegalArgumentException(
                            "Aim at a creature within " + r + " blocks, with a clear sightline.");
                    hit.add(t);
                }
            }
            case TOUCH -> {
                if (harms) {
                    LivingEntity t = Powers.sightTarget(p, r);
                    if (t == null) throw new IllegalArgumentException("Touch a creature within " + r + " blocks.");
                    hit.add(t);
                } else if (helps) {
                    LivingEntity t = allyInSight(p, r);
                    if (t == null) throw new IllegalArgumentException("Touch a companion to knit.");
                    hit.add(t);
                } else if (types.contains("light")) {
                    // Touch-light aims at the empty block against the hit face. On a miss it uses
                    // the block 2 blocks ahead of the eyes.
                    BlockHitResult b = p.m_9236_().m_45547_(new ClipContext(p.m_146892_(),
                            p.m_146892_().m_82549_(p.m_20154_().m_82490_(r)), ClipContext.Block.OUTLINE,
                            ClipContext.Fluid.NONE, p));
                    ward = b.m_6662_() == HitResult.Type.BLOCK
                            ? b.m_82425_().m_121945_(b.m_82434_())
                            : BlockPos.m_274446_(p.m_146892_().m_82549_(p.m_20154_().m_82490_(2)));
                }
            }
            case LINE, RING -> {
                // `LINE` is a cone. The direction to a target, dotted with the look vector, must
                // exceed 0.5, which is within about 60 degrees of the look.
                boolean cone = f.shape() == Grammar.Shape.LINE;
                if (harms) {
                    // Takes at most 16 enemies or players that are allowed, inside the sphere of
                    // radius r and in sight. The Forge attack hook runs after the limit, so fewer
                    // than 16 may remain.
                    hit.addAll(level.m_6443_(LivingEntity.class,
                            p.m_20191_().m_82400_(r), e -> (e instanceof Enemy || e instanceof Player)
                                    && Powers.allowed(p, e) && p.m_20280_(e) <= r * r
                                    && p.m_142582_(e)
                                    && (!cone || e.m_20182_().m_82546_(p.m_20182_())
                                                  .m_82541_().m_82526_(p.m_20154_()) > 0.5)).stream()
                            .limit(16).filter(e -> ForgeHooks
                                    .onPlayerAttackTarget(p, e)).toList());
                    // `allMatch` is true when there are no damage effects, so such formulas never
                    // demand a foe. Neither do formulas with `reveal`, or ones whose damage all
                    // targets undead.
                    boolean undeadOnly = f.effects().stream()
                            .filter(e -> e.type().equals("damage")).allMatch(e -> e.target().equals("undead"));
                    boolean needsFoe = !types.contains("reveal");
                    if (hit.isEmpty() && needsFoe && !undeadOnly)
                        throw new IllegalArgumentException("No foes are in reach.");
                }
                if (helps) {
                    // Helpful area formulas always include the caster, plus up to 8 allies in
                    // sight.
                    hit.add(p);
                    hit.addAll(level.m_6443_(LivingEntity.class, p.m_20191_().m_82400_(r),
                            e -> e != p && ally(p, e) && p.m_142582_(e)).stream().limit(8).toList());
                }
            }
            case WARD -> {
                BlockHitResult b = p.m_9236_().m_45547_(new ClipContext(p.m_146892_(),
                        p.m_146892_().m_82549_(p.m_20154_().m_82490_(Math.max(3, r))),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
                // The ward is the block above the hit block. A helping formula that hits nothing
                // centres on the caster's own position, and anything else must hit ground within
                // `max(3, r)` blocks.
                if (b.m_6662_() != HitResult.Type.BLOCK) {
                    if (!helps) throw new IllegalArgumentException("Choose ground within " + r + " blocks.");
                    ward = p.m_20183_();
                } else ward = b.m_82425_().m_7494_();
                if (!p.m_142265_(level, ward))
                    throw new IllegalArgumentException("You may not work here.");
                if (helps) {
                    hit.add(p);
                    // Allies here are found around the ward, with no sight check.
                    hit.addAll(level.m_6443_(LivingEntity.class,
                            new AABB(ward).m_82400_(r), e -> e != p && ally(p, e)).stream().limit(8).toList());
                }
            }
            default -> {}
        }
        // These checks only matter for `SELF` shapes, so other shapes skip every effect.
        for (var e : f.effects()) {
            if (f.shape() != Grammar.Shape.SELF) continue;
            switch (e.type()) {
                case "cleanse" -> { if (!cleansable(p, e.effect())) throw new IllegalArgumentException(
                        "There is nothing on you to " + Book.title(f.id()).toLowerCase(Locale.ROOT) + "."); }
                // Full health blocks healing only when `heal` is the formula's sole effect.
                case "heal" -> { if (p.m_21223_() >= p.m_21233_() && f.effects().size() == 1)
                        throw new IllegalArgumentException("Your flesh is already whole."); }
                case "launch" -> {
                    boolean water = f.kind().equals("Water");
                    // Launch must start on the ground. Water kinds may also start in water, while
                    // other kinds may not be in water at all.
                    if ((!p.m_20096_() && !(water && p.m_20069_())) || (!water && p.m_20069_()) || p.m_21255_())
                        throw new IllegalArgumentException("That working begins on solid ground.");
                }
                case "effect" -> { if (e.effect().equals("minecraft:regeneration") && p.m_21223_() >= p.m_21233_())
                        throw new IllegalArgumentException("Your flesh is already whole."); }
                default -> {}
            }
        }
        return new Targets(hit, landing, ward, survey, turned);
    }

    /**
     * True at the first comma-separated condition that is present. An unknown name makes `effect`
     * throw, which surfaces as the cast's error message.
     */
    static boolean cleansable(ServerPlayer p, String list) {
        for (String c : list.split(",")) {
            if (switch (c) {
                case "fire" -> p.m_6060_();
                case "freezing" -> p.m_146888_() > 0;
                default -> p.m_21023_(effect(c));
            }) return true;
        }
        return false;
    }

    static MobEffect effect(String c) {
        return switch (c) {
            case "poison" -> MobEffects.f_19614_;
            case "wither" -> MobEffects.f_19615_;
            case "weakness" -> MobEffects.f_19613_;
            case "slowness" -> MobEffects.f_19597_;
            case "levitation" -> MobEffects.f_19620_;
            case "hunger" -> MobEffects.f_19612_;
            case "nausea" -> MobEffects.f_19604_;
            case "blindness" -> MobEffects.f_19610_;
            case "darkness" -> MobEffects.f_216964_;
            default -> throw new IllegalArgumentException("unknown cleanse " + c);
        };
    }

    /**
     * Dead entities are never allies. Pets count only when owned by the caster. Players count when
     * allied by the team check or sharing a non-null house id. Any other entity is not an ally.
     */
    static boolean ally(ServerPlayer p, LivingEntity e) {
        if (!e.m_6084_()) return false;
        if (e instanceof TamableAnimal pet)
            return Objects.equals(pet.m_21805_(), p.m_20148_());
        if (e instanceof ServerPlayer o) {
            String a = AurenApi.houseId(p), b = AurenApi.houseId(o);
            return p.m_7307_(o) || (a != null && a.equals(b));
        }
        return false;
    }

    /**
     * Searches the box swept from the player along the look segment, padded by 1. It returns the
     * ally whose bounding box, padded by 0.3, is first crossed by the segment, or `null` when none
     * is.
     */
    static LivingEntity allyInSight(ServerPlayer p, int r) {
        Vec3 start = p.m_146892_(), end = start.m_82549_(p.m_20154_().m_82490_(r));
        LivingEntity best = null; double dist = Double.MAX_VALUE;
        for (var e : p.m_284548_().m_6443_(LivingEntity.class,
                p.m_20191_().m_82369_(end.m_82546_(start)).m_82400_(1),
                x -> x != p && ally(p, x))) {
            var hit = e.m_20191_().m_82400_(0.3).m_82371_(start, end);
            if (hit.isPresent() && start.m_82557_(hit.get()) < dist) {
                dist = start.m_82557_(hit.get());
                best = e;
            }
        }
        return best;
    }

    /**
     * Weights are in hundredths of a measure, so 250 reads as 2.5 measure in the error. The
     * keystone caps Stone needs at 100.
     */
    static Runnable matterPlan(ServerPlayer p, FormulaSpec f) {
        if (f.matterWeight() < 1 || !Config.on("grammar")) return () -> {};
        long need = f.matterWeight();
        if (f.kind().equals("Stone") && Relics.holds(p, "vharuks_keystone"))
            need = Math.min(need, 100);
        Inventory inv = p.m_150109_();
        List<int[]> take = new ArrayList<>();
        long got = 0;
        for (int slot = 0; slot < inv.m_6643_() && got < need; slot++) {
            ItemStack stack = inv.m_8020_(slot);
            if (stack.m_41619_()) continue;
            Matter.Entry m = Kinds.of(stack);
            if (m == null || !m.kind().name().equals(f.matterKind())) continue;
            // Takes only enough items to cover what is left, rounding up, so the total may
            // overshoot. Example: need 250 with weight-100 items in a stack of 5 takes 3, so `got`
            // is 300.
            int n = (int) Math.min(stack.m_41613_(), (need - got + m.weight() - 1) / m.weight());
            take.add(new int[]{slot, n});
            got += n * m.weight();
        }
        if (got < need) throw new IllegalArgumentException("This formula takes "
                + (need / 100.0) + " measure of " + f.matterKind() + " from what you carry.");
        // Shrinks by slot index, so it relies on the inventory layout being the same as when the
        // plan was made.
        return () -> { for (int[] t : take) inv.m_8020_(t[0]).m_41774_(t[1]); };
    }

    static void apply(ServerPlayer p, FormulaSpec f, Targets t, double scale) {
        ServerLevel level = p.m_284548_();
        // When there are more victims than `targets()`, each one's scale is cut by `full/victims`.
        // For example, 2 allowed and 5 victims gives each 0.4 of the scale.
        int full = f.targets();
        for (var e : f.effects()) {
            // `allies` keeps the caster. `undead` is filtered by mob type. Any other target means
            // the caster for `SELF` shapes, and otherwise every gathered entity except the caster.
            List<LivingEntity> victims = switch (e.target()) {
                case "self" -> List.of(p);
                case "allies" -> t.entities.stream().filter(x -> x == p || ally(p, x)).toList();
                case "undead" -> t.entities.stream().filter(x -> x != p
                        && x.m_6336_() == MobType.f_21641_).toList();
                default -> f.shape() == Grammar.Shape.SELF ? List.of(p)
                        : t.entities.stream().filter(x -> x != p).toList();
            };
            double share = victims.size() <= full ? 1.0 : (double) full / victims.size();
            double s = scale * share;
            switch (e.type()) {
                case "damage" -> victims.forEach(v -> {
                    // The caster is never damaged, even when listed.
                    if (v != p) strike(p, v, (float)(e.amount() * s));
                });
                case "push" -> victims.forEach(v -> v.m_147240_(e.amount() * s,
                        p.m_20185_() - v.m_20185_(), p.m_20189_() - v.m_20189_()));
                case "pull" -> victims.forEach(v -> {
                    // Velocity points at the caster with length `amount × s` and a fixed upward
                    // 0.15.
                    Vec3 dir = p.m_20182_().m_82546_(v.m_20182_()).m_82541_().m_82490_(e.amount() * s);
                    v.m_5997_(dir.f_82479_, 0.15, dir.f_82481_); v.f_19864_ = true;
                });
                case "launch" -> {
                    Vec3 look = p.m_20154_();
                    // Launch always moves the caster, along the horizontal part of the look. `up`
                    // changes only vertical speed. `leap` and the default set fixed vertical
                    // speeds of 0.65 and 0.3.
                    Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_();
                    switch (e.effect()) {
                        case "up" -> p.m_20334_(p.m_20184_().f_82479_,
                                e.amount() * s, p.m_20184_().f_82481_);
                        case "leap" -> p.m_20334_(flat.f_82479_ * e.amount() * s, 0.65,
                                flat.f_82481_ * e.amount() * s);
                        default -> p.m_20334_(flat.f_82479_ * e.amount() * s, 0.3, flat.f_82481_ * e.amount() * s);
                    }
                    p.f_19864_ = true;
                }
                // `root` applies slowness. Its amplifier is `amount − 1`, floored at 0, and its
                // duration is `seconds × 20`, times 1.5 with `LONGER`. Duration ignores `scale`.
                case "root" -> victims.forEach(v -> v.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                        (int)(e.seconds() * 20 * mod(f)), Math.max(0, (int)e.amount() - 1))));
                case "heal" -> victims.forEach(v -> v.m_5634_((float)(e.amount() * s)));
                case "shield" -> {
                    // The ward lands on the caster only, and the caster's `Mana.id` is stored in
                    // persistent data.
                    p.m_7292_(new MobEffectInstance(Content.STONE_WARD.get(),
                            (int)(e.seconds() * 20 * mod(f))));
                    p.getPersistentData().m_128359_("wendingWardCharacter", Mana.id(p));
                }
                // `landing` is non-null here because `targets` throws when a blink finds no
                // landing.
                case "blink" -> p.f_8906_.m_9774_(t.landing.f_82479_, t.landing.f_82480_, t.landing.f_82481_,
                        p.m_146908_(), p.m_146909_());
                case "ignite" -> victims.forEach(v -> { if (v != p) v.m_20254_((int)
                        Math.ceil(e.seconds() * mod(f))); });
                case "effect" -> {
                    // An unknown effect id finds nothing and is skipped silently.
                    MobEffect effect = ForgeRegistries.MOB_EFFECTS
                            .getValue(new ResourceLocation(e.effect()));
                    List<LivingEntity> to = f.shape() == Grammar.Shape.SELF
                            || e.target().equals("self") ? List.of(p) : victims;
                    if (effect != null) to.forEach(v -> v.m_7292_(new MobEffectInstance(effect,
                            (int)(e.seconds() * 20 * mod(f)), Math.max(0, (int)e.amount() - 1))));
                }
                case "cleanse" -> {
                    // Cleansing always acts on the caster, whatever the effect's target.
                    for (String c : e.effect().split(",")) switch (c) {
                        case "fire" -> p.m_20095_();
                        case "freezing" -> p.m_146917_(0);
                        default -> p.m_21195_(effect(c));
                    }
                }
                case "transmute" -> Wake.turn(p, t.turned);
                case "reveal" -> Powers.reveal(p, e.effect(), (int) Math.max(1, e.radius()));
                case "assay" -> Powers.assayResult(p, e.effect(), t.survey);
                case "place_temporary_block" -> {
                    Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(e.block()));
                    if (block == null || block == Blocks.f_50016_) break;
                    int n = (int) e.amount();
                    // The circle radius is at least 1.5, otherwise `n/3`. With n = 6 the radius is
                    // 2 and the blocks sit 60 degrees apart.
                    double radius = Math.max(1.5, n / 3.0);
                    // Blocks are laid evenly on a circle around the ward point
                    for (int i = 0; i < n && t.ward != null; i++) {
                        double a = i * Math.PI * 2 / n;
                        BlockPos pos = BlockPos.m_274561_(t.ward.m_123341_() + 0.5 + Math.cos(a) * radius,
                                t.ward.m_123342_(), t.ward.m_123343_() + 0.5 + Math.sin(a) * radius);
                        // Tries one block up, then level, then one down, and uses the first spot
                        // that is replaceable, survivable and permitted.
                        for (int dy = 1; dy >= -1; dy--) {
                            BlockPos at = pos.m_6630_(dy);
                            if (level.m_8055_(at).m_247087_() && block.m_49966_()
                                    .m_60710_(level, at) && p.m_142265_(level, at)) {
                                TempBlocks.place(level, at, block.m_49966_(),
                                        (int)(e.seconds() * mod(f)), "formula:" + Mana.id(p));
                                break;
                            }
                        }
                    }
                }
                case "light" -> {
                    // Lights the ward, or the block above the caster's feet, and only if that
                    // block passes the state check.
                    BlockPos at = t.ward != null ? t.ward : p.m_20183_().m_7494_();
                    if (level.m_8055_(at).m_60795_()) TempBlocks.place(level, at,
                            Blocks.f_152480_.m_49966_(),
                            (int)(e.seconds() * mod(f)), "formula:" + Mana.id(p));
                }
                case "extinguish" -> {
                    // Smothers within at least radius 1, with a limit of 64. A `bank` effect
                    // stores `floor(units × amount)`: 10 units at 0.5 stores 5.
                    int units = Fuel.smother(p, p.m_20183_(),
                            (int) Math.max(1, e.radius()), 64);
                    Optional<FormulaSpec.Effect> bank = f.effects().stream()
                            .filter(x -> x.type().equals("bank")).findFirst();
                    if (bank.isPresent() && units > 0) {
                        int stored = Fuel.bank(p, (int) Math.floor(units * bank.get().amount()));
                        p.m_5661_(Component.m_237110_(
                                "auren_wending.smothered", units, stored), true);
                    }
                }
                case "freeze" -> {
                    // Scans x and z from −r to r and y from −2 to +1 around the caster's feet.
                    // Only loaded, permitted source blocks of that fluid with the state check
                    // above them are replaced.
                    int r = (int) e.radius();
                    if (r > 0) for (BlockPos pos : BlockPos.m_121940_(
                            p.m_20183_().m_7918_(-r, -2, -r), p.m_20183_().m_7918_(r, 1, r)))
                        if (level.m_46805_(pos) && p.m_142265_(level, pos)
                                && level.m_8055_(pos).m_60734_() == Blocks.f_49990_
                                && level.m_6425_(pos).m_76170_()
                                && level.m_8055_(pos.m_7494_()).m_60795_())
                            level.m_46597_(pos, Blocks.f_50449_.m_49966_());
                }
                // `bank` is read inside `extinguish`, so on its own it does nothing.
                case "bank" -> {}
                // Unlike player-facing checks, this throws `IllegalStateException` for an effect
                // type the switch does not cover.
                default -> throw new IllegalStateException("unhandled primitive " + e.type());
            }
        }
    }

    /**
     * `LONGER` stretches durations by 1.5, not magnitudes.
     */
    static double mod(FormulaSpec f) { return f.modifiers().contains(Grammar.Modifier.LONGER) ? 1.5 : 1.0; }

    /**
     * The damage source names the caster as both attacker and direct source.
     */
    static void strike(ServerPlayer p, LivingEntity e, float damage) {
        e.m_6469_(p.m_269291_().m_269104_(p, p), damage);
    }
}

/*
 * Defines the word vocabulary of a spell system and the two items that use it: a single-use leaf
 * that teaches one word to the player's soul record, and a staff whose item tag stores a carved
 * source, shape and optional binding. carve checks those three strings and writes them onto the
 * main-hand staff or relic focus. StaffItem's use handler calls cast, which rereads them, checks
 * the caster still knows them, picks targets, charges mana and applies payload to each target.
 * State is shared through the stack's tag and the Souls record's words set, which the leaf writes
 * and both carve and cast read.
 */
package xyz.fennerix.galdor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Galdor words: a source, a shape and an optional binding are learnt from
 * leaves, carved into a staff or relic focus, and cast from it.
 */
public final class Words {
    private Words() {}

    /**
     * Sources decide the effect in payload and particle, shapes decide targeting in targets, and
     * bindings change cost, range, duration or target count in cast. Gates pass isWord and can be
     * learnt, but carve rejects them.
     */
    public static final List<String> SOURCES  = List.of("fyr", "waeter", "eorthe", "lyft", "is", "sceadu", "lif", "weg", "blod", "attor");
    public static final List<String> SHAPES   = List.of("strael", "hring", "hand", "self");
    public static final List<String> BINDINGS = List.of("faest", "feor", "manig");
    public static final List<String> GATES = List.of("cigan", "death", "scield", "wendan");
    /**
     * Gives the key looked up in the lineage's affinity map when cast prices a working.
     */
    private static String element(String source) {
        return switch (source) {
            case "fyr" -> "fire";
            case "waeter" -> "water";
            case "eorthe" -> "stone";
            case "lyft" -> "storm";
            case "is" -> "frost";
            case "sceadu" -> "shadow";
            case "lif" -> "life";
            case "weg" -> "way";
            case "blod" -> "blood";
            case "attor" -> "venom";
            default -> "";
        };
    }

    /**
     * WordItem uses this to reject a leaf whose tag holds no recognised word, so such a leaf is
     * passed and not consumed.
     */
    public static boolean isWord(String w) {
        return SOURCES.contains(w) || SHAPES.contains(w) || BINDINGS.contains(w) || GATES.contains(w);
    }

    /** Every word: sources, shapes, bindings and gates, in that order. */
    public static List<String> all() {
        // A new mutable list on each call, so callers may add to or sort it without touching the
        // immutable constants.
        List<String> all = new ArrayList<>(SOURCES);
        all.addAll(SHAPES);
        all.addAll(BINDINGS);
        all.addAll(GATES);
        return all;
    }

    // ---------------------------------------------------------------- items

    /** A leaf carrying one word to learn. */
    public static final class WordItem extends Item {
        /**
         * Unstackable, so each leaf carries exactly one word in its own tag.
         */
        public WordItem() {
            super(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON));
        }

        /**
         * Writes the word into the stack's tag unchecked; an unknown word is only caught when the
         * leaf is used.
         */
        public static ItemStack of(String word) {
            ItemStack s = new ItemStack(xyz.fennerix.galdor.AurenGaldor.WORD.get());
            s.m_41784_().m_128359_("word", word);
            return s;
        }

        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.m_21120_(hand);
            // The client side reports success without acting, so learning, consuming and messaging
            // happen only on the server.
            if (level.f_46443_) return InteractionResultHolder.m_19090_(stack);
            ServerPlayer p = (ServerPlayer) player;
            // A stack with no tag yields no word, which the isWord check below turns into a pass.
            String word = stack.m_41782_() ? stack.m_41783_().m_128461_("word") : "";
            xyz.fennerix.auren.soul.Souls.Soul s = Souls.of(p);
            // A disabled config, a failed Data.sound() check, a player with no soul record or an
            // unknown word all pass with the leaf kept.
            if (!GaldorConfig.WORDS.get() || !Data.sound() || s == null || !isWord(word)) {
                return InteractionResultHolder.m_19098_(stack);
            }
            // For a word already known, the leaf is kept and only an action-bar notice is shown.
            if (s.words.contains(word)) {
                p.m_5661_(
                        Component.m_237115_("auren_galdor.word.known").m_130940_(ChatFormatting.GRAY), true);
                return InteractionResultHolder.m_19098_(stack);
            }
            s.words.add(word);
            Souls.changed(p);
            // Only the learning path shrinks the stack, by one.
            stack.m_41774_(1);
            p.m_213846_(Component.m_237110_("auren_galdor.word.learned",
                            Component.m_237115_("auren_galdor.word." + word))
                    .m_130940_(ChatFormatting.ITALIC));
            Arts.sound(p, SoundEvents.f_11713_, 0.8f);
            Patrons.act(p, "inscription_read");
            return InteractionResultHolder.m_19096_(stack);
        }

        @Override
        public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip,
                                    TooltipFlag flag) {
            tooltip.add(Component.m_237115_("item.auren_galdor.galdor_word.hint")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
    }

    /** The staff: carved words ride in its tag. */
    public static final class StaffItem extends Item {
        public StaffItem() {
            // Every successful non-relic cast costs one point, so a plain staff lasts 384 casts.
            super(new Item.Properties().m_41487_(1).m_41503_(384));
        }

        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.m_21120_(hand);
            if (level.f_46443_) return InteractionResultHolder.m_19090_(stack);
            // Success consumes the use; any refusal in cast passes instead.
            return cast((ServerPlayer) player, stack, hand)
                    ? InteractionResultHolder.m_19096_(stack)
                    : InteractionResultHolder.m_19098_(stack);
        }

        @Override
        public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip,
                                    TooltipFlag flag) {
            CompoundTag t = stack.m_41783_();
            // carve always writes source, shape and binding together, so a missing source key
            // marks the staff as never carved.
            if (t == null || !t.m_128441_("source")) {
                tooltip.add(Component.m_237115_("item.auren_galdor.galdor_staff.blank")
                        .m_130940_(ChatFormatting.DARK_GRAY));
                return;
            }
            // Builds "source · shape" and appends " · binding" only when the binding string is
            // non-empty, each part translated by its word key.
            tooltip.add(Component.m_237115_("auren_galdor.word." + t.m_128461_("source")).m_130946_(" · ")
                    .m_7220_(Component.m_237115_("auren_galdor.word." + t.m_128461_("shape")))
                    .m_7220_(t.m_128461_("binding").isEmpty() ? Component.m_237119_()
                            : Component.m_237113_(" · ").m_7220_(Component.m_237115_(
                                    "auren_galdor.word." + t.m_128461_("binding"))))
                    .m_130940_(ChatFormatting.GRAY));
        }
    }

    /**
     * Item tag that lets items other than StaffItem act as foci; in cast, members get the power
     * bonus and take no wear.
     */
    private static final TagKey<Item> RELIC_FOCUS = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation(
                    "auren_galdor", "focus/relic"));

    /** Carves known words into the held staff or relic focus. */
    public static boolean carve(ServerPlayer p, String source, String shape, String binding) {
        // Only the main-hand item is carved; it must be a StaffItem or carry the relic tag.
        ItemStack staff = p.m_21205_();
        xyz.fennerix.auren.soul.Souls.Soul s = Souls.of(p);
        if (!GaldorConfig.WORDS.get() || !Data.sound() || s == null) return false;
        if (!(staff.m_41720_() instanceof StaffItem) && !staff.m_204117_(RELIC_FOCUS)) return false;
        if (!SOURCES.contains(source) || !SHAPES.contains(shape)
                || !(binding.isEmpty() || BINDINGS.contains(binding))) return false;
        // The player must know every word being carved; an empty binding needs no knowledge.
        if (!(s.words.contains(source) && s.words.contains(shape)
                && (binding.isEmpty() || s.words.contains(binding)))) return false;
        // Creates the tag if it is missing and overwrites all three keys, so recarving without a
        // binding clears an earlier one.
        CompoundTag t = staff.m_41784_();
        t.m_128359_("source", source);
        t.m_128359_("shape", shape);
        t.m_128359_("binding", binding);
        Arts.sound(p, SoundEvents.f_12494_, 0.8f);
        return true;
    }

    /** Casts the words carved on the focus; true when the working went off. */
    static boolean cast(ServerPlayer p, ItemStack staff, InteractionHand hand) {
        if (!GaldorConfig.WORDS.get() || !Data.sound()) return false;
        CompoundTag t = staff.m_41783_();
        xyz.fennerix.auren.soul.Souls.Soul s = Souls.of(p);
        if (t == null || !t.m_128441_("source") || s == null) return false;
        // A soul that is not awake is refused through Locks before the carved words are read.
        if (!Souls.awake(p)) {
            Locks.refuse(p);
            return false;
        }
        String source = t.m_128461_("source");
        String shape = t.m_128461_("shape");
        String binding = t.m_128461_("binding");
        // The words travel with the item, so knowledge is checked again here for whoever casts it.
        if (!(s.words.contains(source) && s.words.contains(shape)
                && (binding.isEmpty() || s.words.contains(binding)))) {
            Locks.refuse(p);
            return false;
        }
        // A staff on cooldown fails silently, with no mana spent and no message; the cooldown is
        // keyed on the item type.
        if (p.m_36335_().m_41519_(staff.m_41720_())) return false;

        // The cost: 25 mana × the lineage's affinity for the source's element,
        // × 1.3 with a binding.
        Data.Lineage line = Souls.line(p);
        // Affinity is 1.0 without a lineage or an entry for the element. Example: affinity 0.8
        // with a binding gives 25 × 0.8 × 1.3 = 26 mana.
        double affinity = line == null ? 1.0
                : line.sources.getOrDefault(element(source), 1.0);
        double cost = 25 * affinity * (binding.isEmpty() ? 1.0 : 1.3);

        // Relic foci cast at +50% power and take no wear.
        boolean relic = staff.m_204117_(RELIC_FOCUS);

        // Strael reaches 16 blocks, the other shapes 4; feor doubles it.
        double range = (shape.equals("strael") ? 16 : 4) * (binding.equals("feor") ? 2 : 1);
        // Examples: strael with feor reaches 32 blocks and hand without a binding 4, while hring
        // uses range as the horizontal half-width of its box. lif passes kindly, which makes
        // targeting favour players and the caster.
        List<LivingEntity> targets = targets(p, shape, range, source.equals("lif"));
        // manig: up to two more living things within 5 blocks of the first target, nearest first.
        if (binding.equals("manig") && !targets.isEmpty() && !shape.equals("self")) {
            // For hand and strael the first target is the one the look line hit; for hring it is
            // whichever entity the box search listed first. Extras are appended, so they also
            // receive payload and a trail.
            LivingEntity first = targets.get(0);
            p.m_9236_().m_6443_(LivingEntity.class, first.m_20191_().m_82400_(5.0),
                            e -> e != p && !targets.contains(e) && e.m_6084_())
                    .stream().sorted(Comparator.comparingDouble(e -> e.m_20280_(first)))
                    .limit(2).forEach(targets::add);
        }
        // Targets are resolved before mana is spent, so a cast that finds nothing costs nothing.
        if (targets.isEmpty()) {
            p.m_5661_(Component.m_237115_("auren_galdor.art.nothing")
                    .m_130940_(ChatFormatting.GRAY), true);
            return false;
        }
        // If Mana.spend refuses, no payload runs and neither cooldown nor wear is applied.
        if (!Mana.spend(p, cost)) {
            p.m_5661_(Component.m_237115_("auren_galdor.art.dry")
                    .m_130940_(ChatFormatting.GRAY), true);
            return false;
        }

        // Each stage past the second adds 10% power.
        float power  = (1.0f + 0.1f * Math.max(0, s.stage - 2)) * (relic ? 1.5f : 1.0f);
        // faest doubles the duration multiplier. Example: a stage 5 caster with a relic has power
        // (1 + 0.3) × 1.5 = 1.95, so fyr deals 9.75 damage, and with faest it sets 8 seconds of
        // fire.
        int dur = binding.equals("faest") ? 2 : 1;
        for (LivingEntity e : targets) {
            payload(p, e, source, power, dur);
            // Other targets get a particle trail from just below the caster's eyes to the centre
            // of their box; the caster as target gets a burst of 12 particles one block above the
            // feet.
            if (e != p) {
                Arts.trail(p.m_284548_(), p.m_146892_().m_82520_(0.0, -0.3, 0.0),
                        e.m_20191_().m_82399_(), particle(source));
            } else {
                Arts.burst(p.m_284548_(), p.m_20182_().m_82520_(0.0, 1.0, 0.0), particle(source), 12);
            }
        }
        // The 30-tick cooldown and the wear are applied only after a successful cast; if the staff
        // breaks, the break is shown for the hand that cast.
        p.m_36335_().m_41524_(staff.m_41720_(), 30);
        if (!relic) staff.m_41622_(1, p, user -> user.m_21190_(hand));
        return true;
    }

    /**
     * Returns a mutable list so cast can append manig targets. kindly limits hring to players,
     * caster included, and lets hand and strael fall back to the caster.
     */
    private static List<LivingEntity> targets(ServerPlayer p, String shape, double range, boolean kindly) {
        List<LivingEntity> out = new ArrayList<>();
        switch (shape) {
            case "self" -> out.add(p);
            // The box reaches range blocks sideways and 2 blocks up and down around the caster;
            // without kindly the caster is excluded.
            case "hring" -> out.addAll(p.m_9236_().m_6443_(LivingEntity.class,
                    p.m_20191_().m_82377_(range, 2.0, range),
                    e -> e.m_6084_() && (kindly ? e instanceof Player : e != p)));
            default -> {
                // hand and strael: the first living thing along the look line,
                // stopped by walls; for kindly words, yourself if there is none.
                Vec3 eye = p.m_146892_();
                Vec3 end = eye.m_82549_(p.m_20154_().m_82490_(range));
                BlockHitResult wall = p.m_9236_().m_45547_(new ClipContext(eye, end,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
                // A block hit shortens the segment so entities behind walls are not picked; fluids
                // are ignored.
                if (wall.m_6662_() != HitResult.Type.MISS) end = wall.m_82450_();
                // Looks for living non-spectator entities along the segment, in a box grown by 1
                // and with each hitbox grown by 0.3; the caster is excluded as shooter.
                EntityHitResult hit = ProjectileUtil.m_150175_(p.m_9236_(), p, eye, end,
                        new AABB(eye, end).m_82400_(1.0),
                        e -> e instanceof LivingEntity && e.m_6084_() && !e.m_5833_(), 0.3f);
                if (hit != null && hit.m_82443_() instanceof LivingEntity living) {
                    out.add(living);
                } else if (kindly) {
                    out.add(p);
                }
            }
        }
        return out;
    }

    private static void payload(ServerPlayer p, LivingEntity e, String source, float power, int dur) {
        // Amounts scale with power and times with dur; damage is indirect magic with the caster as
        // both cause and attacker, except for is.
        DamageSource magic = p.m_269291_().m_269104_(p, p);
        switch (source) {
            case "fyr" -> { e.m_6469_(magic, 5.0f * power); e.m_20254_(4 * dur); }
            // Water always puts out fire, on the caster too, but only pushes and hurts other
            // targets.
            case "waeter" -> {
                e.m_20095_();
                if (e != p) {
                    Vec3 away = e.m_20182_().m_82546_(p.m_20182_()).m_82541_();
                    e.m_5997_(away.f_82479_ * 1.2, 0.3, away.f_82481_ * 1.2);
                    // Marking the entity as hurt sends the new velocity to the client.
                    e.f_19864_ = true;
                    e.m_6469_(magic, 3.0f * power);
                }
            }
            case "eorthe" -> { e.m_6469_(magic, 6.0f * power); e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60 * dur, 1)); }
            case "lyft" -> { e.m_6469_(magic, 4.0f * power); e.m_5997_(0.0, 0.9, 0.0); e.f_19864_ = true; }
            case "is" -> {
                // Frost deals freeze damage instead of magic, then sets 200 frozen ticks per
                // duration step and slowness III.
                e.m_6469_(p.m_269291_().m_269109_(), 3.0f * power);
                e.m_146917_(200 * dur);
                e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80 * dur, 2));
            }
            case "sceadu" -> { e.m_6469_(magic, 4.0f * power); e.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 80 * dur, 0)); }
            // Heals 5 × power; faest adds 100 ticks of regeneration rather than lengthening
            // anything.
            case "lif" -> {
                e.m_5634_(5.0f * power);
                if (dur > 1) e.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 0));
            }
            // Pulls another target toward the caster; cast on oneself it grants speed II for 100 ×
            // dur ticks.
            case "weg" -> {
                if (e != p) {
                    Vec3 toward = p.m_20182_().m_82546_(e.m_20182_()).m_82541_();
                    e.m_5997_(toward.f_82479_ * 1.4, 0.3, toward.f_82481_ * 1.4);
                    e.f_19864_ = true;
                } else {
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 100 * dur, 1));
                }
            }
            case "blod" -> {
                // the caster heals only when the hit lands
                if (e != p && e.m_6469_(magic, 5.0f * power)) p.m_5634_(2.0f * power);
            }
            // Poison is applied with the caster recorded as its source, with no direct damage.
            case "attor" -> e.m_147207_(new MobEffectInstance(MobEffects.f_19614_, 100 * dur, 1), p);
            default -> { }
        }
    }

    /**
     * Particle used for a source's trail or burst; any other string gets the default particle.
     */
    private static ParticleOptions particle(String source) {
        return switch (source) {
            case "fyr" -> ParticleTypes.f_123744_;
            case "waeter" -> ParticleTypes.f_123769_;
            case "eorthe" -> ParticleTypes.f_123797_;
            case "lyft" -> ParticleTypes.f_123796_;
            case "is" -> ParticleTypes.f_175821_;
            case "sceadu" -> ParticleTypes.f_123762_;
            case "lif" -> ParticleTypes.f_123748_;
            case "weg" -> ParticleTypes.f_123760_;
            case "blod" -> ParticleTypes.f_123798_;
            case "attor" -> ParticleTypes.f_123753_;
            default -> ParticleTypes.f_123809_;
        };
    }
}

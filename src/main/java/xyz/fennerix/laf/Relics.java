/*
 * Keeps each relic unique on the server and decides what a relic does once someone holds it.
 * `grant` claims a relic in a `SavedData` registry stored with the overworld, saves that claim to
 * disk, and only then makes the item, stamped with a random token. `bind` ties a stack to the
 * holder's character id once, if their rung allows it. `attuned` checks that binding and the rung
 * on every later use. `RelicItem` sends right-clicks to `act`, which returns the cooldown. The two
 * event handlers and `carries` give the passive relics their effect while they sit anywhere in the
 * holder's inventory.
 */
package xyz.fennerix.laf;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.auren.api.AurenApi;

/**
 * The relics — and the rule that they are <b>unique</b>.
 *
 * <p><strong>A relic exists once on the server.</strong> When one is found
 * its id is written to the registry, permanently, and it can never be
 * granted again.
 */
public final class Relics {
    private Relics() {}

    /**
     * Each relic's id and the rung a character must reach to use it.
     */
    public static final Map<String, Integer> RUNG = new LinkedHashMap<>();

    static {
        // Insertion order is kept by the `LinkedHashMap`, so `unfound` lists ids in this order,
        // and every key here is also the item's path under the `auren_laf` namespace.
        RUNG.put("stone_kings_staff", 9);        // the Stone King's staff
        RUNG.put("golden_arrow", 8);             // the golden arrow
        RUNG.put("lotus_clip", 5);               // the lotus flower hair clip
        RUNG.put("iccas_bladed_fan", 5);         // Icca's bladed fan
        RUNG.put("morgens_bottomless_hat", 4);   // Morgen's bottomless hat
        RUNG.put("grendels_cudgel", 6);          // Grendel's cudgel
        RUNG.put("grendels_mask", 6);            // Grendel's mask
        RUNG.put("coifis_katana", 6);            // Coifi's katana
        RUNG.put("the_clique", 7);               // the Clique
        RUNG.put("shard_of_the_red_stone", 10);  // the shard of the Red Stone
    }

    // ============================================================
    //  The registry
    // ============================================================

    /**
     * id -> who found it, and when. Once present, the relic can never be
     * granted again. Kept in the overworld's data storage.
     */
    public static final class Registry extends SavedData {
        /**
         * The key the registry is stored under in the data storage; changing it makes the server
         * start with an empty registry and lets every relic be granted again.
         */
        public static final String NAME = "auren_laf_relics";

        /** id -> {@code {by: character-id, player, at, where}} */
        public final Map<String, CompoundTag> found = new LinkedHashMap<>();

        /**
         * Returns the one instance held by the overworld's data storage, building it with `load`
         * from saved data the first time, or with `new` when nothing is saved yet, so every caller
         * shares and mutates the same map.
         */
        public static Registry get(MinecraftServer server) {
            return server.m_129783_().m_8895_()
                    .m_164861_(Registry::load, Registry::new, NAME);
        }

        /**
         * Each key of the saved `found` compound is a relic id and its value is that relic's
         * record compound, put back in the order the keys come out of the tag.
         */
        static Registry load(CompoundTag tag) {
            Registry r = new Registry();
            CompoundTag f = tag.m_128469_("found");
            for (String id : f.m_128431_()) r.found.put(id, f.m_128469_(id));
            return r;
        }

        /**
         * Writes every record under its id into one `found` compound, the exact shape `load` reads
         * back.
         */
        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            CompoundTag f = new CompoundTag();
            found.forEach(f::m_128365_);
            tag.m_128365_("found", f);
            return tag;
        }
    }

    /** Has this relic been found — by anyone, ever. */
    public static boolean isFound(MinecraftServer server, String id) {
        return Registry.get(server).found.containsKey(id);
    }

    /** The ids not yet found. */
    public static List<String> unfound(MinecraftServer server) {
        Registry r = Registry.get(server);
        // Filters `RUNG` rather than the registry, so ids in the registry that are not in `RUNG`
        // never appear, and the result keeps `RUNG`'s order; `Stream.toList` returns an
        // unmodifiable list.
        return RUNG.keySet().stream().filter(id -> !r.found.containsKey(id)).toList();
    }

    /**
     * A relic has been found. Record it before anything else — the write is
     * the claim, and the claim is what makes it unique. Returns the item to
     * give, or {@link ItemStack#f_41583_} if relics are off, the id is not a
     * relic, it was already found, or the claim could not be saved.
     */
    public static ItemStack grant(ServerPlayer finder, String id) {
        MinecraftServer server = finder.f_8924_;
        // With relics off in the config, or an id outside `RUNG`, nothing is claimed and nothing
        // is written.
        if (!LafConfig.RELICS.get() || !RUNG.containsKey(id)) return ItemStack.f_41583_;

        Registry registry = Registry.get(server);

        // The claim. If the id is present, the relic is already out and this
        // does nothing.
        if (registry.found.containsKey(id)) return ItemStack.f_41583_;

        // The id must also be registered as an item under `auren_laf`; when that lookup yields
        // null or `Items.f_41852_`, the method returns before any record is written, so the relic
        // stays claimable.
        Item item = ForgeRegistries.ITEMS
                .getValue(new ResourceLocation("auren_laf", id));
        if (item == null || item == Items.f_41852_) return ItemStack.f_41583_;

        // The record is written BEFORE the item leaves the building.
        CompoundTag record = new CompoundTag();
        String who = AurenApi.characterId(finder);
        // A player with no character id is still recorded, with an empty `by`, and the claim
        // counts all the same.
        record.m_128359_("by", who == null ? "" : who);
        record.m_128359_("player", finder.m_36316_().getName());
        // Milliseconds divided by 1000, so `at` holds whole seconds.
        record.m_128356_("at", System.currentTimeMillis() / 1000L);
        record.m_128359_("where", finder.m_20183_().m_123344_());
        // The record goes into the map and the registry is marked dirty before the save below, so
        // the save includes this claim.
        registry.found.put(id, record);
        registry.m_77762_();

        // The claim is worth something only once it is on disk, so it is
        // written now. If the write fails, the claim is withdrawn and no item
        // is handed over.
        try {
            // Saves the overworld's data storage at once, without waiting for the next autosave,
            // so a crash right after handing over the item cannot lose the claim.
            server.m_129783_().m_8895_().m_78151_();
        } catch (RuntimeException e) {
            registry.found.remove(id);   // the claim did not survive; it did not happen
            AurenLaf.LOG.error(
                    "Auren Laf: the relic registry could not be written; {} was NOT granted", id, e);
            return ItemStack.f_41583_;
        }

        ItemStack stack = new ItemStack(item);
        // One item, stamped: a duplicated copy is traceable as a copy.
        stack.m_41784_().m_128362_("relic_token", UUID.randomUUID());

        // Reported to `AurenApi` only after the claim is on disk, so a failed save never sends a
        // `relic_found` deed.
        AurenApi.tell(finder, "/api/mc/deed", Map.of("kind", "relic_found", "key", id));

        AurenLaf.LOG.info("Auren Laf: the relic {} was found by {} at {}; it is out of every pool for good",
                id, record.m_128461_("player"), record.m_128461_("where"));
        return stack;
    }

    // ============================================================
    //  Identity
    // ============================================================

    /** The relic an item is, if any — by registry id. */
    @Nullable
    public static String idOf(ItemStack stack) {
        // The stack's item is looked up in the Forge item registry; for example
        // `auren_laf:golden_arrow` gives `golden_arrow`, while an id under another namespace, or
        // an `auren_laf` path missing from `RUNG`, gives null.
        ResourceLocation key = ForgeRegistries.ITEMS
                .getKey(stack.m_41720_());
        return key != null && key.m_135827_().equals("auren_laf")
                && RUNG.containsKey(key.m_135815_()) ? key.m_135815_() : null;
    }

    /**
     * Is {@code p} entitled to use this? The relic must be bound to their
     * character and their rung must reach the relic's.
     */
    public static boolean attuned(ServerPlayer p, ItemStack stack) {
        String id = idOf(stack);
        // Relics turned off in the config make every relic inert, even one that is already bound.
        if (id == null || !LafConfig.RELICS.get()) return false;

        String who = AurenApi.characterId(p);
        CompoundTag tag = stack.m_41783_();
        // Unbound relics, or relics bound to someone else, do nothing.
        if (who == null || tag == null || !who.equals(tag.m_128461_("bound_to"))) return false;

        // The rung is checked on every use, not just at binding, so a character whose rung later
        // falls below the relic's loses its use until the rung is back.
        return AurenApi.rungAtLeast(p, RUNG.get(id));
    }

    /**
     * Bind a relic to its holder — the equip act. Only once, only within
     * rung. A relic that is bound is that character's, and offering it to
     * anyone else does nothing. Returns whether the bind happened.
     */
    public static boolean bind(ServerPlayer p, ItemStack stack) {
        String id = idOf(stack);
        String who = AurenApi.characterId(p);
        // Unlike `attuned`, binding does not consult the relics config switch.
        if (id == null || who == null) return false;

        // Entitlement comes before anything is written: for example, a character whose rung is
        // below 8 cannot bind `golden_arrow` at all, and the stack stays unbound and free for
        // another holder.
        boolean entitled = AurenApi.rungAtLeast(p, RUNG.get(id));
        if (!entitled) return false;

        // The tag is created here if the stack has none, which is why the emptiness check below is
        // enough to mean unbound.
        CompoundTag tag = stack.m_41784_();
        // Bound at most once.
        if (!tag.m_128461_("bound_to").isEmpty()) return false;

        // `bound_to` is the value `attuned` compares against; `bound_name` is only the player's
        // name and is never read back here.
        tag.m_128359_("bound_to", who);
        tag.m_128359_("bound_name", p.m_36316_().getName());
        return true;
    }

    // ============================================================
    //  The item
    // ============================================================

    /** One relic, one item, its one use on its cooldown. */
    public static final class RelicItem extends Item {
        private final String relic;

        public RelicItem(String relic, int durability) {
            // Relic items stack to one, so each relic and its token stay on a single stack.
            super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
            this.relic = relic;
        }

        /** A bound relic glows. */
        @Override
        public boolean m_5812_(ItemStack stack) {
            // The tag presence check guards the `m_41783_` read, which is null on a stack with no
            // tag.
            return stack.m_41782_() && !stack.m_41783_().m_128461_("bound_to").isEmpty();
        }

        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player,
                InteractionHand hand) {
            ItemStack stack = player.m_21120_(hand);
            // Returns at once on the client; attunement, the cooldown and the effects are decided
            // on the server only.
            if (level.f_46443_) return InteractionResultHolder.m_19098_(stack);

            ServerPlayer p = (ServerPlayer) player;

            // Not attuned: the relic is inert.
            if (!attuned(p, stack)) {
                p.m_5661_(Component.m_237115_("auren_laf.relic.inert")
                        .m_130940_(ChatFormatting.GRAY), true);
                return InteractionResultHolder.m_19098_(stack);
            }

            // The cooldown is kept per item on the player's cooldown tracker.
            if (p.m_36335_().m_41519_(this)) return InteractionResultHolder.m_19098_(stack);

            // The cooldown is keyed by this `Item`, so every stack of the same relic shares it; a
            // result of 0 puts nothing on cooldown and reports a pass instead of a success.
            int cooldown = act(p, relic, stack);
            if (cooldown <= 0) return InteractionResultHolder.m_19098_(stack);
            p.m_36335_().m_41524_(this, cooldown);
            return InteractionResultHolder.m_19096_(stack);
        }

        @Override
        public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines,
                TooltipFlag flag) {
            // The lore key is built from the relic id, for example
            // `item.auren_laf.golden_arrow.lore`, followed by a bound or unbound line that depends
            // on `bound_to`.
            lines.add(Component.m_237115_("item.auren_laf." + relic + ".lore")
                    .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
            String bound = stack.m_41782_() ? stack.m_41783_().m_128461_("bound_to") : "";
            lines.add(Component.m_237115_(bound.isEmpty()
                    ? "auren_laf.relic.unbound" : "auren_laf.relic.bound")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
    }

    /**
     * What each relic does.
     *
     * <p>Returns the cooldown in ticks, or 0 for no effect (and no cooldown).
     */
    private static int act(ServerPlayer p, String relic, ItemStack stack) {
        // `relic` picks the branch; each branch returns its cooldown in ticks, or 0 when nothing
        // happened.
        ServerLevel level = p.m_284548_();
        Vec3 eye = p.m_146892_();
        Vec3 look = p.m_20154_();

        switch (relic) {
            // A 16-block line: everything on it struck and thrown.
            case "stone_kings_staff" -> {
                // The line runs from the eye 16 blocks along the look vector, and candidates come
                // from the line's box grown by 1.2 on every side.
                Vec3 end = eye.m_82549_(look.m_82490_(16.0));
                boolean any = false;
                for (LivingEntity e : level.m_6443_(LivingEntity.class,
                        new AABB(eye, end).m_82400_(1.2),
                        x -> x != p && x.m_6084_())) {
                    Vec3 c = e.m_20191_().m_82399_();
                    Vec3 ab = end.m_82546_(eye);
                    // Each target's centre is projected onto the segment and the fraction `t` is
                    // clamped to 0..1; for example a centre 8 blocks ahead and 1 block to the side
                    // gives t = 0.5 and a distance of 1, so it is hit, while 2 blocks to the side
                    // (more than 1.6) is skipped.
                    double t = Math.max(0, Math.min(1, c.m_82546_(eye).m_82526_(ab) / ab.m_82556_()));
                    if (c.m_82554_(eye.m_82549_(ab.m_82490_(t))) > 1.6) continue;
                    e.m_6469_(p.m_269291_().m_269075_(p), 14f);
                    // The push uses only the look's x and z, times 1.6, with a fixed 0.5 upward,
                    // so looking up or down still throws targets sideways.
                    e.m_5997_(look.f_82479_ * 1.6, 0.5, look.f_82481_ * 1.6);
                    e.f_19864_ = true;
                    any = true;
                }
                // 32 particles, 0.5 blocks apart, trace the whole 16-block line.
                for (int i = 1; i <= 32; i++) {
                    Vec3 at = eye.m_82549_(look.m_82490_(i * 0.5));
                    level.m_8767_(ParticleTypes.f_123745_,
                            at.f_82479_, at.f_82480_, at.f_82481_, 1, 0.02, 0.02, 0.02, 0);
                }
                level.m_5594_(null, p.m_20183_(), SoundEvents.f_12317_,
                        SoundSource.PLAYERS, 1.0f, 0.5f);
                // A swing that hits nothing still costs a cooldown, half as long, 30 ticks against
                // 60.
                return any ? 60 : 30;
            }

            // The fan: everything in front of the holder, cut and thrown back.
            case "iccas_bladed_fan" -> {
                // Candidates lie in the holder's box grown by 5 horizontally and 2 vertically.
                for (LivingEntity e : level.m_6443_(LivingEntity.class,
                        p.m_20191_().m_82377_(5, 2, 5),
                        x -> x != p && x.m_6084_())) {
                    Vec3 to = e.m_20182_().m_82546_(p.m_20182_()).m_82541_();
                    // The look is flattened to the horizontal before the comparison; a target is
                    // skipped when the cosine to it is under 0.3, so one straight to the side
                    // (cosine 0) or behind is spared, and one straight ahead (cosine 1) is cut.
                    if (to.m_82526_(look.m_82542_(1, 0, 1).m_82541_()) < 0.3) continue;
                    e.m_6469_(p.m_269291_().m_269075_(p), 8f);
                    // Each target is pushed along its own direction away from the holder, not
                    // along the look.
                    e.m_5997_(to.f_82479_ * 1.4, 0.4, to.f_82481_ * 1.4);
                    e.f_19864_ = true;
                }
                level.m_8767_(ParticleTypes.f_123766_, p.m_20185_() + look.f_82479_ * 2,
                        p.m_20186_() + 1, p.m_20189_() + look.f_82481_ * 2, 6, 1.2, 0.3, 1.2, 0);
                level.m_5594_(null, p.m_20183_(), SoundEvents.f_11886_,
                        SoundSource.PLAYERS, 0.6f, 1.6f);
                return 50;
            }

            // A bottomless hat is not a weapon: it opens the holder's ender chest.
            case "morgens_bottomless_hat" -> {
                p.m_5893_(new SimpleMenuProvider(
                        (id, inv, pl) -> ChestMenu.m_39237_(id, inv, pl.m_36327_()),
                        Component.m_237115_("item.auren_laf.morgens_bottomless_hat")));
                // Opening the chest always succeeds, so this relic always costs its short 10-tick
                // cooldown.
                return 10;
            }

            // The cudgel: one heavy blow, and the target is left slowed and weakened.
            case "grendels_cudgel" -> {
                // A miss within 4 blocks returns 0, so the cudgel can be tried again at once.
                LivingEntity t = nearestInLook(p, 4.0);
                if (t == null) return 0;
                t.m_6469_(p.m_269291_().m_269075_(p), 16f);
                t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 6));
                t.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 1));
                level.m_5594_(null, t.m_20183_(), SoundEvents.f_11668_,
                        SoundSource.PLAYERS, 0.6f, 0.6f);
                return 100;
            }

            // In the dark: the bearer turns invisible and sees in the dark.
            case "grendels_mask" -> {
                // When the light at the bearer's position is above 7, the mask does nothing and
                // puts nothing on cooldown.
                if (level.m_46803_(p.m_20183_()) > 7)
                    return 0; // works only in darkness
                p.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 600, 0, true, false));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 600, 0, true, false));
                // The cooldown of 1200 ticks is twice the 600-tick length of both effects, so they
                // lapse well before the mask can be used again.
                return 1200;
            }

            // One clean stroke that also strips two protective effects.
            case "coifis_katana" -> {
                LivingEntity t = nearestInLook(p, 5.0);
                // Both effects are removed only after a target is found within 5 blocks.
                if (t == null) return 0;
                t.m_6469_(p.m_269291_().m_269075_(p), 14f);
                t.m_21195_(MobEffects.f_19606_);
                t.m_21195_(MobEffects.f_19617_);
                level.m_5594_(null, p.m_20183_(), SoundEvents.f_12317_,
                        SoundSource.PLAYERS, 1.0f, 1.2f);
                return 80;
            }

            // Only against the undead: a large one loses a third of its
            // maximum health, anything smaller is destroyed.
            case "the_clique" -> {
                // The reach is 32 blocks, and a target that is not of `MobType.f_21641_` is left
                // untouched, with no cooldown.
                LivingEntity t = nearestInLook(p, 32.0);
                if (t == null || t.m_6336_() != MobType.f_21641_)
                    return 0;
                // The cut-off is maximum health, not current health: a target with 300 maximum
                // health takes 100 per use, while one with exactly 100 takes `Float.MAX_VALUE`.
                if (t.m_21233_() > 100f) {
                    t.m_6469_(p.m_269291_().m_269425_(), t.m_21233_() / 3f);
                } else {
                    t.m_6469_(p.m_269291_().m_269425_(), Float.MAX_VALUE);
                }
                level.m_5594_(null, p.m_20183_(), SoundEvents.f_11847_,
                        SoundSource.PLAYERS, 1.0f, 0.7f);
                return 200;
            }

            // The arrow: a long-range strike.
            case "golden_arrow" -> {
                LivingEntity t = nearestInLook(p, 48.0);
                // The longest reach, 48 blocks; with no target nothing is spent.
                if (t == null) return 0;
                // Anything tagged auren_laf:phoenix_kind is struck down outright.
                boolean phoenix = t.m_6095_().m_204039_(TagKey.m_203882_(
                        Registries.f_256939_,
                        new ResourceLocation("auren_laf", "phoenix_kind"))
                );
                // Any entity type in the tag takes `Float.MAX_VALUE`; everything else takes a flat
                // 18.
                t.m_6469_(p.m_269291_().m_269418_(null, p),
                        phoenix ? Float.MAX_VALUE : 18f);
                level.m_5594_(null, p.m_20183_(), SoundEvents.f_11687_,
                        SoundSource.PLAYERS, 1.0f, 1.3f);
                return 160;
            }

            // Relics with no active effect fall here: 0 means the use fails and no cooldown
            // starts.
            default -> {
                return 0;
            }
        }
    }

    /** The nearest living thing, close enough, near enough to the line of sight. */
    @Nullable
    private static LivingEntity nearestInLook(ServerPlayer p, double reach) {
        // Uses the same segment projection as the staff, but with a box grown by 1.0 and a
        // tolerance of 1.2 blocks from the line.
        Vec3 eye = p.m_146892_();
        Vec3 end = eye.m_82549_(p.m_20154_().m_82490_(reach));
        LivingEntity best = null;
        for (LivingEntity e : p.m_9236_().m_6443_(LivingEntity.class,
                new AABB(eye, end).m_82400_(1.0),
                x -> x != p && x.m_6084_())) {
            Vec3 c = e.m_20191_().m_82399_();
            Vec3 ab = end.m_82546_(eye);
            double t = Math.max(0, Math.min(1, c.m_82546_(eye).m_82526_(ab) / ab.m_82556_()));
            if (c.m_82554_(eye.m_82549_(ab.m_82490_(t))) > 1.2) continue;
            // Of all targets near the line, the one closest to the player wins, by squared
            // distance, so a nearer creature shields one behind it.
            if (best == null || e.m_20280_(p) < best.m_20280_(p)) best = e;
        }
        // Null when nothing alive is within reach near the line; every caller then returns 0.
        return best;
    }

    /** The lotus clip, carried and attuned, keeps poison and wither off its holder. */
    public static void onEffect(MobEffectEvent.Applicable e) {
        // Only server players are considered, and only when relics are on in the config.
        if (!(e.getEntity() instanceof ServerPlayer p) || !LafConfig.RELICS.get()) return;
        if (e.getEffectInstance().m_19544_() != MobEffects.f_19614_
                && e.getEffectInstance().m_19544_() != MobEffects.f_19615_) return;
        // Denying the event keeps the effect from ever being applied, rather than removing it
        // afterwards.
        if (carries(p, "lotus_clip")) e.setResult(Event.Result.DENY);
    }

    /** The shard of the Red Stone: the holder's damage of the tagged kind is raised by half. */
    public static void onHurt(LivingHurtEvent e) {
        // The bonus goes by who caused the damage, not who took it, so the holder's attacks are
        // what gets raised.
        if (!(e.getSource().m_7639_() instanceof ServerPlayer p) || !LafConfig.RELICS.get()) return;
        if (e.getSource().m_269533_(DamageTypeTags.f_268731_)
                && carries(p, "shard_of_the_red_stone")) {
            // For example 8 damage of the tagged kind becomes 12; damage of any other kind is left
            // as it is.
            e.setAmount(e.getAmount() * 1.5f);
        }
    }

    /** Carried and attuned, in the main inventory, the offhand or the armor slots. */
    static boolean carries(ServerPlayer p, String relic) {
        // Each of the three inventory lists is scanned in turn and the first attuned match returns
        // true, so an unattuned copy of the relic never counts.
        for (ItemStack s : p.m_150109_().f_35974_)
            if (relic.equals(idOf(s)) && attuned(p, s)) return true;
        for (ItemStack s : p.m_150109_().f_35976_)
            if (relic.equals(idOf(s)) && attuned(p, s)) return true;
        for (ItemStack s : p.m_150109_().f_35975_)
            if (relic.equals(idOf(s)) && attuned(p, s)) return true;
        return false;
    }
}

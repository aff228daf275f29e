/*
 * Decides and applies the outcome of every player-villager interaction on the server. act and gift
 * first check reach and that the villager's VillagerLife is initialised, then hand off to a
 * handler that changes that player's hearts, marks once-a-day use and may change the marriage or
 * spawn a child. Handlers report through say, which sends a translated chat line, particles and a
 * sound. act and gift then call open, so the player gets a fresh S2CTalk snapshot built from the
 * changed state. Hearts, daily-use bits and spouse are kept per player key in VillagerLife, while
 * propose, part and child keep the server-wide Marriages and Children records in step with it.
 */
package xyz.fennerix.villagers.life;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import xyz.fennerix.villagers.AurenVillagers;
import xyz.fennerix.villagers.Config;
import xyz.fennerix.villagers.net.Net;
import xyz.fennerix.villagers.net.S2CTalk;

/** Server-side authority for every interaction and its outcome. */
public final class Talk {
    /**
     * Heart thresholds: proposing needs at least 90 and a child at least 95. A non-spouse who
     * flirts below 40 is refused with a penalty.
     */
    public static final int PROPOSE_HEARTS = 90;
    private static final int FLIRT_HEARTS = 40;
    public static final int CHILD_HEARTS = 95;

    private Talk() {
    }

    /**
     * Item tags under the auren_villagers namespace. The per-personality loves and likes tags are
     * built on each gift from the personality key, for example loves/ plus the key.
     */
    private static final TagKey<Item> HATES = tag("hates");
    private static final TagKey<Item> LIKES_ANY = tag("likes/any");

    private static TagKey<Item> tag(String path) {
        return TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("auren_villagers", path));
    }

    /** Both sides must still be in each other's world within talk range. */
    public static boolean inReach(ServerPlayer player, Villager villager) {
        // The configured distance is squared so it can be compared with the squared distance
        // without a square root; a distance of 5 allows a squared distance up to 25.
        double d = Config.TALK_DISTANCE.get();
        return villager.m_6084_() && player.m_9236_() == villager.m_9236_()
                && player.m_20280_(villager) <= d * d;
    }

    /** Game days are 24000 ticks. */
    public static long today(Villager villager) {
        // Integer division gives the day index, so time 50000 is day 2. This index is what every
        // once-a-day check compares against.
        return villager.m_9236_().m_46468_() / 24000L;
    }

    // -------------------------------------------------------------------
    // Opening

    /** Send the conversation state to the player. */
    public static void open(ServerPlayer player, Villager villager) {
        // Nothing is sent when the villager has no life capability.
        LifeCapability.of(villager).ifPresent(life -> Net.send(player, snapshot(player, villager, life)));
    }

    /**
     * wedTo is empty both when this player is the spouse and when the villager is unwed, so it
     * only carries a name when the spouse is someone else. playerWed reads the server-wide
     * Marriages record, so it is also true when the player is wed to a different villager. The
     * used mask comes back as 0 when it belongs to an earlier day.
     */
    public static S2CTalk snapshot(ServerPlayer player, Villager villager, VillagerLife life) {
        String who = Keys.of(player);
        boolean spouse = who.equals(life.spouseKey());
        int hearts = life.hearts(who);
        String wedTo = spouse || life.spouseKey() == null ? "" : life.spouseName();
        boolean playerWed = Marriages.get(player.f_8924_).spouseOf(who).isPresent();
        return new S2CTalk(villager.m_19879_(), villager.m_7755_().getString(), professionKey(villager),
                life.personality().key(), life.isFemale(), mood(villager, life), hearts,
                VillagerLife.tier(hearts, spouse), spouse, wedTo, playerWed, villager.m_6162_(),
                life.relation(who).usedMask(today(villager)));
    }

    // -------------------------------------------------------------------
    // Actions

    public static void act(ServerPlayer player, Villager villager, Action action) {
        // Reach is checked first, so a request from out of range or from another world changes
        // nothing and sends no snapshot.
        if (!inReach(player, villager)) return;
        LifeCapability.of(villager).ifPresent(life -> {
            // An uninitialised villager is ignored, and no snapshot is sent for it.
            if (!life.isInitialised()) return;
            String who = Keys.of(player);
            switch (action) {
                // Greet uses a fixed 0.95 base and loses nothing on failure. The other three
                // multiply their base by a personality factor and lose hearts on failure; a joke,
                // for example, gains 6 on success or loses 4.
                case GREET -> daily(player, villager, life, who, VillagerLife.Daily.GREET, 0.95, 2, 0, action);
                case CHAT -> daily(player, villager, life, who, VillagerLife.Daily.CHAT,
                        0.70 * life.personality().chat, 4, -1, action);
                case JOKE -> daily(player, villager, life, who, VillagerLife.Daily.JOKE,
                        0.55 * life.personality().joke, 6, -4, action);
                case COMPLIMENT -> daily(player, villager, life, who, VillagerLife.Daily.COMPLIMENT,
                        0.60 * life.personality().compliment, 5, -2, action);
                case FLIRT -> flirt(player, villager, life, who);
                case HUG -> hug(player, villager, life, who);
                case PROPOSE -> propose(player, villager, life, who);
                case PART -> part(player, villager, life, who);
                case CHILD -> child(player, villager, life, who);
                default -> { }
            }
            // The snapshot is resent after every handled action, including refusals, so the screen
            // shows the new hearts and used mask.
            open(player, villager);
        });
    }

    /** A once a day conversation: same line again today is a small snub. */
    private static void daily(ServerPlayer player, Villager villager, VillagerLife life, String who,
                              VillagerLife.Daily d, double base, int up, int down, Action action) {
        // A repeat of the same action today is not rolled: it costs 1 heart, or nothing for greet.
        // Otherwise the day's bit is set before the roll, so a failed attempt also uses up the
        // day.
        long today = today(villager);
        VillagerLife.Relation rel = life.relation(who);
        if (rel.usedToday(today, d)) {
            life.addHearts(who, action == Action.GREET ? 0 : -1);
            say(player, villager, "again", false);
            return;
        }
        rel.markUsed(today, d);
        boolean ok = roll(villager, life, who, base);
        life.addHearts(who, ok ? up : down);
        say(player, villager, action.key() + (ok ? ".ok" : ".fail"), ok);
    }

    private static void flirt(ServerPlayer player, Villager villager, VillagerLife life, String who) {
        boolean spouse = who.equals(life.spouseKey());
        // Checks run in this order: the flirt.child line, then wed to someone else at 8 hearts per
        // attempt, then below 40 hearts, then a normal daily roll.
        if (villager.m_6162_()) {
            say(player, villager, "flirt.child", false);
            return;
        }
        // Wed to someone else.
        if (!spouse && life.spouseKey() != null) {
            life.addHearts(who, -8);
            say(player, villager, "flirt.wed", false);
            return;
        }
        // Flirting above their tier is forward.
        if (!spouse && life.hearts(who) < FLIRT_HEARTS) {
            // The 6-heart penalty is taken at most once a day because the FLIRT bit is set here.
            // Later attempts the same day only repeat the line.
            long today = today(villager);
            VillagerLife.Relation rel = life.relation(who);
            if (!rel.usedToday(today, VillagerLife.Daily.FLIRT)) {
                rel.markUsed(today, VillagerLife.Daily.FLIRT);
                life.addHearts(who, -6);
            }
            say(player, villager, "flirt.too_soon", false);
            return;
        }
        // A spouse gets 0.35 added to the base. With a flirt factor of 1.0 that is 0.85 before
        // hearts, and 100 hearts adds 0.25, so roll clamps the chance to 0.97.
        daily(player, villager, life, who, VillagerLife.Daily.FLIRT,
                0.50 * life.personality().flirt + (spouse ? 0.35 : 0), 8, -5, Action.FLIRT);
    }

    private static void hug(ServerPlayer player, Villager villager, VillagerLife life, String who) {
        // Only the spouse gets past this check. The 1.0 base still goes through roll, so the 0.97
        // cap and the hurt and weather reductions still apply, but a failure costs nothing.
        if (!who.equals(life.spouseKey())) {
            say(player, villager, "hug.stranger", false);
            return;
        }
        daily(player, villager, life, who, VillagerLife.Daily.HUG, 1.0, 3, 0, Action.HUG);
    }

    private static void propose(ServerPlayer player, Villager villager, VillagerLife life, String who) {
        Marriages marriages = Marriages.get(player.f_8924_);
        if (villager.m_6162_()) {
            say(player, villager, "flirt.child", false);
            return;
        }
        if (who.equals(life.spouseKey())) {
            say(player, villager, "propose.already", true);
            return;
        }
        if (life.spouseKey() != null) {
            say(player, villager, "flirt.wed", false);
            return;
        }
        // A player already wed elsewhere loses 15 hearts on every attempt. This check comes before
        // the heart check, so even 100 hearts does not avoid it.
        if (marriages.spouseOf(who).isPresent()) {
            life.addHearts(who, -15);
            say(player, villager, "propose.you_are_wed", false);
            return;
        }
        // Below 90 hearts each attempt costs 5, with no daily limit.
        if (life.hearts(who) < PROPOSE_HEARTS) {
            life.addHearts(who, -5);
            say(player, villager, "propose.too_soon", false);
            return;
        }
        // The ring is taken only after every other check passes, so a refusal never costs a ring.
        if (!takeRing(player)) {
            say(player, villager, "propose.no_ring", false);
            return;
        }
        // accepted: they wed you
        String name = player.m_5446_().getString();
        // Both the villager's own record and the server-wide Marriages are updated, so the
        // snapshot's spouse and playerWed agree afterwards.
        life.setSpouse(who, name);
        marriages.wed(who, villager.m_20148_(), villager.m_7755_().getString());
        say(player, villager, "propose.yes", true);
        player.m_213846_(Component.m_237110_("auren_villagers.wed", villager.m_7755_()));
        villager.m_5496_(SoundEvents.f_12504_, 1.0F, 1.0F);
    }

    private static void part(ServerPlayer player, Villager villager, VillagerLife life, String who) {
        // Anyone but the spouse gets no reply at all. After parting, hearts are set to 10, the
        // lowest value of the acquaintance tier.
        if (!who.equals(life.spouseKey())) return;
        life.setSpouse(null, "");
        Marriages.get(player.f_8924_).part(who);
        life.setHearts(who, 10);
        say(player, villager, "part", false);
    }

    private static void child(ServerPlayer player, Villager villager, VillagerLife life, String who) {
        if (!who.equals(life.spouseKey())) {
            say(player, villager, "hug.stranger", false);
            return;
        }
        Children children = Children.get(player.f_8924_);
        long now = villager.m_9236_().m_46467_();
        // Refusals come in this order: children already at the configured maximum, then the
        // cooldown since the last birth, then hearts below 95. None of them costs hearts.
        if (children.of(who).size() >= Config.MAX_CHILDREN.get()) {
            say(player, villager, "child.enough", false);
            return;
        }
        // The cooldown is measured in game ticks; with a setting of 3 days, 72000 ticks must pass
        // after the recorded birth.
        if (children.lastBirth(who).isPresent()
                && now - children.lastBirth(who).get() < Config.CHILD_COOLDOWN_DAYS.get() * 24000L) {
            say(player, villager, "child.too_soon", false);
            return;
        }
        if (life.hearts(who) < CHILD_HEARTS) {
            say(player, villager, "child.not_yet", false);
            return;
        }
        if (!(villager.m_9236_() instanceof ServerLevel level)) return;

        Villager baby = EntityType.f_20492_.m_20615_(level);
        if (baby == null) return;

        // Sex and given name are drawn from the parent's random source. The same values are passed
        // to the baby's life, so its shown name and stored name match.
        boolean female = villager.m_217043_().m_188499_();
        String given = Names.given(villager.m_217043_(), female);

        baby.m_34375_(baby.m_7141_()
                .m_35567_(villager.m_7141_().m_35560_()));
        // The value passed is the negative of grow days times 24000. The product is capped at
        // Integer.MAX_VALUE before the int cast, so a large setting cannot wrap around.
        baby.m_146762_(-(int) Math.min(Integer.MAX_VALUE, Config.CHILD_GROWS_DAYS.get() * 24000L));
        baby.m_7678_(villager.m_20185_(), villager.m_20186_(), villager.m_20189_(), villager.m_146908_(), 0);
        baby.m_6593_(Component.m_237113_(given));
        baby.m_21530_();

        LifeCapability.of(baby).ifPresent(l -> {
            // The baby's life is set only when the capability exists and is not already
            // initialised, and it gets an empty family name. It is set before the baby joins the
            // level, so the join's own setup finds it initialised and leaves it.
            if (!l.isInitialised()) l.initialise(female, Personality.random(villager.m_217043_()), given, "");
        });

        level.m_7967_(baby);

        // The parent's current game time is recorded here, and child's cooldown check later reads
        // it through lastBirth.
        children.born(who, new Children.Child(baby.m_20148_(), given, female, now));
        say(player, villager, "child.yes", true);
        player.m_213846_(Component.m_237110_("auren_villagers.child_born", given));
        villager.m_5496_(SoundEvents.f_12504_, 1.0F, 1.2F);
    }

    // -------------------------------------------------------------------
    // Gifts

    public static void gift(ServerPlayer player, Villager villager, ItemStack stack) {
        if (!inReach(player, villager) || stack.m_41619_()) return;
        // A ring is not scored as a gift. It goes to propose instead, which takes a ring by
        // scanning the inventory.
        if (stack.m_150930_(AurenVillagers.BETROTHAL_RING.get())) {
            act(player, villager, Action.PROPOSE);
            return;
        }
        LifeCapability.of(villager).ifPresent(life -> {
            if (!life.isInitialised()) return;
            String who = Keys.of(player);
            long today = today(villager);
            VillagerLife.Relation rel = life.relation(who);
            // A second gift on the same day changes no hearts and keeps the item.
            if (rel.usedToday(today, VillagerLife.Daily.GIFT)) {
                say(player, villager, "gift.again", false);
                return;
            }
            String p = life.personality().key();
            int delta;
            String line;
            // The order of checks decides overlaps: hated beats loved, loved beats liked, and
            // items matching no tag fall through to 4 or 2.
            if (stack.m_204117_(HATES)) {
                delta = -10; line = "gift.hate";
            } else if (stack.m_204117_(tag("loves/" + p))) {
                delta = 15; line = "gift.love";
            } else if (stack.m_204117_(tag("likes/" + p)) || stack.m_204117_(LIKES_ANY)) {
                delta = 8; line = "gift.like";
            } else if (stack.m_41614_()) {
                delta = 4; line = "gift.food";
            } else {
                delta = 2; line = "gift.polite";
            }
            rel.markUsed(today, VillagerLife.Daily.GIFT);
            life.addHearts(who, delta);
            // One item is consumed unless the player's f_35937_ ability flag is set. Only a
            // positive delta gets the good reaction.
            if (!player.m_150110_().f_35937_) stack.m_41774_(1);
            say(player, villager, line, delta > 0);
            open(player, villager);
        });
    }

    // -------------------------------------------------------------------
    // Shared machinery

    private static boolean takeRing(ServerPlayer player) {
        // Takes from the first slot, in index order, that holds a ring. When no slot matches it
        // returns false and the inventory is unchanged.
        Inventory inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_150930_(AurenVillagers.BETROTHAL_RING.get())) {
                if (!player.m_150110_().f_35937_) s.m_41774_(1);
                return true;
            }
        }
        return false;
    }

    private static boolean roll(Villager villager, VillagerLife life, String who, double base) {
        // The chance is base plus hearts/400, halved within 1200 ticks of the last hurt,
        // multiplied by 0.85 when the level check at the villager's position holds, then clamped
        // to 0.05..0.97. For example, base 0.70 with 40 hearts gives 0.80, or 0.40 when recently
        // hurt.
        double chance = base + life.hearts(who) / 400.0;
        if (villager.m_9236_().m_46467_() - life.lastHurtTick() < 1200L
                && life.lastHurtTick() >= 0L) chance *= 0.5;
        if (villager.m_9236_().m_46758_(villager.m_20183_())) chance *= 0.85;
        return villager.m_217043_().m_188500_() < Math.max(0.05, Math.min(0.97, chance));
    }

    /** Derived from the villager's state, not stored. */
    public static String mood(Villager villager, VillagerLife life) {
        // Uses the same recent-hurt and position checks as roll, in priority order, so a villager
        // hurt in the rain reads shaken. Sleepy covers time of day 12500 up to 23500.
        if (life.lastHurtTick() >= 0L
                && villager.m_9236_().m_46467_() - life.lastHurtTick() < 1200L) return "shaken";
        if (villager.m_9236_().m_46758_(villager.m_20183_())) return "gloomy";
        long time = villager.m_9236_().m_46468_() % 24000L;
        if (time >= 12500L && time < 23500L) return "sleepy";
        return "content";
    }

    /** Bubbles, a chat line, and grunts: even without the screen open. */
    public static void say(ServerPlayer player, Villager villager, String line, boolean good) {
        // One of three variants is picked at random, so every line key needs translations ending
        // in .0, .1 and .2.
        int variant = villager.m_217043_().m_188503_(3);
        MutableComponent text = Component.m_237110_(
                "auren_villagers.say.format", villager.m_7755_(),
                Component.m_237115_("auren_villagers.say." + line + "." + variant));
        player.m_213846_(text);

        SimpleParticleType type = good ? ParticleTypes.f_123750_ : ParticleTypes.f_123792_;
        if (villager.m_9236_() instanceof ServerLevel level) {
            // Particles are sent with this player as the target: 3 for a good reaction and 1
            // otherwise, a little above the villager.
            level.m_8624_(player, type, false,
                    villager.m_20185_(), villager.m_20186_() + villager.m_20206_() + 0.3, villager.m_20189_(),
                    good ? 3 : 1, 0.3, 0.2, 0.3, 0.0);
        }
        villager.m_5496_(good ? SoundEvents.f_12509_ : SoundEvents.f_12507_, 1.0F, 1.0F);
        villager.m_21563_().m_148051_(player);
    }

    private static String professionKey(Villager villager) {
        // The result is the key from m_20675_, a dot, then the profession path. Professions in the
        // minecraft namespace drop the namespace; others keep it joined with a dot, so namespace
        // foo and path bar give foo.bar.
        VillagerProfession prof = villager.m_7141_().m_35571_();
        ResourceLocation id = BuiltInRegistries.f_256735_.m_7981_(prof);
        String path = "minecraft".equals(id.m_135827_()) ? id.m_135815_()
                : id.m_135827_() + "." + id.m_135815_();
        return villager.m_6095_().m_20675_() + "." + path;
    }
}

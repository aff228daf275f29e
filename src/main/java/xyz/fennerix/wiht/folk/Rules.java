/*
 * Applies each Beast's spec rule to nearby players, to damage and to right-clicks. second runs per
 * player once a second, alone runs for the beast by itself, mayHurt filters incoming damage, and
 * interact handles right-clicks. Speech enters through heard into the static SAID map keyed by
 * player UUID, which said reads and clearSaid empties. An entry stays until it is replaced or
 * cleared, so one phrase can match again on every later check. Many rules end in Beast.appease,
 * turned or vanish, and set Beast.warned so that one-time effects fire once per beast.
 */
package xyz.fennerix.wiht.folk;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.otherworld.Omens;
import xyz.fennerix.auren.otherworld.OwData;
import xyz.fennerix.auren.otherworld.OwHooks;
import xyz.fennerix.auren.world.FolkCalendar;

/** The mechanical "if you…" rules, read from each beast's `rule` field and
 *  `item` token — never from prose. Unknown rules cost a beast nothing: it
 *  simply outlives its spec rather than being misread.
 *
 *  Detection keeps to what the server sees: nearby players, laid items,
 *  damage, right-clicks and the last words each player said ({@link #heard}). */
public final class Rules {
    /** The last words each player said, lowercased; judged generously (contains). */
    static final Map<UUID, String> SAID = new HashMap<>();

    public static void heard(ServerPlayer p, String text) {
        // Lowercasing with Locale.ROOT lets the checks below compare against lowercase literals
        // the same way in every locale. Each new line replaces the player's earlier one.
        SAID.put(p.m_20148_(), text.toLowerCase(Locale.ROOT));
    }

    static String said(ServerPlayer p) {
        // The empty default makes the isEmpty and contains checks below fail quietly for players
        // who have said nothing.
        return SAID.getOrDefault(p.m_20148_(), "");
    }

    static boolean holds(ServerPlayer p, String item) {
        // The item counts when it is in either hand.
        return Beast.is(p.m_21205_(), item) || Beast.is(p.m_21206_(), item);
    }

    static boolean looksAt(ServerPlayer p, Beast b) {
        Vec3 to = b.m_146892_().m_82546_(p.m_146892_()).m_82541_();
        // Only a score above 0.97 between p's m_20154_ and the direction to the beast counts, and
        // m_142582_ must also hold.
        return p.m_20154_().m_82526_(to) > 0.97 && p.m_142582_(b);
    }

    static boolean behind(ServerPlayer p, Beast b) {
        Vec3 to = p.m_20182_().m_82546_(b.m_20182_()).m_82541_();
        // The direction from the beast to the player is compared with the beast's m_20154_; only a
        // score below −0.3 counts as behind it.
        return b.m_20154_().m_82526_(to) < -0.3; // they're at its back
    }

    static int weekday(ServerLevel level) {
        // Days are counted in steps of 24000 and taken modulo 7. A time of 90000 gives day 3,
        // which is the value the thursday rule requires.
        return (int) ((level.m_46468_() / 24000L) % 7);
    }

    // ---- proximity attention ----------------------------------------------

    /** Once per second: does a rule want this person? */
    public static void second(Beast b, ServerPlayer p) {
        Lore.Spec s = b.spec();
        // A beast without a spec has no rule to apply.
        if (s == null) return;
        ServerLevel level = (ServerLevel) b.m_9236_();
        double d = p.m_20270_(b);
        // Each case stands alone, with no fall-through. A return inside a loop stops at the first
        // match, so later matching items stay on the ground.
        switch (s.rule()) {
            case "offering" -> { // left it what it's owed, instead of dying
                for (ItemEntity e : b.laid(3)) {
                    if (Beast.is(e.m_32055_(), s.item())) {
                        e.m_146870_();
                        b.appease(p, "an offering of " + s.item());
                        return;
                    }
                }
            }
            case "flee_item", "scripture" -> {
                // An empty item token falls back to auren_blot:rite_book for the hand check, but
                // the message still uses the raw token.
                if (d < 10 && holds(p, s.item().isEmpty() ? "auren_blot:rite_book" : s.item())) {
                    b.turned(p, "it will not abide " + s.item());
                }
            }
            case "gold" -> {
                for (ItemEntity e : b.laid(4)) {
                    if (e.m_32055_().m_150930_(Items.f_151053_)) {
                        e.m_146870_();
                        b.turned(p, "raw gold thrown");
                        return;
                    }
                }
            }
            case "eyes" -> {
                if (d < 12 && looksAt(p, b)) b.turned(p, "met its eyes");
            }
            case "name" -> {
                // Both sides are lowercase, so the name matches whatever casing it was spoken in.
                if (d < 16 && said(p).contains(s.name().toLowerCase(Locale.ROOT))) {
                    b.turned(p, "its name was spoken");
                }
            }
            case "courtesy" -> {
                String w = said(p);
                // Because speech stays stored, one polite or rude line is judged again every
                // second while the player stays within 12.
                if (d < 12 && !w.isEmpty()) {
                    if (w.contains("please") || w.contains("grandmother") || w.contains("thank")) {
                        b.appease(p, "addressed politely");
                    } else {
                        b.appeased = false;
                        b.m_6710_(p); // it takes offense at impolite speech
                    }
                }
            }
            case "never_answer" -> {
                // Stored speech is enough: each second within 24 it calls m_5634_(4) and targets
                // the speaker again.
                if (d < 24 && !said(p).isEmpty()) { b.m_5634_(4); b.m_6710_(p); }
            }
            case "news", "one_question" -> {
                // The warned flag makes this fire once per beast; the news rule shows red_sky and
                // one_question shows corpse_candle. interact's one_question case uses the same
                // flag.
                if (d < 8 && !said(p).isEmpty() && !b.warned) {
                    b.warned = true;
                    Omens.show(p,
                        s.rule().equals("news") ? "red_sky" : "corpse_candle");
                    Pages.learn(p, b.id(), "rule");
                }
            }
            case "indoors" -> {
                // those under open sky suffer; those under a roof learn the rule
                if (b.entranceTicks == 0 && !b.warned) {
                    b.warned = true;
                    for (ServerPlayer q : level.m_45976_(ServerPlayer.class, b.m_20191_().m_82400_(48))) {
                        if (level.m_45527_(q.m_20183_())) {
                            q.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 200, 1));
                            q.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 200, 0));
                        } else Pages.learn(q, b.id(), "rule");
                    }
                    b.vanish();
                }
            }
            case "keep_above" -> {
                // stand well above it, and it lets you be
                if (p.m_20186_() > b.m_20186_() + 3) {
                    b.m_6710_(null);
                    Pages.learn(p, b.id(), "rule");
                }
            }
            case "turn_coat" -> { // a turned coat is kin (BlotApi, if present)
                // Any reflection failure, a missing class or a result that cannot be cast is
                // ignored, and the player is treated as not turned.
                try {
                    Class<?> api = Class.forName("xyz.fennerix.blot.BlotApi");
                    if ((boolean) api.getMethod("coatTurned", ServerPlayer.class).invoke(null, p)) {
                        b.appease(p, "a turned coat");
                    }
                } catch (ReflectiveOperationException | LinkageError | ClassCastException ignored) {}
            }
            case "feed_never_look" -> {
                // Unlike offering, every matching item is removed and each one calls appease. The
                // look check then applies only once the beast is appeased.
                for (ItemEntity e : b.laid(4)) {
                    if (Beast.is(e.m_32055_(), s.item())) { e.m_146870_(); b.appease(p, "fed"); }
                }
                if (b.appeased && d < 10 && looksAt(p, b)) b.turned(p, "looked for");
            }
            case "thursday" -> { // meat offered on a Thursday evening
                // Both conditions are needed: weekday 3, and a time within the day past 11500.
                if (weekday(level) == 3 && level.m_46468_() % 24000 > 11500) {
                    for (ItemEntity e : b.laid(4)) {
                        ItemStack i = e.m_32055_();
                        // Food whose m_41473_ has m_38746_ set appeases the beast and fires
                        // gift_hunch. Other food is taken with the tuning message, and non-food is
                        // left alone.
                        if (i.m_41614_() && i.m_41720_().m_41473_() != null
                                && i.m_41720_().m_41473_().m_38746_()) {
                            e.m_146870_();
                            b.appease(p, "a fat offering on a Thursday evening");
                            OwHooks.riteEffect("gift_hunch", p,
                                b.m_20183_(), new CompoundTag(), 1, List.of(p));
                        } else if (i.m_41614_()) {
                            e.m_146870_();
                            p.m_5661_(Component.m_237115_("auren_wiht.fossegrim.tuning"), true);
                        }
                    }
                }
            }
            case "finish_song" -> { // the dance holds you until the song is finished
                if (d < 4 && !b.appeased) {
                    // The 40-tick effect is applied again each second, so it lasts only while the
                    // player stays within 4 and the beast is not appeased.
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 3));
                    if (said(p).contains("and so the dance is done")) {
                        b.appease(p, "finished their song");
                        p.m_21195_(MobEffects.f_19597_);
                    }
                }
            }
            case "song_tame", "lure_song" -> { // paid in a playing record nearby
                // This scans a 17×7×17 box (2023 positions) every second for a jukebox whose
                // f_54254_ property is true.
                for (BlockPos q : BlockPos.m_121940_(
                        b.m_20183_().m_7918_(-8, -3, -8), b.m_20183_().m_7918_(8, 3, 8))) {
                    if (level.m_8055_(q).m_60734_() instanceof JukeboxBlock
                            && level.m_8055_(q).m_61143_(JukeboxBlock.f_54254_)) {
                        b.appease(p, "music");
                        // Only song_tame also sets the beast moving toward the player at 0.8.
                        if (s.rule().equals("song_tame")) b.m_21573_().m_5624_(p, 0.8);
                        return;
                    }
                }
            }
            case "forbidden_day" -> { // she is not to be looked on, on the sixth day
                if (weekday(level) == 6 && d < 16 && looksAt(p, b)) {
                    b.turned(p, "looked on her on the forbidden day");
                }
            }
            case "unseen" -> { // crept up on from behind, unseen
                // The player must be within 3, m_6144_ must hold, and the player must be behind
                // the beast. warned limits the three gift_hunch calls to once per beast.
                if (d < 3 && p.m_6144_() && behind(p, b) && !b.warned) {
                    b.warned = true;
                    for (int i = 0; i < 3; i++) {
                        OwHooks.riteEffect("gift_hunch", p,
                            b.m_20183_(), new CompoundTag(), 1,
                            List.of(p)); // three true answers
                    }
                    b.appease(p, "approached unseen: three true answers");
                }
            }
            case "never_repay" -> { // anything given back but these two drives it off for good
                for (ItemEntity e : b.laid(4)) {
                    // Every laid item that is not one of these two is removed and calls turned,
                    // once per item.
                    if (!e.m_32055_().m_150930_(Items.f_42526_) && !e.m_32055_().m_150930_(Items.f_42527_)) {
                        e.m_146870_();
                        b.turned(p, "it was repaid, and will not come again");
                    }
                }
            }
            case "herbs" -> { // the warded are left alone
                if (b.warded(p)) b.m_6710_(null);
            }
            case "sovereignty" -> { // let her choose, and never choose for her
                String w = Rules.said(p);
                if (d < 8 && !w.isEmpty()) {
                    // The sovereign phrases are checked first, so a line holding both "you choose"
                    // and "i choose" grants the gift.
                    if (w.contains("you choose") || w.contains("your choice") || w.contains("as you will")) {
                        b.appease(p, "granted her sovereignty");
                        OwHooks.riteEffect("gift_formula", p,
                            b.m_20183_(), new CompoundTag(), 1,
                            List.of(p)); // the gift for letting her choose
                        b.vanish();
                    } else if (w.contains("i choose")) {
                        b.turned(p, "chose for her");
                    }
                }
            }
            case "follow" -> { // follow it to the end
                if (d < 14) {
                    CompoundTag t = OwData.get(p.f_8924_)
                        .character(String.valueOf(AurenApi.characterId(p)));
                    // The count is kept per character and beast id in OwData. It is not reset on
                    // leaving range, so 60 seconds spread over several visits still pays out.
                    int n = t.m_128451_("follow_" + b.id()) + 1;
                    t.m_128405_("follow_" + b.id(), n);
                    if (n >= 60) { // a minute at its heels, and the geas pays out
                        t.m_128473_("follow_" + b.id());
                        b.appease(p, "followed to the end");
                        Omens.show(p, "white_hart");
                        CompoundTag params = new CompoundTag();
                        params.m_128359_("what", b.id());
                        OwHooks.riteEffect("followed", p,
                            b.m_20183_(), params, 1, List.of(p));
                        b.vanish();
                    }
                }
            }
            case "wake" -> { // a playing jukebox nearby keeps the wake
                // This uses the same jukebox test as song_tame, but over a 17×5×17 box, and it
                // turns the beast instead of appeasing it.
                for (BlockPos q : BlockPos.m_121940_(
                        b.m_20183_().m_7918_(-8, -2, -8), b.m_20183_().m_7918_(8, 2, 8))) {
                    if (level.m_8055_(q).m_60734_() instanceof JukeboxBlock
                            && level.m_8055_(q).m_61143_(JukeboxBlock.f_54254_)) {
                        b.turned(p, "a wake was kept");
                        return;
                    }
                }
            }
            case "warning" -> {
                // The warning message is sent only to the first player checked after warned was
                // clear.
                if (!b.warned) {
                    b.warned = true;
                    p.m_5661_(Component.m_237115_("auren_wiht.banshee.keen"), true);
                }
            }
            default -> { }
        }
    }

    // ---- alone-in-the-wood ticks ------------------------------------------

    static void alone(Beast b) {
        Lore.Spec s = b.spec();
        if (s == null) return;
        ServerLevel level = (ServerLevel) b.m_9236_();
        // The point checked is 1.5 along the beast's normalised motion. Flowing water there
        // (Fluids.f_76192_) stops its navigation.
        if (s.rule().equals("running_water")) {
            BlockPos front = BlockPos.m_274446_(
                b.m_20182_().m_82549_(b.m_20184_().m_82541_().m_82490_(1.5)));
            FluidState f = level.m_6425_(front);
            if (f.m_192917_(Fluids.f_76192_)) {
                b.m_21573_().m_26573_(); // it will not step into running water
            }
        }
        if (s.rule().equals("season")) { // present only in its own season
            FolkCalendar.Day d = FolkCalendar.today(level);
            // A missing calendar day or an empty season keeps the beast present. Otherwise the
            // uppercased spec season must appear inside the day's season text.
            if (d != null && !s.season().isEmpty()
                    && !d.season().contains(s.season().toUpperCase(Locale.ROOT))) {
                b.vanish();
            }
        }
    }

    // ---- what may touch it, and what it may touch -------------------------

    static boolean mayHurt(Beast b, DamageSource source) {
        Lore.Spec s = b.spec();
        // Without a spec, any damage is allowed.
        if (s == null) return true;
        ServerPlayer who = source.m_7639_() instanceof ServerPlayer p ? p : null;
        switch (s.rule()) {
            case "follow" -> { // struck, it leaves and marks the striker
                // This rule always refuses damage. A player striker gets a 72000-tick effect and
                // learns the rule, and then the beast vanishes.
                if (who != null) {
                    who.m_7292_(new MobEffectInstance(MobEffects.f_19590_, 72000, 1));
                    Pages.learn(who, b.id(), "rule");
                    b.vanish();
                }
                return false;
            }
            case "warning" -> { // struck, it marks the striker's whole house
                if (who != null) {
                    String house = AurenApi.houseId(who);
                    // Every online player whose house equals the striker's is marked, the striker
                    // included. A null house marks no one, but the beast still vanishes.
                    for (ServerPlayer q : who.f_8924_.m_6846_().m_11314_()) {
                        if (house != null && house.equals(AurenApi.houseId(q))) {
                            q.m_7292_(new MobEffectInstance(MobEffects.f_19590_, 36000, 1));
                        }
                    }
                    b.vanish();
                }
                return false;
            }
            case "song_tame" -> { return false; } // it listens; it is not hurt
            case "asleep" -> { return b.m_9236_().m_46461_(); } // only by day
            case "lambton" -> {
                // only from the water, and only by one wearing thorned armor
                if (who == null || !who.m_20069_()) return false;
                int thorns = 0;
                for (ItemStack a : who.m_6168_()) {
                    // Thorns levels are added over the m_6168_ items: one piece at level 2 gives
                    // 2, which is enough. The striker must also satisfy m_20069_.
                    thorns += a.getEnchantmentLevel(Enchantments.f_44972_);
                }
                return thorns > 0;
            }
            case "lure_song" -> { return b.appeased; }
            default -> {}
        }
        // projectiles cannot hurt a beast ruled by "ride"
        if (source.m_7640_() instanceof Projectile) {
            if (s.rule().equals("ride")) return false;
        }
        return true;
    }

    static boolean interact(Beast b, ServerPlayer p) {
        Lore.Spec s = b.spec();
        if (s == null) return false;
        switch (s.rule()) {
            case "never_mount", "ride" -> {
                // Any player can use m_7998_ on these beasts; the 200-tick effect with amplifier 4
                // comes with it.
                p.m_7998_(b, true);
                p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 200, 4));
                Pages.learn(p, b.id(), "rule");
                return true;
            }
            case "one_question" -> {
                // This shares warned with second's one_question case, so whichever runs first uses
                // up the single answer.
                if (b.warned) return false;
                b.warned = true;
                Omens.show(p, "corpse_candle");
                p.m_5661_(Component.m_237115_("auren_wiht.ankou.answer"), false);
                Pages.learn(p, b.id(), "rule");
                return true;
            }
            case "lure_song" -> { // once appeased, the right item in hand slows it
                if (b.appeased && p.m_21205_().m_150930_(Items.f_42026_)) {
                    // One item is taken from the main-hand stack only when both conditions hold.
                    p.m_21205_().m_41774_(1);
                    b.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 600, 3));
                    Pages.learn(p, b.id(), "rule");
                    return true;
                }
                return false;
            }
            default -> { return false; }
        }
    }

    public static void clearSaid() { SAID.clear(); }

    private Rules() {}
}

/*
 * Gives a few creatures special handling and registers two rite effects that summon them. register
 * must run so that the call_power and call_hunt handlers are in OwHooks.RITE_EFFECTS; each handler
 * reports success only when Haunts.put returns non-null. The Cailleach methods all depend on
 * winterHalf, which reads the FolkCalendar day for the level. greenKnightHurt writes a greenKnight
 * tag into the striker's OwData character record. appointment, called repeatedly for a player,
 * reads that tag back, counts still checks, and removes the tag once the appointment is kept or
 * missed by more than a day.
 */
package xyz.fennerix.wiht.folk;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.otherworld.AurenAudit;
import xyz.fennerix.auren.otherworld.OwData;
import xyz.fennerix.auren.otherworld.OwHooks;
import xyz.fennerix.auren.show.ShowRelics;
import xyz.fennerix.auren.world.FolkCalendar;
import xyz.fennerix.wiht.WihtConfig;
import xyz.fennerix.wiht.folk.gen.Creatures;

/** The unique powers of certain beasts, and the rite effects that call them. */
public final class Powers {

    // ---- the Cailleach: a power that will not be used early --------------

    public static boolean winterHalf(Level level) {
        // The level must be a ServerLevel for this cast. When the calendar gives no day, the
        // method reports that it is not the winter half.
        FolkCalendar.Day d = FolkCalendar.today((ServerLevel) level);
        if (d == null) return false;
        int sub = d.sub();
        // The winter half is any sub of 8 or more, or 1 or less: sub 9 and sub 0 count, and sub 5
        // does not.
        return sub >= 8 || sub <= 1;
    }

    public static void register() {
        // summons the Cailleach, but only in the winter half
        OwHooks.RITE_EFFECTS.put("call_power", (p, pos, params, grade, company) -> {
            // The config switch and the calendar are both checked on every call, so the rite fails
            // outside the winter half even when the creature is enabled.
            if (!WihtConfig.on("cailleach") || !winterHalf(p.m_9236_())) return false;
            // The Cailleach appears at the rite position moved by m_6630_(2).
            return Haunts.put(p.m_284548_(), Creatures.type("cailleach"),
                pos.m_6630_(2)) != null;
        });
        // the Hunt rides: summons Herne beside the rite
        OwHooks.RITE_EFFECTS.put("call_hunt", (p, pos, params, grade, company) -> {
            if (!WihtConfig.on("herne")) return false;
            // Herne is placed at the rite position offset by 6 on the first axis, and no calendar
            // check applies.
            return Haunts.put(p.m_284548_(), Creatures.type("herne"), pos.m_7918_(6, 0, 0)) != null;
        });
    }

    /** In the winter half the Cailleach cannot be brought below one health,
     *  and whoever strikes her is chilled by the touch. */
    public static boolean cailleachHurt(Beast b, DamageSource src, float amount) {
        // Outside the winter half it returns false at once and leaves health untouched.
        if (!winterHalf(b.m_9236_())) return false;
        // A blow that would leave less than 1 health is cut off here. With 5 health and 4.5
        // damage, 0.5 is below 1, so health is set to 1 and false is returned.
        if (b.m_21223_() - amount < 1) {
            b.m_21153_(1);
            if (src.m_7639_() instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237115_("auren_wiht.cailleach.not_yet"), true);
            }
            return false;
        }
        // Only blows that leave at least 1 health reach this point. A living attacker's m_146917_
        // value is raised to at least 300, and a larger existing value is kept.
        if (src.m_7639_() instanceof LivingEntity attacker) {
            attacker.m_146917_(Math.max(attacker.m_146888_(), 300)); // cold touch
        }
        return true;
    }

    /**
     * Both flags follow the calendar: they are true outside the winter half and false inside it,
     * and they are set again on every call.
     */
    public static void cailleachTick(Beast b) {
        boolean winter = winterHalf(b.m_9236_());
        b.m_21557_(!winter);
        b.m_20331_(!winter);
    }

    // ---- Herne leads the Hunt: the gift/curse, both honoring the word ----

    public static boolean herneInteract(Beast b, ServerPlayer p) {
        // These are the last words stored by Rules.heard, or an empty string if none are stored.
        String word = Rules.said(p);
        // A challenge clears appeased and targets the player, and skips the gift entirely.
        if (word.contains("i challenge you")) {
            b.appeased = false;
            b.m_6710_(p); // the challenge hunt
            return true;
        }
        // the Hunt rides: swift, sure-footed, and marked for it
        long dayTick = b.m_9236_().m_46468_() % 24000L;
        // The duration runs to 1000 ticks past the day's end, capped at 12000. A dayTick of 18000
        // gives 7000; a dayTick of 6000 gives 19000, which is capped to 12000.
        int ticks = (int) Math.min(12000, 24000L - dayTick + 1000); // until just past dawn, at most half a day
        // All four effects share that duration; their amplifiers are 3, 2, 0 and 0.
        p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, ticks, 3));
        p.m_7292_(new MobEffectInstance(MobEffects.f_19603_, ticks, 2));
        p.m_7292_(new MobEffectInstance(MobEffects.f_19591_, ticks, 0));
        p.m_7292_(new MobEffectInstance(MobEffects.f_19611_, ticks, 0));
        p.m_36399_(40.0F);
        // Nothing here limits repeats, so each interaction without a challenge applies the effects
        // and the stain again.
        AurenApi.stain(p, 8.0); // riding the Hunt leaves a mark
        Pages.learn(p, "herne", "rule");
        // A null character id is written as the text "null" in both the audit line and the
        // chronicle.
        AurenAudit.line(p.f_8924_,
            AurenApi.characterId(p) + " rides with the Hunt tonight");
        OwHooks.chronicle(p.f_8924_, "rode_with_hunt",
            String.valueOf(AurenApi.characterId(p)), "herne");
        return true;
    }

    // ---- the Green Knight: a year-clock appointment -----------------------

    public static boolean greenKnightHurt(Beast b, DamageSource src) {
        // A non-player source returns false with no side effects.
        if (!(src.m_7639_() instanceof ServerPlayer p)) return false;
        String who = String.valueOf(AurenApi.characterId(p));
        CompoundTag t = OwData.get(p.f_8924_).character(who);
        // Each character can have only one pending appointment; later blows are declined without
        // setting a new one.
        if (t.m_128441_("greenKnight")) return false; // already attending one
        CompoundTag k = new CompoundTag();
        // The due time is 4 × 7 × 86,400,000 ms, which is 28 days of wall-clock time from now.
        k.m_128356_("at", System.currentTimeMillis() + 4L * 7 * 86_400_000L);
        // The position is packed into a long here; appointment unpacks it with BlockPos.m_122022_.
        k.m_128356_("pos", b.m_20183_().m_121878_());
        // This dimension string must match exactly in appointment before the stillness check can
        // run.
        k.m_128359_("dim", b.m_9236_().m_46472_().m_135782_().toString());
        t.m_128365_("greenKnight", k);
        OwData.get(p.f_8924_).force(p.f_8924_);
        p.m_5661_(Component.m_237115_("auren_wiht.green_knight.appointment"), false);
        Pages.learn(p, "green_knight", "rule");
        AurenAudit.line(p.f_8924_, who + " accepted the beheading game");
        OwHooks.chronicle(p.f_8924_, "beheading_game", who, "struck");
        b.vanish();
        // The blow is always declined, even after the appointment has been recorded.
        return false; // the blow is declined
    }

    /** Keeping the appointment, server-side, on the character's own timer. */
    public static void appointment(ServerPlayer p) {
        String who = AurenApi.characterId(p);
        // Unlike greenKnightHurt, a null character id stops the method here.
        if (who == null || !WihtConfig.on("green_knight")) return;
        CompoundTag t = OwData.get(p.f_8924_).character(who);
        if (!t.m_128441_("greenKnight")) return;
        CompoundTag k = t.m_128469_("greenKnight");
        long now = System.currentTimeMillis(), at = k.m_128454_("at");
        // The appointment is open from one day before to one day after at. With at = T, a check at
        // T − 2 days returns, a check at T + 0.5 day goes on, and a check at T + 1.5 days shames
        // the character and removes the tag.
        if (now > at + 86_400_000L) { // more than a day late: shamed
            t.m_128473_("greenKnight");
            OwData.get(p.f_8924_).m_77762_();
            OwHooks.chronicle(p.f_8924_, "green_knight_shamed", who, "did not keep the appointment");
            return;
        }
        if (now < at - 86_400_000L) return; // the appointment is still far off
        BlockPos pos = BlockPos.m_122022_(k.m_128454_("pos"));
        // The player must be in the stored dimension, and m_123331_ to the stored position must be
        // 256 or less.
        if (!p.m_9236_().m_46472_().m_135782_().toString().equals(k.m_128461_("dim"))
            || p.m_20183_().m_123331_(pos) > 256) {
            return; // not yet where honor calls
        }
        // kneel-and-hold check: wait still for three consecutive checks
        int still = k.m_128451_("still");
        boolean moved = p.m_20184_().m_165925_() > 0.001 || p.m_6144_();
        k.m_128405_("still", moved ? 0 : still + 1);
        if (k.m_128451_("still") >= 3) {
            // the axe misses; the girdle is yours
            p.m_6469_(p.m_269291_().m_269264_(), 1);
            t.m_128473_("greenKnight");
            ItemStack girdle = ShowRelics.issue(p.f_8924_,
                "auren_wiht:green_girdle", who, AurenApi.houseId(p), "kept the appointment");
            // An empty stack is skipped. If the inventory will not take the girdle, m_36176_ is
            // called with it instead.
            if (!girdle.m_41619_() && !p.m_150109_().m_36054_(girdle)) p.m_36176_(girdle, false);
            OwHooks.chronicle(p.f_8924_, "green_knight_kept", who, "kept the appointment");
            OwData.get(p.f_8924_).force(p.f_8924_);
        }
    }

    private Powers() {}
}

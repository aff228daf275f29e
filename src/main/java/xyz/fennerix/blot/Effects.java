/*
 * Carries out the one effect a rite names, once its other conditions have passed elsewhere. apply
 * reads the effect key and argument from the rite and dispatches: some cases are handled here,
 * others go to Other or Rites. Familiars and shades are spawned here and placed just above the
 * rite's centre block. Shade summons and the procession share a cap on the number of ShadeEntity
 * instances in the level, which alive counts on every call.
 */
package xyz.fennerix.blot;

import com.google.gson.JsonElement;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.soul.Souls;

/** Rite-action executors used by {@link Rites}. */
final class Effects {
    /**
     * Static helpers only, so the class is never instantiated.
     */
    private Effects() {}

    /**
     * Apply the rite's single effect. Returns whether it took hold.
     */
    static boolean apply(ServerPlayer p, RiteData.Rite rite, BlockPos centre, List<UUID> company) {
        ServerLevel level = p.m_284548_();
        // rite.does must hold at least one entry, because next() on an empty key set throws. Only
        // the first key's effect is applied; any further entries are ignored.
        String what = rite.does.keySet().iterator().next();
        JsonElement arg = rite.does.get(what);

        switch (what) {
            case "weather" -> { return Other.aim(p, arg.getAsString()); }
            case "bless" -> {
                // The argument is in seconds and is turned into ticks at 20 per second; for
                // example, 60 gives a deadline 1200 ticks past the current time.
                long until = level.m_46467_() + arg.getAsInt() * 20L;
                // The caller is stamped after the company, so everyone gets the same deadline and
                // any earlier one is overwritten.
                for (UUID id : company) Rites.blessed.put(id, until);
                Rites.blessed.put(p.m_20148_(), until);
                return true;
            }
            case "door" -> { return Rites.openDoor(level, centre, arg.getAsInt()); }
            // The config switch is checked first, so with summoning off, summon never runs and
            // nothing spawns.
            case "summon" -> { return BlotConfig.SUMMONING.get() && summon(p, arg.getAsString(), centre); }
            case "familiar" -> { return BlotConfig.SUMMONING.get() && familiar(p, centre); }
            case "consecrate" -> {
                return Other.consecrate(level, centre.m_123341_(), centre.m_123343_(), arg.getAsInt(),
                        "hallowed by " + p.m_36316_().getName());
            }
            case "mark" -> {
                // Below stage two only the forge's first rite can be marked
                if (Other.stage(p) < 2 && !arg.getAsString().equals("forge_first")) return false;
                Other.riteDone(p, arg.getAsString());
                return true;
            }
            case "deepen" -> { return Other.deepen(p); }
            case "awaken" -> { return Other.awaken(p, arg.getAsString()); }
            default -> { return false; }
        }
    }

    /**
     * A tamed beast bound to the caller, its kind chosen by lineage; stage two or higher,
     * and only while no earlier familiar still lives.
     */
    private static boolean familiar(ServerPlayer p, BlockPos centre) {
        Souls.Soul soul = AurenApi.soul(p);
        // With no soul there is nowhere to record the familiar's id, so nothing is spawned.
        if (soul == null || Other.stage(p) < 2) return false;
        ServerLevel level = p.m_284548_();
        // A stored id whose entity can no longer be found in this level does not block a new
        // familiar; it is simply overwritten below.
        if (soul.more.m_128403_("familiar")
                && level.m_8791_(soul.more.m_128342_("familiar")) != null) return false; // one at a time

        // The kind is chosen by lineage: two lineages share one kind, two others share a second,
        // and every other lineage gets the default.
        EntityType<? extends TamableAnimal> type = switch (Other.lineage(p)) {
            case "morgen", "regin" -> EntityType.f_20508_;
            case "icca", "naedre" -> EntityType.f_20553_;
            default -> EntityType.f_20499_;
        };
        var mob = type.m_20615_(level);
        if (mob == null) return false;
        mob.m_20219_(Vec3.m_82539_(centre.m_7494_()));
        mob.m_21828_(p);
        mob.m_6593_(Component.m_237115_(
                "auren_blot.familiar." + Other.lineage(p)).m_130940_(ChatFormatting.GRAY));
        // The tag lets other code recognise familiars by tag rather than by type.
        mob.m_20049_("auren_familiar");
        // Health and attack grow with the caller's stage
        int stage = Other.stage(p);
        var hp = mob.m_21051_(Attributes.f_22276_);
        if (hp != null) {
            // Each stage above one adds 6 to the base health; stage 3 gives +12. Health is then
            // raised to the new maximum, so the familiar spawns unhurt.
            hp.m_22100_(hp.m_22115_() + 6 * (stage - 1));
            mob.m_21153_(mob.m_21233_());
        }
        var atk = mob.m_21051_(Attributes.f_22281_);
        // Attack gets +1 for each stage above one; stage 3 gives +2.
        if (atk != null) atk.m_22100_(atk.m_22115_() + stage - 1.0);
        level.m_7967_(mob);

        // The id is saved only after the spawn, so the next call's one-at-a-time check can find
        // it.
        soul.more.m_128362_("familiar", mob.m_20148_());
        AurenApi.soulChanged(p.f_8924_);
        return true;
    }

    /** Shades alive in this level. */
    static int alive(ServerLevel level) {
        int n = 0;
        // Scans every entity in the level on each call, so the cost grows with the entity count.
        for (var e : level.m_8583_()) if (e instanceof ShadeEntity) n++;
        return n;
    }

    private static boolean summon(ServerPlayer p, String what, BlockPos centre) {
        ServerLevel level = p.m_284548_();
        // The wight is raised by its own code, outside the shade cap
        if (what.equals("wight")) return Other.wight(level, centre.m_7494_());
        // The cap is checked before creating a shade, so at the cap no entity is built.
        if (alive(level) >= BlotConfig.MAX_SUMMONS.get()) return false;
        ShadeEntity shade = AurenBlot.SHADE.get().m_20615_(level);
        if (shade == null) return false;
        shade.m_20219_(Vec3.m_82539_(centre.m_7494_()));
        // The shade is created before the kind is checked; for an unknown kind, false is returned
        // and the shade is never added to the level.
        switch (what) {
            case "shade" -> {
                shade.bind(p.m_20148_(), 1200);
                p.m_213846_(Component.m_237115_("auren_blot.shade.speaks")
                        .m_130944_(ChatFormatting.ITALIC, ChatFormatting.GRAY));
            }
            case "echo" -> shade.makeHostile(6000, 300, 14);
            case "adders_echo" -> {
                shade.makeHostile(6000, 400, 16); // the caller is marked as well
                Souls.Soul s = AurenApi.soul(p);
                // The mark is saved only when the caller has a soul; the hostile shade spawns
                // either way.
                if (s != null) { s.more.m_128379_("crown_marked", true); AurenApi.soulChanged(p.f_8924_); }
            }
            default -> { return false; }
        }
        shade.m_6593_(Component.m_237115_("entity.auren_blot.shade." + what));
        level.m_7967_(shade);
        return true;
    }

    /** Up to three bound shades placed in a circle around the player. */
    static void procession(ServerPlayer p) {
        if (!BlotConfig.SUMMONING.get()) return;
        ServerLevel level = p.m_284548_();
        // The cap is checked again on every pass, so the procession stops as soon as the level is
        // full, possibly before three shades.
        for (int i = 0; i < 3 && alive(level) < BlotConfig.MAX_SUMMONS.get(); i++) {
            ShadeEntity shade = AurenBlot.SHADE.get().m_20615_(level);
            if (shade == null) return;
            // The shades are placed at 0°, 120° and 240°, radius 2 around the player; i=1 puts one
            // at x−1, z+1.73, at the player's height.
            double a = Math.PI * 2 * i / 3;
            shade.m_6027_(p.m_20185_() + Math.cos(a) * 2, p.m_20186_(), p.m_20189_() + Math.sin(a) * 2);
            shade.bind(p.m_20148_(), 400);
            shade.m_6593_(Component.m_237115_("entity.auren_blot.shade.shade"));
            level.m_7967_(shade);
        }
    }

}

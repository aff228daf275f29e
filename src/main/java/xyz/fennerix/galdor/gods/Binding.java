/*
 * Keeps one binding record per god in server saved data and lets the bind_god rite create them.
 * register must run first so the rite reaches bind. bind checks the feature switch, resolves the
 * god and refuses when a binding is already active. Otherwise it writes a record that expires a
 * season later, weakens the god's seal through Bridge2, marks the soul and tells devoted
 * followers. active, suspended and holds all read the same record through data, and lapsed entries
 * are filtered out by time rather than deleted.
 */
package xyz.fennerix.galdor.gods;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.otherworld.AurenAudit;
import xyz.fennerix.auren.otherworld.OwHooks;
import xyz.fennerix.auren.soul.Souls;
import xyz.fennerix.galdor.Data;
import xyz.fennerix.galdor.GaldorConfig;
import xyz.fennerix.galdor.Patrons;

/** God bindings made through the bind_god rite: one active binding per god, lasting a season. */
public final class Binding {
    /** Length of a binding in Minecraft days. */
    public static final int SEASON_DAYS = 21;

    static final class Bound extends SavedData {
        CompoundTag bound = new CompoundTag();               // god id -> {by, player uuid, name, until}
        @Override public CompoundTag m_7176_(CompoundTag t) { t.m_128365_("bound", bound); return t; }
    }

    /**
     * Loads the record named auren_galdor_bindings, or creates an empty one; the first lambda
     * restores the bound tag from saved data.
     */
    static Bound data(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(t -> {
            var d = new Bound();
            d.bound = t.m_128469_("bound");
            return d;
        }, Bound::new, "auren_galdor_bindings");
    }

    public static void register() {
        OwHooks.RITE_EFFECTS.put("bind_god", Binding::bind);
    }

    static boolean bind(ServerPlayer p, BlockPos c, CompoundTag params, double grade, List<ServerPlayer> company) {
        // Returns false only when the binding feature is off; every other outcome, including a
        // refused vow, returns true.
        if(!GaldorConfig.on("binding")) return false;
        var soul = AurenApi.soul(p);
        // An arg of "patron" means the binder's own patron when a soul exists; otherwise the arg
        // itself is taken as the god id.
        String godId = params.m_128461_("arg").equals("patron") && soul != null ? soul.patron : params.m_128461_("arg");
        var god = Data.gods.get(godId);
        String who = String.valueOf(AurenApi.characterId(p));
        // Any active binding blocks a new one, even one held by the same player.
        if(god == null || grade < 1.0 || active(p.f_8924_, godId) != null) {
            // Too faint, unknown, or already taken: the vow doesn't take.
            AurenAudit.line(p.f_8924_, "binding of " + godId + " by " + who + " failed");
            OwHooks.somethingElse(p.m_284548_(), c.m_7494_(), p, "knot", 1.0);
            return true;
        }
        // A season is 21 × 24,000 = 504,000 ticks added to the current m_46467_ value, and the L
        // suffix keeps the sum in long arithmetic.
        long until = p.f_8924_.m_129783_().m_46467_() + SEASON_DAYS * 24000L;
        var b = new CompoundTag();
        b.m_128359_("by", who);
        b.m_128362_("player", p.m_20148_());
        b.m_128359_("name", p.m_36316_().getName());
        b.m_128356_("until", until);
        // The new tag replaces any earlier one for this god, so a lapsed binding is overwritten
        // here.
        data(p.f_8924_).bound.m_128365_(godId, b);
        data(p.f_8924_).m_77762_();
        // Each binding weakens the god's seal.
        if(!god.seal.isEmpty()) Bridge2.sealMove(p.f_8924_, god.seal, -20, "the binding of " + godId);
        if(soul != null) { soul.more.m_128379_("godbinder", true); xyz.fennerix.galdor.Souls.changed(p); }
        AurenAudit.line(p.f_8924_, "BOUND " + godId + " by " + who + " until " + until);
        OwHooks.chronicle(p.f_8924_, "god_bound", who, godId);
        // Tell the god's devoted followers (patron step 4 or more) who bound her.
        String binderName = AurenApi.character(p) != null ? AurenApi.character(p).name : p.m_36316_().getName();
        for(var f : p.f_8924_.m_6846_().m_11314_()) {
            var fs = AurenApi.soul(f);
            // The test f != p leaves out the binder even when they are a devoted follower of the
            // same god.
            if(fs != null && fs.patron.equals(godId) && fs.patronStep >= Patrons.MARKING && f != p)
                f.m_213846_(Component
                    .m_237110_("galdor.otherworld.bound", god.name, binderName));
        }
        return true;
    }

    /** A god's binding that hasn't lapsed, or null. */
    public static CompoundTag active(MinecraftServer server, String god) {
        var b = data(server).bound.m_128469_(god);
        // A tag with no entries is rejected by the first test. A binding still counts as active on
        // the tick equal to until.
        if(b.m_128456_() || b.m_128454_("until") < server.m_129783_().m_46467_()) return null;
        return b;
    }

    /** Whether the god is currently bound by someone other than this player. */
    public static boolean suspended(ServerPlayer p, String god) {
        var b = active(p.f_8924_, god);
        return b != null && !b.m_128342_("player").equals(p.m_20148_());
    }

    /** The god this player currently holds bound, or "". */
    public static String holds(ServerPlayer p) {
        // Returns the first active binding found whose player UUID matches this player; lapsed
        // entries stay in the tag but active skips them.
        for(String g : data(p.f_8924_).bound.m_128431_()) {
            var b = active(p.f_8924_, g);
            if(b != null && b.m_128342_("player").equals(p.m_20148_())) return g;
        }
        return "";
    }

    private Binding() {}
}

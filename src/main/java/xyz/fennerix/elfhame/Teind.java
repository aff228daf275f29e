/*
 * Runs the Teind and its undoing: check periodically binds one fey-fed character, the tam_lin rite
 * starts a hold on a bound companion, and holding advances that hold on each call. The single
 * active hold lives under "tamlin" in the ElfData root, with holder and held UUIDs, a stage count
 * and the server tick of the next change. holding clears it when the pair part, or when the fifth
 * stage frees the held character through Crossing.beginOut.
 */
package xyz.fennerix.elfhame;

import java.util.ArrayList;
import java.util.Collections;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.otherworld.AurenAudit;
import xyz.fennerix.auren.otherworld.OwHooks;
import xyz.fennerix.auren.otherworld.Rolls;

/** The Teind paid to Elfhame, and the "Tam Lin" rite that wins a teinded
 *  character back by holding on through its changes. */
public final class Teind {
    /** Registers the "tam_lin" rite effect: the caster starts holding a teinded companion. */
    public static void register() {
        // The effect takes the first other player in the company whose character is teinded. Only
        // one hold exists, so casting again replaces any hold in progress, and the effect returns
        // false when no such companion is present.
        OwHooks.RITE_EFFECTS.put("tam_lin", (p, c, params, grade, company) -> {
            if (!ElfConfig.on("teind")) return false;
            for (ServerPlayer q : company) {
                var qc = ElfData.get(p.f_8924_).character(String.valueOf(AurenApi.characterId(q)));
                if (q != p && qc.m_128471_("teinded")) {
                    var hold = ElfData.get(p.f_8924_).root.m_128469_("tamlin");
                    hold.m_128362_("holder", p.m_20148_());
                    hold.m_128362_("held", q.m_20148_());
                    hold.m_128405_("stage", 0);
                    // The first change is due 160 server ticks after the rite, not at once.
                    hold.m_128356_("next", p.f_8924_.m_129921_() + 160);
                    ElfData.get(p.f_8924_).root.m_128365_("tamlin", hold);
                    return true;
                }
            }
            return false;
        });
    }

    /** Every TEIND_DAYS, binds one character who ate fey food and is not yet teinded. */
    public static void check(MinecraftServer server) {
        if (!ElfConfig.on("teind")) return;
        var root = ElfData.get(server).root;
        long now = System.currentTimeMillis();
        long last = root.m_128454_("teindAt");
        // A zero stamp means the cycle has never run, so the first call only records the current
        // time and no Teind is paid until a full period has passed after that.
        if (last == 0) {
            root.m_128356_("teindAt", now);
            ElfData.get(server).m_77762_();
            return;
        }
        // The period is TEIND_DAYS in wall-clock milliseconds; for example, 7 days is 7 * 24 *
        // 3,600,000 = 604,800,000 ms. It runs on real time, so time keeps passing while the server
        // is down.
        if (now - last < ElfConfig.TEIND_DAYS.get() * 24L * 3600_000L) return;
        // The stamp is renewed even when no one qualifies, so an empty cycle waits a full period
        // before the next chance.
        root.m_128356_("teindAt", now);
        var eaten = new ArrayList<String>();
        var chars = root.m_128469_("characters");
        for (String id : chars.m_128431_()) {
            if (chars.m_128469_(id).m_128471_("ateFey")
                    && !chars.m_128469_(id).m_128471_("teinded")) eaten.add(id);
        }
        if (eaten.isEmpty()) return;
        // Sorting fixes the candidate order regardless of the tag's key order, so a given roll
        // result always maps to the same character.
        Collections.sort(eaten);
        var chosen = eaten.get(Rolls.roll(server, "elfhame.teind", "", eaten.size()));
        chars.m_128469_(chosen).m_128379_("teinded", true);
        chars.m_128469_(chosen).m_128379_("bound", true);
        chars.m_128469_(chosen).m_128356_("boundAt", now);
        ElfData.get(server).force(server);
        AurenAudit.line(server, "THE TEIND is paid: " + chosen);
        OwHooks.chronicle(server, "teind_paid", chosen, "");
    }

    /** While the holder stays within two blocks of the held, every 160 ticks the
     *  holder suffers the next change; after the fifth the held is freed and sent
     *  out. Parting or leaving ends the hold. */
    public static void holding(MinecraftServer server) {
        var hold = ElfData.get(server).root.m_128469_("tamlin");
        if (hold.m_128456_()) return;
        var a = server.m_6846_().m_11259_(hold.m_128342_("holder"));
        var b = server.m_6846_().m_11259_(hold.m_128342_("held"));
        // Both players must be online and within two blocks of each other, a squared distance of
        // 4. Otherwise the hold is dropped at once, and only the holder, if online, is told.
        if (a == null || b == null || a.m_20280_(b) > 4) {
            ElfData.get(server).root.m_128473_("tamlin");
            if (a != null) {
                a.m_5661_(Component.m_237115_(
                        "auren_elfhame.tamlin.let_go"), false);
            }
            return;
        }
        if (server.m_129921_() < hold.m_128454_("next")) return;
        int stage = hold.m_128451_("stage") + 1;
        hold.m_128405_("stage", stage);
        hold.m_128356_("next", server.m_129921_() + 160);
        var change = new MobEffectInstance[] {
                new MobEffectInstance(MobEffects.f_19614_, 100, 0),
                new MobEffectInstance(MobEffects.f_19613_, 160, 1),
                new MobEffectInstance(MobEffects.f_19615_, 60, 0),
                new MobEffectInstance(MobEffects.f_19604_, 160, 0),
                new MobEffectInstance(MobEffects.f_216964_, 160, 0)};
        // Stage 1 applies the first change and stage 5 the fifth; the min clamp keeps the index in
        // range. With 160 ticks between stages, winning someone back takes 800 ticks of holding.
        a.m_7292_(change[Math.min(stage - 1, change.length - 1)]);
        if (stage >= 5) {
            var c = ElfData.get(server).character(String.valueOf(AurenApi.characterId(b)));
            c.m_128473_("teinded");
            c.m_128473_("bound");
            ElfData.get(server).root.m_128473_("tamlin");
            ElfData.get(server).force(server);
            OwHooks.chronicle(server, "teind_broken", String.valueOf(AurenApi.characterId(a)),
                    String.valueOf(AurenApi.characterId(b)));
            AurenAudit.line(server, "the teind was broken: "
                    + AurenApi.characterId(b) + " won back by "
                    + AurenApi.characterId(a));
            Crossing.beginOut(b, "tam_lin");
        }
    }

    private Teind() {
    }
}

/*
 * Turns a player's first omen into the STIRRED stage. Four event and tick entry points each check
 * that the feature is on and the soul is dormant blood, then test their own omen and call stir,
 * which rechecks the stage so only the first omen ever lands. Two checks ask the nested Graves
 * helper, which looks up the optional eard methods once by reflection and answers false when they
 * are absent or fail. Once a soul has stirred, every entry point exits early at the dormant check.
 */
package xyz.fennerix.galdor;

import java.lang.reflect.Method;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerWakeUpEvent;

import xyz.fennerix.auren.api.AurenApi;

/**
 * Stirring -- the first waking of a dormant soul.
 *
 * Watches for omens (coming close to death, a storm over an Aurenline,
 * picking up the lineage's token, sleeping near an ancestor's grave) and,
 * on the first one, moves a dormant soul of a blood lineage to STIRRED,
 * records the omen and lets the player feel it.
 */
public final class Stirring {

    // Omen names, recorded in the soul's omens.
    public static final String NEAR_DEATH = "near_death";
    public static final String STORM      = "storm_on_line";
    public static final String TOKEN      = "token";
    public static final String GRAVE      = "grave_sleep";

    private Stirring() {}

    /**
     * Both the config switch and Data.sound() must be true before any omen is looked at.
     */
    private static boolean on() { return GaldorConfig.STIRRING.get() && Data.sound(); }

    /**
     * Dormant blood only: a soul at stage 0 with a lineage that is not rinc.
     */
    private static boolean dormantBlood(ServerPlayer p) {
        xyz.fennerix.auren.soul.Souls.Soul s = Souls.of(p);
        // Uses the same blood test as Souls.awake, but only at stage 0, so a stirred or awakened
        // soul never comes back through here.
        return s != null && s.stage == Souls.DORMANT && !s.lineage.isEmpty()
            && !"rinc".equals(s.lineage);
    }

    // ---- NEAR_DEATH: a hit that leaves you barely alive ----
    public static void onDamage(LivingDamageEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !on() || !dormantBlood(p)) return;
        float after = p.m_21223_() - e.getAmount();
        // Favoured players stir at twice the health threshold.
        double threshold = (double) GaldorConfig.NEAR_DEATH_HEALTH.get()
                * (Graves.ancestorOnHouseLand(p) ? 2 : 1);
        // The after > 0 test leaves out lethal hits. With a setting of 4 on house land the
        // threshold is 8, so a player at 10 health taking 3 stirs, while off that land the same
        // hit does not.
        if (after > 0f && after <= threshold) {
            stir(p, NEAR_DEATH);
        }
    }

    // ---- STORM: a storm over an Aurenline, under open sky ----
    public static void tick(ServerPlayer p) {
        if (!on() || !dormantBlood(p)) return;
        if (AurenApi.lineAt(p.m_284548_(), p.m_20185_(), p.m_20189_()) == null) return;
        if (!p.m_284548_().m_45527_(p.m_20183_())) return;
        // Favoured players need a weaker storm.
        int need = favoured(p) ? 1 : 2;
        // A favoured player stirs at storm stage 1 and others need stage 2 or more, with 96 passed
        // to the bridge as the range.
        if (Bridge.stormStage(p, 96.0) >= need) stir(p, STORM);
    }

    // ---- TOKEN: picking up the lineage's token ----
    public static void onPickup(EntityItemPickupEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !on() || !dormantBlood(p)) return;
        ItemStack st = e.getItem().m_32055_();
        TagKey<Item> token =
                TagKey.m_203882_(Registries.f_256913_,
                        new ResourceLocation("auren_galdor", "token/" + Souls.lineage(p)));
        if (st.m_204117_(token)) stir(p, TOKEN);
    }

    // ---- GRAVE_SLEEP: sleeping near an ancestor's grave ----
    public static void onWake(PlayerWakeUpEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !on() || !dormantBlood(p)
                || e.wakeImmediately()) return;
        if (Graves.ancestorNear(p, p.m_20183_(), 8)) stir(p, GRAVE);
    }

    // ---- the beat ----------------------------------------------------
    /** Whether the player stands on their house's land, as eard reports it. */
    private static boolean favoured(ServerPlayer p) {
        return Graves.ancestorOnHouseLand(p);
    }

    static void stir(ServerPlayer p, String omen) {
        xyz.fennerix.auren.soul.Souls.Soul s = Souls.of(p);
        if (s == null || s.stage != Souls.DORMANT) return;      // only once
        s.omens.add(omen);
        s.stage = Souls.STIRRED;
        // This is called only after both the omen and the stage are written, so the bridge is told
        // about the finished change.
        Souls.changed(p);
        // Felt, not announced.
        p.m_213846_(Component.m_237115_("auren_galdor.stirring." + s.lineage)
            .m_130944_(ChatFormatting.ITALIC, ChatFormatting.GRAY));
        p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_215762_,
            SoundSource.PLAYERS, 1f, 0.8f);
        AurenGaldor.LOG.info("Auren Galdor: {} stirred ({})", p.m_36316_().getName(), omen);
    }

    /**
     * Optional, reflective access to eard's grave and house-land queries.
     * Without eard, every question answers false.
     */
    static final class Graves {
        private static Method near, onLand;
        private static boolean looked;
        private static void look() {
            if (looked) return;
            // looked is set before the lookup, so a failed lookup is never retried. If the first
            // method is found but the second is not, near stays usable while onLand stays null.
            looked = true;
            try {
                Class<?> api = Class.forName("xyz.fennerix.eard.EardApi");
                near = api.getMethod("ancestorGraveNear", ServerPlayer.class,
                        BlockPos.class, int.class);
                onLand = api.getMethod("ancestorOnHouseLand", ServerPlayer.class);
            } catch (ReflectiveOperationException ignored) { }
        }
        static boolean ancestorNear(ServerPlayer p, BlockPos pos, int radius) {
            look();
            try {
                return near != null
                    && (boolean) near.invoke(null, p, pos, radius);
            } catch (ReflectiveOperationException e) { return false; }
        }
        static boolean ancestorOnHouseLand(ServerPlayer p) {
            look();
            try {
                return onLand != null
                    && (boolean) onLand.invoke(null, p);
            } catch (ReflectiveOperationException e) { return false; }
        }
    }
}

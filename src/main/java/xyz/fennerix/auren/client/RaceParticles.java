/*
 * Spawns cosmetic particles around players on the client. At the end of each client tick, once a
 * world and a local player exist and the game is not paused, it walks the world's players. It
 * keeps the client players within range whose race ClientRaces reports, and rolls per-race odds
 * against the world's random source. Each hit goes to puff, which places one particle at a random
 * point around the player with only a vertical drift.
 */
package xyz.fennerix.auren.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;

/**
 * The ambient look of a folk: particles drifting about each nearby player by their race.
 * Client-only and cosmetic.
 */
public final class RaceParticles {
    private RaceParticles() {}

    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client ticks arrive in two phases, so acting only on END keeps the particles to one pass
        // per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        if (mc.m_91104_()) return; // the world is paused and should stay still

        RandomSource r = mc.f_91073_.f_46441_;
        for (Player p : mc.f_91073_.m_6907_()) {
            if (!(p instanceof AbstractClientPlayer cp) || p.m_20145_()) continue;
            // The limit is 32 * 32 = 1024, so the value of m_20280_ is compared as a square: a
            // player 40 blocks off gives 1600 and is skipped.
            if (p.m_20280_(mc.f_91074_) > 32 * 32) continue; // only the players near enough to look at
            String race = ClientRaces.race(cp.m_20148_());
            // An empty string means no race is known. Any race not named below falls to the empty
            // default and shows nothing.
            if (race.isEmpty()) continue;

            switch (race) {
                case "muspell" -> {
                    // Each roll fires on a draw of 0, so a bound of 6 gives about one tick in six.
                    // The two rolls are independent and can both fire on the same tick.
                    if (r.m_188503_(6) == 0) puff(mc, p, r, ParticleTypes.f_175834_, 0.02);
                    if (r.m_188503_(10) == 0) puff(mc, p, r, ParticleTypes.f_123762_, 0.02);
                }
                case "jotunn" -> {
                    if (r.m_188503_(8) == 0) puff(mc, p, r, ParticleTypes.f_175821_, -0.02);
                }
                case "draugr" -> {
                    if (mc.f_91073_.m_46462_() && r.m_188503_(12) == 0)
                        puff(mc, p, r, ParticleTypes.f_123746_, 0.01);
                }
                case "marmennill" -> {
                    if (!p.m_20069_() && r.m_188503_(5) == 0)
                        puff(mc, p, r, ParticleTypes.f_123803_, 0.0); // only when out of the water
                }
                case "huldufolk" -> {
                    if (r.m_188503_(40) == 0) puff(mc, p, r, ParticleTypes.f_123810_, 0.0);
                }
                default -> {}
            }
        }
    }

    private static void puff(Minecraft mc, Player p, RandomSource r, ParticleOptions type, double up) {
        // The horizontal spread is 0.8 of m_20205_(). If that returns 0.6, w = 0.48, and a draw of
        // 0.75 puts the particle (0.75 - 0.5) * 0.48 = 0.12 off centre. Height is a draw times
        // m_20206_(). The velocity is vertical only: positive values rise and negative ones, as
        // for jotunn, sink.
        double w = p.m_20205_() * 0.8;
        mc.f_91073_.m_7106_(type,
                p.m_20185_() + (r.m_188500_() - 0.5) * w,
                p.m_20186_() + r.m_188500_() * p.m_20206_(),
                p.m_20189_() + (r.m_188500_() - 0.5) * w,
                0, up, 0);
    }
}

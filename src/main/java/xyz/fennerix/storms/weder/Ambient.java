/*
 * Once per server tick for a level, builds one AmbientPacket per player from whichever of sea,
 * fog, signs and blizzard are switched on. Each packet is rounded to twentieths and sent only when
 * it differs from the last packet that player received. The sent map carries state across ticks.
 * When every feature is switched off, each player who was sent something gets the all-zero packet
 * once. After that, the early return skips the level entirely. The whole pass is timed under the
 * "ambient" slice of Budget.
 */
package xyz.fennerix.storms.weder;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

import xyz.fennerix.storms.Sky;
import xyz.fennerix.storms.net.AmbientPacket;
import xyz.fennerix.storms.net.RadarNet;

/** Per-player ambient state: sea roughness, wind direction, sea push and sway,
 *  fog thickness and the omen ({@link AmbientPacket}), sent to a player only
 *  when it changes.
 */
public final class Ambient {

    private Ambient() {}

    // the last packet sent to each player, so unchanged state is not sent again
    private static final Map<ServerPlayer, AmbientPacket> sent = new WeakHashMap<>();
    /**
     * Used both as the packet when every feature is off and as the baseline for a player never
     * sent anything. An all-zero state therefore never causes a first send.
     */
    private static final AmbientPacket NOTHING = new AmbientPacket(0f, 0f, 0f, 0f, 0f, 0f, 0f);

    static void tick(ServerLevel level) {
        var seaOn = WederConfig.SEA.get();
        var fogOn = WederConfig.FOG.get();
        var signsOn = WederConfig.SIGNS.get();
        var winterOn = Winter.blizzards();
        if (!seaOn && !fogOn && !signsOn && !winterOn && sent.isEmpty()) return;   // nothing on and nothing to clear
        var begun = Budget.start();
        for (var player : level.m_6907_()) {
            var packet = NOTHING;
            if (seaOn || fogOn || signsOn || winterOn) {
                double height = seaOn && Sea.isSea(level, player.m_20183_())
                        ? Sea.roughAt(level, player.m_20185_(), player.m_20189_())
                        : 0.0;
                double[] wind = Sky.wind(level, player.m_20185_(), player.m_20189_());
                // never divide by zero: a calm air sends no direction
                double reach = Math.max(1e-6, Math.hypot(wind[0], wind[1]));
                double fog = fogOn
                        ? Fog.at(level, player.m_20185_(), player.m_20189_())
                                * (Feel.indoors(player) ? 0.3 : 1.0)
                        : 0.0;
                // a blizzard counts as fog: the thicker of the two is sent
                if (winterOn) fog = Math.max(fog, Winter.blizzardAt(level, player));
                packet = new AmbientPacket(
                        round(height),
                        round(wind[0] / reach), round(wind[1] / reach),
                        seaOn ? WederConfig.SEA_PUSH.get().floatValue() : 0f,
                        seaOn ? WederConfig.SEA_SWAY.get().floatValue() : 0f,
                        round(fog),                    // 0 = clear
                        signsOn ? round(Signs.omenFor(player)) : 0f);
            }
            var last = sent.get(player);
            // Skips the send if the packet matches the last one sent, or if nothing was ever sent
            // and the packet is all zeros.
            if (packet.equals(last) || (last == null && packet.equals(NOTHING))) continue;
            sent.put(player, packet);
            RadarNet.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
        Budget.stop("ambient", begun);
    }

    private static float round(double v) {
        // For example, 0.337 becomes 6.74, rounds to 7, and is sent as 0.35.
        return Math.round(v * 20.0) / 20f;   // to 1/20, so tiny changes send no packet
    }
}

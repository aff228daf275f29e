/*
 * Drives the first-person feel of the Hazel Rod each client tick, using the nearest line, its
 * distance and the knot positions held in LineClient. A pull value is worked out from that
 * distance and eased into the shared fields dip and lean. The counters tremble and jerk carry over
 * between calls and space out the tremble and jerk sounds. When the rod is not in use, or no line
 * is near, both fields ease back to zero.
 */
package xyz.fennerix.auren.otherworld.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.util.Mth;

import xyz.fennerix.auren.otherworld.OwContent;
import xyz.fennerix.auren.otherworld.OwSounds;
import xyz.fennerix.auren.show.ShowSettings;

/**
 * Hazel Rod client feel. While the rod is in use and a line is nearby, the rod dips toward it and
 * leans to the side the line lies on, trembling with a sound that grows with the pull. Coming close
 * to a knot jerks the view downward.
 */
public final class HazelClient {

    private HazelClient() {}

    /**
     * Read from outside this class and eased each tick, so it never snaps to a new value.
     */
    public static float dip;      // 0-1 how strongly the rod is pulled toward the line
    public static float lean;     // -1..1 which side of the view the line lies on, scaled by the pull
    /**
     * Tick countdowns: tremble until the next tremble sound, jerk until another knot jerk may
     * fire.
     */
    static int jerk, tremble;

    static void tick(Minecraft mc) {
        LocalPlayer p = mc.f_91074_;
        // Covers not using an item, holding another item, or no line at all; dip and lean then
        // ease back toward rest by a fifth of the gap each tick.
        if (!p.m_6117_() || !p.m_21211_().m_150930_(OwContent.HAZEL_ROD.get()) || LineClient.nearest == null) {
            dip = Mth.m_14179_(0.2f, dip, 0); lean = Mth.m_14179_(0.2f, lean, 0); return;
        }
        float bonus = LineClient.sense.m_128457_("hazel");
        // The reach is scaled by 3 to 6 with the bonus. For example, reach 10 and bonus 0 give
        // feel 30, so standing 15 away gives pull 0.5.
        double feel = LineClient.nearest.reach() * (3 + 3 * bonus);
        float pull = (float) Mth.m_14008_(1.0 - LineClient.distance / feel, 0, 1) * (1f + bonus);
        // With a bonus the multiplier can push the pull past 1, so it is capped here.
        pull = Math.min(1f, pull);
        dip = Mth.m_14179_(0.15f, dip, pull);
        // direction of the line relative to where you're looking
        double tx = LineClient.nearX - p.m_20185_(), tz = LineClient.nearZ - p.m_20189_();
        // The cross product of the look direction and the offset to the line, divided by the
        // distance, gives the sine of the angle between them. Its sign tells the side. The 0.001
        // floor avoids dividing by zero when standing on the line.
        double cross = p.m_20154_().f_82479_ * tz - p.m_20154_().f_82481_ * tx, dist = Math.max(0.001, Math.hypot(tx, tz));
        lean = Mth.m_14179_(0.15f, lean, (float) Mth.m_14008_(cross / dist, -1, 1) * pull);

        if (tremble > 0) { tremble--; }
        else if (pull > 0.05f) {
            // Stronger pull means a faster tremble, e.g. pull 0.5 gives a sound every 24 ticks and
            // pull 1 every 8 ticks.
            tremble = (int) (40 - 32 * pull);
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(OwSounds.get("hazel.tremble"), 1 + pull * 0.4f, 0.25f + 0.4f * pull));
        }
        if (jerk > 0) jerk--;
        // jerk when within six blocks of a knot
        for (double[] k : LineClient.KNOTS)
            if (jerk == 0 && Math.hypot(k[0] - p.m_20185_(), k[1] - p.m_20189_()) < 6) {
                jerk = 40;
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(OwSounds.get("hazel.jerk"), 1f, 0.7f));
                // tug the view downward
                p.m_146926_(p.m_146909_() + 6f);
            }
        // Small random yaw shake scaled by pull and the shake setting; skipped when reduced motion
        // is on.
        if (pull > 0.1f && !ShowSettings.reduced())
            p.m_146922_(p.m_146908_() + (float) ((Math.random() - 0.5) * pull * ShowSettings.shake() * 0.8));
    }
}

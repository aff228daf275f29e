/*
 * Turns rite cues into particle bursts on the client. init registers play as the rite handler.
 * play then decodes the cue's centre, sizes the burst from a base of 60 through ShowSettings, and
 * picks an effect by the beat name. Most beats combine a dust ring drawn by ring with particles
 * scattered by the shared random generator.
 */
package xyz.fennerix.blot.client;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;

import org.joml.Vector3f;

import xyz.fennerix.auren.show.ShowSettings;
import xyz.fennerix.auren.show.client.ShowClient;

/**
 * Client half of the rite: it answers {@code rite} cues with particle effects
 * chosen by the cue's {@code beat} and placed around its {@code centre}.
 */
public final class RiteFx {

    /**
     * Puts play under the rite key in ShowClient.HANDLERS, so this must run before rite cues are
     * expected.
     */
    public static void init() {
        ShowClient.HANDLERS.put("rite", RiteFx::play);
    }

    /**
     * Shared by every effect for Gaussian scatter and random heights, so the offsets differ each
     * time a cue plays.
     */
    static final Random R = new Random();

    static void play(CompoundTag tag) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // With no client level loaded there is nowhere to place particles, so the cue is dropped.
        if (level == null) return;

        BlockPos centre = BlockPos.m_122022_(tag.m_128454_("centre"));
        // Adding 0.5 on x and z centres the effect in the block. y sits 0.6 above the block's
        // base, and the ring's y - 0.4 lowers the dust to 0.2.
        double x = centre.m_123341_() + 0.5, y = centre.m_123342_() + 0.6, z = centre.m_123343_() + 0.5;
        // The beat loops divide this count with integer division, so small values vanish. With 60,
        // a step rings 30 points and adds 20 rising particles, but with 2 every count/3 loop runs
        // zero times.
        int count = ShowSettings.particles(60);

        // Beat names not listed fall to the default branch and show nothing.
        switch (tag.m_128461_("beat")) {
            case "begin" -> ring(level, x, y, z, 3.0, count, new Vector3f(0.9f, 0.85f, 0.6f));
            case "walk" -> level.m_7106_(
                new DustParticleOptions(new Vector3f(1f, 0.9f, 0.55f), 1.1f),
                x, y - 0.4, z, 0, 0.01, 0);
            case "step" -> {
                ring(level, x, y, z, 3.0, count / 2, new Vector3f(0.95f, 0.95f, 0.75f));
                for (int i = 0; i < count / 3; i++) {
                    level.m_7106_(ParticleTypes.f_123809_,
                        x + R.nextGaussian() * 0.4, y + 0.6, z + R.nextGaussian() * 0.4, 0, 0.1, 0);
                }
            }
            case "fumble" -> {
                for (int i = 0; i < count / 3; i++) {
                    level.m_7106_(ParticleTypes.f_123762_,
                        x + R.nextGaussian(), y, z + R.nextGaussian(), 0, 0.02, 0);
                }
            }
            case "answered_in_full" -> {
                ring(level, x, y, z, 3.0, count, new Vector3f(1f, 0.95f, 0.6f));
                // This column rises up to 8 blocks above the centre, twice the height of the plain
                // answered beat.
                for (int i = 0; i < count; i++) {
                    level.m_7106_(ParticleTypes.f_123810_,
                        x + R.nextGaussian() * 0.3, y + R.nextDouble() * 8, z + R.nextGaussian() * 0.3,
                        0, 0.05, 0);
                }
                for (int i = 0; i < count / 2; i++) {
                    level.m_7106_(ParticleTypes.f_276452_,
                        x + R.nextGaussian() * 3, y + 3, z + R.nextGaussian() * 3, 0, -0.02, 0);
                }
            }
            case "answered" -> {
                ring(level, x, y, z, 3.0, count / 2, new Vector3f(0.9f, 0.95f, 0.7f));
                for (int i = 0; i < count / 2; i++) {
                    level.m_7106_(ParticleTypes.f_123810_,
                        x + R.nextGaussian() * 0.2, y + R.nextDouble() * 4, z + R.nextGaussian() * 0.2,
                        0, 0.03, 0);
                }
            }
            case "half_heard" -> {
                for (int i = 0; i < count / 3; i++) {
                    level.m_7106_(ParticleTypes.f_175821_,
                        x + R.nextGaussian() * 2, y + 1, z + R.nextGaussian() * 2, 0, -0.01, 0);
                }
            }
            case "unheard" -> {
                for (int i = 0; i < count / 4; i++) {
                    // Here the spread goes into velocity rather than position, so every particle
                    // starts at one point and drifts apart.
                    level.m_7106_(ParticleTypes.f_123762_,
                        x, y + 0.5, z, R.nextGaussian() * 0.02, 0.03, R.nextGaussian() * 0.02);
                }
            }
            case "miscast" -> {
                for (int i = 0; i < count; i++) {
                    level.m_7106_(ParticleTypes.f_123755_,
                        x + R.nextGaussian(), y + 0.5, z + R.nextGaussian(), 0, 0.05, 0);
                }
                for (int i = 0; i < count / 3; i++) {
                    level.m_7106_(ParticleTypes.f_123745_,
                        x + R.nextGaussian() * 1.5, y, z + R.nextGaussian() * 1.5, 0, 0.04, 0);
                }
            }
            default -> {}
        }
    }

    /** A circle of dust particles around the given point. */
    static void ring(ClientLevel level, double x, double y, double z,
                     double radius, int points, Vector3f colour) {
        for (int i = 0; i < points; i++) {
            // Points are spaced evenly around the circle. With 4 points the angles are 0, π/2, π
            // and 3π/2, placing dust at (x+3, z), (x, z+3), (x−3, z) and (x, z−3) for radius 3.
            double angle = 2 * Math.PI * i / Math.max(1, points);
            level.m_7106_(new DustParticleOptions(colour, 1.0f),
                x + Math.cos(angle) * radius, y - 0.4, z + Math.sin(angle) * radius,
                0, 0.02, 0);
        }
    }

    private RiteFx() {}
}

/*
 * Draws server-side ritual feedback and tells nearby clients to play player animations. ring draws
 * one frame of a three-armed particle spiral around a block for a progress fraction, with separate
 * bursts for failure and completion. performance sends a small tag naming a player and an
 * animation to every nearby player in the same level. The short overloads fill in defaults and
 * hand off to the full versions.
 */
package xyz.fennerix.wending;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.joml.Vector3f;

public final class Effects {
    /**
     * Uses the defaults "dust", "chime" and power 0.
     */
    public static void ring(ServerLevel level, BlockPos pos, int colour, double progress, boolean failed) {
        ring(level, pos, colour, progress, failed, "dust", "chime", 0);
    }

    /**
     * Each call draws one frame. Repeated calls with rising progress play the start sound only
     * while progress is below 0.04 and the finish burst once progress reaches 1.0. A failed call
     * skips the ring entirely.
     */
    public static void ring(ServerLevel level, BlockPos pos, int colour, double progress, boolean failed, String particle, String sound, int power) {
        if (failed) {
            level.m_8767_(ParticleTypes.f_123762_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.2, pos.m_123343_() + 0.5, 20, 0.4, 0.15, 0.4, 0.03);
            level.m_5594_(null, pos, SoundEvents.f_11937_, SoundSource.BLOCKS, 0.5F, 0.7F);
            return;
        }
        // The ring shrinks towards the centre as progress approaches 1
        double radius = 0.7 + Math.min(3, power) * 0.25;
        // Power is capped at 3, so the base radius runs from 0.7 to 1.45. For example, power 2 at
        // progress 0.5 gives (0.7 + 0.5) * 0.5 + 0.1 = 0.7, and any ring at progress 1 has radius
        // 0.1.
        radius = radius * (1.0 - progress) + 0.1;
        // Over progress 0 to 1 the arms turn 12π, which is six full turns.
        double spin = progress * Math.PI * 12.0;
        // colour is read as packed 0xRRGGBB, and bits above the low 24 are ignored.
        DustParticleOptions dust = new DustParticleOptions(new Vector3f(
            (float) ((colour >> 16) & 255) / 255.0F,
            (float) ((colour >> 8) & 255) / 255.0F,
            (float) (colour & 255) / 255.0F
        ), 1.0F);
        // Three arms 120° apart each emit one particle with no spread, and they rise 0.5 blocks
        // over the run.
        for (int part = 0; part < 3; part += 1) {
            double angle = spin + part * Math.PI * 2.0 / 3.0;
            // Any particle name other than "ash" or "enchant" falls back to the coloured dust, and
            // a null name throws.
            level.m_8767_(particle.equals("ash") ? ParticleTypes.f_123783_ : particle.equals("enchant") ? ParticleTypes.f_123809_ : dust, pos.m_123341_() + 0.5 + Math.cos(angle) * radius, pos.m_123342_() + 0.1 + progress * 0.5, pos.m_123343_() + 0.5 + Math.sin(angle) * radius, 1, 0.0, 0.0, 0.0, 0.0);
        }
        if (progress < 0.04) {
            level.m_5594_(null, pos, sound.equals("stone") ? SoundEvents.f_144110_ : sound.equals("wood") ? SoundEvents.f_12634_ : SoundEvents.f_276532_, SoundSource.BLOCKS, 0.6F, 0.7F);
        }
        if (progress >= 1.0) {
            level.m_8767_(ParticleTypes.f_123809_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.4, pos.m_123343_() + 0.5, 12, 0.2, 0.2, 0.2, 0.1);
            level.m_5594_(null, pos, SoundEvents.f_144050_, SoundSource.BLOCKS, 0.6F, 1.2F);
        }
    }

    public static void performance(ServerPlayer player) {
        performance(player, false);
    }

    /**
     * The false default maps to "kneel".
     */
    public static void performance(ServerPlayer player, boolean major) {
        performance(player, major ? "sweep" : "kneel");
    }

    /**
     * The performer is included, since its distance to itself is 0. The squared distance is
     * compared with 64², which keeps only players closer than 64 blocks.
     */
    public static void performance(ServerPlayer player, String animation) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("performance", player.m_20148_().toString());
        tag.m_128359_("animation", animation);
        for (ServerPlayer receiver : player.f_8924_.m_6846_().m_11314_()) {
            if (receiver.m_9236_() == player.m_9236_() && receiver.m_20280_(player) < 64.0 * 64.0) {
                Network.send(receiver, tag);
            }
        }
    }
}

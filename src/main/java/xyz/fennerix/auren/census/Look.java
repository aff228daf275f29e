/*
 * Immutable description of a character's appearance as five small integers, with conversions to an
 * NBT tag, to one byte per field on the network, and to a packed long, plus the scale and pitch
 * derived from it. clamped keeps each field in range; the byte and packed forms rely on that.
 */
package xyz.fennerix.auren.census;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

import xyz.fennerix.auren.AurenConfig;

/**
 * What a character looks like: height and build in steps, a face and a hair from the configured
 * choices, and a voice.
 */
public record Look(int height, int build, int face, int hair, int voice) {

    public static final int HEIGHT_STEPS = 2;   // -2 ..+2
    public static final int BUILD_STEPS = 1;    // -1 ..+1
    /**
     * Voice indices run from 0 to 4.
     */
    public static final int VOICES = 5;
    /**
     * Voice 2 is the middle voice, so the plain look has pitch 1.00 and both scales at 1.0.
     */
    public static final Look PLAIN = new Look(0, 0, 0, 0, 2);

    /**
     * The face and hair limits are read from config at call time. If a count is 0, the range
     * becomes 0 to -1 and clamp gives 0.
     */
    public Look clamped() {
        return new Look(
            clamp(height, -HEIGHT_STEPS, HEIGHT_STEPS),
            clamp(build, -BUILD_STEPS, BUILD_STEPS),
            clamp(face, 0, AurenConfig.lookFaces() - 1),
            clamp(hair, 0, AurenConfig.lookHairs() - 1),
            clamp(voice, 0, VOICES - 1));
    }

    /** Height scale, 3% per step. */
    public float heightFactor() {
        // Height -2 gives 0.94 and +2 gives 1.06.
        return 1.0F + 0.03F * height;
    }

    /** Width scale, 4% per step. */
    public float widthFactor() {
        // Build -1 gives 0.96 and +1 gives 1.04.
        return 1.0F + 0.04F * build;
    }

    /** Sound pitch for the voice, from deep to high. */
    public float pitch() {
        // Voices 0 to 4 give pitches 0.70, 0.85, 1.00, 1.15 and 1.30.
        return 0.70F + 0.15F * voice;
    }

    /** All five fields in one long; height and build are offset by 8 so they stay non-negative. */
    public long packed() {
        // Each field takes its own byte once clamped; PLAIN packs to (8 << 32) | (8 << 24) | 2.
        return ((long) (height + 8) << 32) | ((long) (build + 8) << 24)
            | ((long) face << 16) | ((long) hair << 8) | voice;
    }

    public CompoundTag toTag() {
        CompoundTag t = new CompoundTag();
        t.m_128405_("height", height);
        t.m_128405_("build", build);
        t.m_128405_("face", face);
        t.m_128405_("hair", hair);
        t.m_128405_("voice", voice);
        return t;
    }

    public static Look fromTag(CompoundTag t) {
        return new Look(t.m_128451_("height"), t.m_128451_("build"), t.m_128451_("face"), t.m_128451_("hair"), t.m_128451_("voice"));
    }

    public void write(FriendlyByteBuf buf) {
        // Each field is written as one byte. Negative height and build come back through the
        // signed readByte, so the values must fit in a byte.
        buf.writeByte(height);
        buf.writeByte(build);
        buf.writeByte(face);
        buf.writeByte(hair);
        buf.writeByte(voice);
    }

    public static Look read(FriendlyByteBuf buf) {
        return new Look(buf.readByte(), buf.readByte(), buf.readByte(), buf.readByte(), buf.readByte());
    }

    @Override
    public String toString() {
        // Face, hair and voice are shown counting from 1, so PLAIN reads "face 1, hair 1, voice
        // 3".
        return "height " + height + ", build " + build + ", face " + (face + 1) + ", hair " + (hair + 1) + ", voice " + (voice + 1);
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}

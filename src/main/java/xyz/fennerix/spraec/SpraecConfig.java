/*
 * Declares one Forge config spec in three sections, local chat, tongues and voice. Each value is
 * defined between the push and the pop of its section, so its key is qualified by that section,
 * e.g. local.say. The handlers read these values when they run, and SPEC is built only after every
 * value is defined. Every switch defaults to false, so nothing acts until it is turned on in the
 * file.
 */
package xyz.fennerix.spraec;

import net.minecraftforge.common.ForgeConfigSpec;

/** {@code config/auren-spraec.toml}, one file for the whole mod. */
public final class SpraecConfig {

    /**
     * Only the file name; the directory comes from where the spec is registered.
     */
    public static final String FILE = "auren-spraec.toml";
    public static final ForgeConfigSpec SPEC;

    // ---- local chat

    public static final ForgeConfigSpec.BooleanValue LOCAL;
    /**
     * Ranges in blocks, each a default with a floor and a ceiling: say 24 within 1 to 512, shout
     * 64 within 1 to 1024, whisper 4 within 1 to 64.
     */
    public static final ForgeConfigSpec.IntValue SAY;
    public static final ForgeConfigSpec.IntValue SHOUT;
    public static final ForgeConfigSpec.IntValue WHISPER;
    public static final ForgeConfigSpec.BooleanValue UNHEARD;

    // ---- the tongues

    public static final ForgeConfigSpec.BooleanValue TONGUES;

    // ---- the voice plugin: all of it sits behind Simple Voice Chat

    public static final ForgeConfigSpec.BooleanValue HORN;
    /**
     * The voice ranges are doubles, and the status line rounds them, e.g. 96.0 shows as 96.
     */
    public static final ForgeConfigSpec.DoubleValue HORN_RANGE;
    public static final ForgeConfigSpec.BooleanValue THROAT;
    public static final ForgeConfigSpec.DoubleValue THROAT_RANGE;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.comment(
                "Local chat: a plain line reaches only players near the speaker. \"!\" before a line shouts it, \"~\" whispers it,",
                "and ((text)) is out of character: it reaches everyone, in grey. Staff (op 2) may hear everything: /spraec hearall on."
        ).push("local");
        // Local chat is off by default, and the hearall handler refuses changes while it stays
        // off.
        LOCAL = b.define("enabled", false);
        SAY = b
                .comment("Blocks a plain line carries.")
                .defineInRange("say", 24, 1, 512);
        SHOUT = b
                .comment("Blocks a shouted line (!) carries.")
                .defineInRange("shout", 64, 1, 1024);
        WHISPER = b
                .comment("Blocks a whispered line (~) carries.")
                .defineInRange("whisper", 4, 1, 64);
        UNHEARD = b
                .comment("Tell a speaker, above the hotbar, when nobody was near enough to hear them.")
                .define("tellWhenUnheard", true);
        // Each pop closes the section opened by the matching push, so later values do not land
        // inside "local".
        b.pop();

        b.comment(
                "The tongues of the islands. A character speaks one (/tongue <name>), and a listener who does not know it sees the",
                "words scrambled, the same way every time. Who knows what is read off the character's House and its town:",
                "config/auren/spraec/tongues.json, written the first time it is needed. Staff teach more: /tongue teach."
        ).push("tongues");
        // The only tongue setting here; who knows what comes from tongues.json and SpraecData
        // instead.
        TONGUES = b.define("enabled", false);
        b.pop();

        b.comment(
                "Simple Voice Chat. Without voicechat on the server, both are absent whatever is set here."
        ).push("voice");
        // Horn and throat each pair a switch with a range, and neither does anything without
        // Simple Voice Chat on the server.
        HORN = b
                .comment("A speaking horn (a goat horn from /spraec horn give) carries the voice of whoever holds it out to hornRange.")
                .define("horn", false);
        HORN_RANGE = b
                .comment("Blocks a voice carries from someone holding a speaking horn (voicechat's own is max_voice_distance).")
                .defineInRange("hornRange", 96.0, 8.0, 512.0);
        THROAT = b
                .comment("Staff speak through an NPC or an armour stand: /spraec throat <entity>, and /spraec throat off.")
                .define("throat", false);
        THROAT_RANGE = b
                .comment("Blocks a voice carries from the NPC.")
                .defineInRange("throatRange", 48.0, 4.0, 256.0);
        b.pop();

        // Must run last: a value defined after build would not be part of SPEC.
        SPEC = b.build();
    }

    private SpraecConfig() {
    }
}

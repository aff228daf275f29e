/*
 * Grants the quest book's register marks as advancements, and a config switch can turn all of them
 * off. Each mark is an advancement named auren:register/<mark>, and granting it awards its
 * criteria. A player already holding a mark is left alone.
 */
package xyz.fennerix.auren.quest;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Marks for the quest book: a fixed set of silent advancements - linked, playing a
 * character, the Cynn, the blood awake. Off, and the quests that turn on them can
 * never complete.
 */
public final class QuestMarks {
    private QuestMarks() {}

    /**
     * The config file that SPEC is registered under.
     */
    public static final String FILE = "auren-quests.toml";

    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue ENABLED;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("Marks for the quest book: silent advancements that say a player is linked, "
                + "is playing a character, has a House,", "or has the blood awake. Off: the "
                + "Register chapter's quests can never complete.").push("quests");
        // Defaults to on, and is read again on every mark call.
        ENABLED = b.define("marks", true);
        b.pop();
        SPEC = b.build();
    }

    /** Grant every mark the player holds; the game does the remembering. */
    public static void mark(ServerPlayer player, boolean linked, boolean playing, boolean cynn,
                            boolean awake) {
        // When off, nothing is granted, not even marks the player already qualifies for.
        if (!ENABLED.get()) {
            return;
        }
        if (linked) {
            grant(player, "linked");
        }
        if (playing) {
            grant(player, "playing");
        }
        if (cynn) {
            grant(player, "cynn");
        }
        if (awake) {
            grant(player, "awake");
        }
    }

    private static void grant(ServerPlayer player, String name) {
        // A mark whose advancement is not loaded is skipped silently.
        Advancement a = player.f_8924_.m_129889_()
                .m_136041_(new ResourceLocation("auren", "register/" + name));
        if (a == null) {
            return;
        }
        AdvancementProgress progress = player.m_8960_().m_135996_(a);
        // An advancement that is already complete is left as it is.
        if (progress.m_8193_()) {
            return;
        }
        // Every criterion the progress lists is awarded, which completes the advancement whatever
        // its criteria are named.
        for (String criterion : progress.m_8219_()) {
            player.m_8960_().m_135988_(a, criterion);
        }
    }
}

/*
 * The character page of the ledger screens. It turns the "state" compound in Client.data into
 * wrapped summary lines and draws them on a framed card whose title line and top diamond use the
 * starting bent's branch colour. The summary is only rebuilt when Client.data holds a different
 * tag object, or after init. A button opens the skill tree.
 */
package xyz.fennerix.wending.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import xyz.fennerix.wending.Skills;
import xyz.fennerix.wending.State;
import xyz.fennerix.wending.Wake;
import xyz.fennerix.wending.core.PowerSpec;

final class ProfileScreen extends WendingScreen {
    /**
     * Compared by reference, so any newly received tag triggers a rebuild.
     */
    private CompoundTag lastSnapshot;
    private List<FormattedCharSequence> summary = List.of();

    ProfileScreen() {
        super("Character");
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Clearing this forces a rebuild on the next draw, so lines are re-wrapped to the new
        // screen width.
        lastSnapshot = null;
        m_142416_(Button.m_253074_(Component.m_237113_("Skill tree"),
                        button -> f_96541_.m_91152_(new TreeScreen()))
                .m_252987_(20, f_96544_ - 30, 85, 20).m_253136_());
    }

    @Override
    protected void drawPage(GuiGraphics graphics) {
        if (lastSnapshot != Client.data) refreshSummary();
        LedgerArt.margin(graphics, f_96543_, f_96544_);
        // The card is centred and up to 346 wide; for width 400, left is max(27, 30) = 30 and
        // right is min(376, 376) = 376.
        int left = Math.max(27, f_96543_ / 2 - 170);
        int right = Math.min(f_96543_ - 24, left + 346);
        int top = 49;
        // 13 pixels per wrapped line plus 3 of padding.
        int bottom = top + summary.size() * 13 + 3;
        var state = lastSnapshot.m_128469_("state");
        int accent = LedgerArt.branchColour(state.m_128461_("bent"));
        graphics.m_280509_(left - 6, top - 9, right, bottom, LedgerArt.LIGHT);
        LedgerArt.frame(graphics, left - 6, top - 9, right, bottom, LedgerArt.GOLD);
        LedgerArt.diamond(graphics, (left + right) / 2, top - 9, 4, accent);
        for (var line : summary) {
            graphics.m_280649_(f_96547_, line, left, top,
                    top == 49 ? accent : LedgerArt.INK, false);
            top += 13;
        }
    }

    private void refreshSummary() {
        lastSnapshot = Client.data;
        CompoundTag state = lastSnapshot.m_128469_("state");
        Set<String> skills = State.strings(state, "skills");
        List<String> disciplines = new ArrayList<>();
        // Names follow the iteration order of PowerSpec.DISCIPLINES, keeping those whose id is
        // among the learned skills.
        PowerSpec.DISCIPLINES.forEach((discipline, id) -> {
            if (skills.contains(id)) disciplines.add(discipline);
        });
        String bent = state.m_128461_("bent");
        // Without a seen Wake, the title is bent-based, e.g. "storm" gives "Storm Wender".
        String title = Wake.seen(state)
                ? Wake.title(state)
                : (bent.isEmpty() ? "Wender" : label(bent) + " Wender");
        long originalXp = state.m_128454_("xp");
        String licence = !Client.data.m_128471_("licensingEnabled")
                ? "Unavailable"
                : state.m_128471_("licence") ? "Licensed" : "Unlicensed";
        // Labelled first and then sorted, so the order is alphabetical by display text.
        List<String> marks = State.strings(state, "marks").stream()
                .map(ProfileScreen::label).sorted().toList();

        List<String> lines = new ArrayList<>();
        lines.add(title);
        lines.add("Starting Bent: " + label(bent) + "  ·  Additional Bent: "
                + label(state.m_128461_("extraBent")));
        lines.add("Specialisations: " + (disciplines.isEmpty()
                ? "None" : String.join(", ", disciplines)));
        lines.add("Mastery: " + originalXp + " XP  ·  " + state.m_128451_("points")
                + " available points");
        // Distance to the next hundred: 250 gives 50, and 300 gives 100.
        lines.add((Skills.XP_PER_POINT - originalXp % Skills.XP_PER_POINT) + " XP to next point");
        lines.add("Active technique: " + label(state.m_128461_("equippedPower")));
        lines.add("Collegium licence: " + licence);
        lines.add("Permanent Toll: " + (marks.isEmpty() ? "None" : String.join(", ", marks)));

        // Wrap width is 334, or less on narrow screens; one line may become several rows.
        int width = Math.min(334, f_96543_ - 58);
        summary = lines.stream()
                .flatMap(line -> f_96547_.m_92923_(Component.m_237113_(line), width).stream())
                .toList();
    }

    /**
     * Splits on underscores, drops empty parts and capitalises each one: "air__ring" becomes "Air
     * Ring", and "_" alone gives an empty string.
     */
    static String label(String id) {
        if (id.isEmpty()) return "None";
        return Arrays.stream(id.split("_"))
                .filter(part -> !part.isEmpty())
                .map(part -> part.substring(0, 1).toUpperCase(Locale.ROOT) + part.substring(1))
                .collect(Collectors.joining(" "));
    }
}

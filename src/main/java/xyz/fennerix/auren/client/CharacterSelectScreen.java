/*
 * Draws a centred parchment panel that lists the player's characters from the last roster packet,
 * and for an arriving player with no active character offers a census link or a claim-code field.
 * m_7856_ lays everything out in two passes: text and heights are gathered relative to the panel,
 * and then the panel is placed and its widgets are added at absolute coordinates. The roster and
 * claim-result handlers, the actions and the tick all change state and then call m_232761_ to
 * rerun that layout. A select request stays pending until a roster confirms it or 5 seconds pass.
 * While the roster marks the player held, only the leave button can close the screen.
 */
package xyz.fennerix.auren.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

import xyz.fennerix.auren.network.AurenNetwork;
import xyz.fennerix.auren.network.C2SCensusOpenPacket;
import xyz.fennerix.auren.network.C2SClaimCodePacket;
import xyz.fennerix.auren.network.C2SSelectCharacterPacket;
import xyz.fennerix.auren.network.S2CClaimResultPacket;
import xyz.fennerix.auren.network.S2CRosterPacket;

/**
 * The select-character screen, drawn as a vellum sheet: a parchment panel with
 * gold rules and ink text.
 *
 * <p>It lists the player's characters, shows the switch cooldown as a live
 * countdown, and, for an arriving soul with no active character, offers the
 * census: open the link in the browser, or enter a claim code here.
 *
 * <p>A soul the server is holding can only leave.
 */
public final class CharacterSelectScreen extends Screen {

    // ---- The vellum palette ----
    private static final int VELLUM = 0xFFEFE6CD;      // panel
    private static final int VELLUM_DEEP = 0xFFE3D7B6; // row hover
    private static final int GOLD = 0xFFA8842C;        // rules
    private static final int GOLD_LIT = 0xFFC9A44A;    // frames
    private static final int RULE_SOFT = 0xFFD7C596;   // row divider
    private static final int INK = 0xFF2A2016;         // ink text
    private static final int INK_FAINT = 0xFF9A8E7A;   // disabled text
    private static final int GREY = 0xFF77726A;        // secondary text
    private static final int BARK = 0xFF4A3F2E;        // body text
    private static final int GOLD_INK = 0xFF6D551C;    // accents
    private static final int OXBLOOD = 0xFF8A2A1E;     // errors
    /**
     * Translucent black, filled over the whole screen behind the panel at the start of each
     * render.
     */
    private static final int DIM = 0x99000000;
    /** The emblem, drawn above the arrival title. */
    private static final ResourceLocation EMBLEM = new ResourceLocation("auren", "textures/gui/emblem.png");
    /**
     * Drawn at 36 by 36 from a 72 by 72 texture region. The arrival heading reserves this height
     * plus 6 above its title.
     */
    private static final int EMBLEM_SIZE = 36;

    /**
     * PANEL_W is the normal sheet width and ARRIVAL_W the arrival sheet width; the build copies
     * one of them into panelW.
     */
    private static final int PANEL_W = 280;
    private static final int ARRIVAL_W = 300;
    private static final int ROW_H = 30;
    private static final int PAD = 12;
    private static final int BUTTON_H = 18;
    /**
     * Height of one wrapped text line. Single-line helpers advance one more pixel than this.
     */
    private static final int LINE = 11;

    /** A prepared line of text, placed once at build. */
    private record Text(FormattedCharSequence line, int x, int y, int colour) { }

    /**
     * Panel geometry in screen coordinates, recomputed on every build; render and the widgets read
     * these values.
     */
    private int panelW = PANEL_W;
    private int left, top, panelH;
    private int rowsTop;
    /**
     * visibleRows and scroll select the window of entries shown; scroll always stays within 0 to
     * entries minus visibleRows.
     */
    private int visibleRows;
    private int scroll;
    private int footerY;
    private final List<Text> texts = new ArrayList<>();

    /**
     * Id of the character asked for in select(). While it is non-null canChoose() is false, so
     * every row builds disabled; onRoster() or the 5-second tick timeout clears it.
     */
    @Nullable private String pendingId;
    private long pendingSince;
    /**
     * Whether a cooldown was still running at the last build, so the tick can rebuild exactly once
     * when it reaches zero.
     */
    private boolean onCooldownAtBuild;

    /** The census code being typed into (persists across rebuilds). */
    private String code = "";
    /** The last claim result to report (sticky until the next change). */
    @Nullable private S2CClaimResultPacket claim;

    /**
     * Absolute y of the gold rule under the heading, drawn in render.
     */
    private int ruleY;
    /** What the current build was laid out for. */
    private boolean shownArriving;
    /** The code field's frame: x, y, width, height; null when there is no field. */
    private int @Nullable [] codeBox;

    public CharacterSelectScreen() {
        super(Component.m_237115_("screen.auren.select_character"));
    }

    /**
     * Reads the latest roster from ClientPacketHandlers on every call rather than caching it, so
     * each build and render sees the newest packet; null before any packet has arrived.
     */
    @Nullable
    private S2CRosterPacket roster() {
        return ClientPacketHandlers.last();
    }

    /** True for a roster that isn't disabled and has no active character. */
    private static boolean arriving(@Nullable S2CRosterPacket r) {
        // An arriving roster is one that is not DISABLED and has no active character. It widens
        // the sheet and adds the census controls, a Close button and the emblem.
        return r != null && r.status != S2CRosterPacket.Status.DISABLED && !r.hasActive();
    }

    /** True when the server holds this soul: flagged held with no active character. */
    private static boolean held(@Nullable S2CRosterPacket r) {
        // Held implies arriving unless the status is DISABLED; a held player gets the Leave button
        // and cannot close the screen.
        return r != null && r.held && !r.hasActive();
    }

    /**
     * Seconds left, counted down locally from the packet's value by the packet's age, using
     * integer division. Example: cooldownSeconds 300 and ageMillis 125000 give 300 - 125 = 175;
     * once the age passes the cooldown, the result is clamped at 0.
     */
    private long cooldownLeft(S2CRosterPacket r) {
        return Math.max(0, r.cooldownSeconds - ClientPacketHandlers.ageMillis() / 1000);
    }

    /**
     * A switch is allowed only with an OK roster, no request in flight, and either an elapsed
     * cooldown or the bypass flag.
     */
    private boolean canChoose(S2CRosterPacket r) {
        return r.status == S2CRosterPacket.Status.OK
                && pendingId == null
                && (cooldownLeft(r) == 0 || r.bypassesCooldown);
    }

    /** The character list shows for an OK roster with entries, unless an arrival's records are unreachable. */
    private boolean showRows(@Nullable S2CRosterPacket r) {
        // Governs rows, scrolling, the new-soul button, the range label and the footer choice, so
        // all of them agree on whether the list is shown.
        return r != null
                && r.status == S2CRosterPacket.Status.OK
                && !r.entries.isEmpty()
                && !(arriving(r) && r.recordsUnreachable);
    }

    /**
     * Runs on every rebuild, so every value derived from the roster is recomputed here. Fields
     * that must survive a rebuild (code, claim, scroll, pendingId) are only read here, except that
     * scroll is clamped.
     */
    @Override
    protected void m_7856_() {
        // Text from the previous build is discarded because every line is laid out again.
        texts.clear();
        S2CRosterPacket r = roster();
        boolean arriving = arriving(r);
        shownArriving = arriving;
        panelW = arriving ? ARRIVAL_W : PANEL_W;
        int wrap = panelW - 2 * PAD;
        int count = r == null ? 0 : r.entries.size();

        // Two passes: lay out the text and heights relative to the panel first,
        // then place the panel and its widgets.
        List<Runnable> place = new ArrayList<>();
        // y is relative to the panel's top edge until the panel is placed below.
        int y = PAD;

        // ---- Heading: the arrival greeting, or the title ----
        if (arriving) {
            // Leaves space for the emblem, which render draws at top + PAD.
            y += EMBLEM_SIZE + 6;
            y = addCentred(Component.m_237115_("screen.auren.arrival.title"), y, INK) + 3;
            y = addWrapped(Component.m_237115_("screen.auren.arrival.body"), y, wrap, BARK) + 6;
        } else {
            y = addLeft(f_96539_, y, INK) + 3;
            if (r != null && !r.offRosterActive.isEmpty()) {
                // Starts one pixel higher to tuck the off-roster note under the title.
                y = addWrapped(Component.m_237110_("screen.auren.select.off_roster", r.offRosterActive),
                        y - 1, wrap, GREY);
            }
            y += 5;
        }
        // The rule sits 4 pixels above where the body begins.
        int ruleY = y - 4;

        // ---- Body: characters, new-soul tile, census ----
        boolean rows = showRows(r);
        if (rows) {
            if (arriving) {
                y = addWrapped(Component.m_237115_("screen.auren.arrival.choose"), y + 2, wrap, INK) + 4;
            }
            // Rows fit into the screen height less y and a fixed 112. Example: height 400 and y 60
            // give 228 / 30 = 7 rows; with 10 entries, 7 show and scroll is clamped to at most 3.
            // At least one row always shows.
            int area = f_96544_ - y - 112;
            visibleRows = Math.max(1, Math.min(count, area / ROW_H));
            scroll = Math.max(0, Math.min(scroll, Math.max(0, count - visibleRows)));
            int rowsAt = y;
            // The panel's top is not known yet, so rowsTop is set later through this deferred
            // step.
            place.add(() -> rowsTop = top + rowsAt);
            y += visibleRows * ROW_H;
        } else {
            y = addNotice(r, y + 2, wrap);
        }

        // A value of -1 means no new-soul button; the widget step checks it with >= 0.
        int newSoulY = -1;
        if (rows) {
            newSoulY = y + 4;
            y = newSoulY + BUTTON_H;
        }

        // Census affordances: an arriving soul may open the census page,
        // or enter a claim code.
        boolean askForCode = arriving && !r.recordsUnreachable && r.status == S2CRosterPacket.Status.NO_ROSTER;
        boolean offerCensus = arriving && !r.recordsUnreachable && !rows;
        int censusY = -1;
        int codeY = -1;
        if (offerCensus) {
            censusY = y + 4;
            y = censusY + BUTTON_H;
        }
        if (askForCode) {
            codeY = y + 6;
            y = codeY + BUTTON_H;
            if (claim != null) {
                // A claim outcome that is an error is drawn in oxblood, and any other outcome in
                // gold ink.
                y = addWrapped(claimText(r), y + 4, wrap, claim.outcome.isError() ? OXBLOOD : GOLD_INK);
            }
        }

        // ---- Footer ----
        int footerAt = y + 8;
        // The footer band is 26 pixels tall. The panel is centred, but its top never goes above 8,
        // so a tall sheet runs off the bottom rather than the top.
        panelH = footerAt + 26;
        left = (f_96543_ - panelW) / 2;
        top = Math.max(8, (f_96544_ - panelH) / 2);
        footerY = top + footerAt;
        this.ruleY = top + ruleY;

        // Runs the deferred placements now that top is known.
        for (Runnable p : place) {
            p.run();
        }
        // Rebase the gathered text to the panel and clear the buffer.
        List<Text> placed = new ArrayList<>(texts.size());
        for (Text t : texts) {
            placed.add(new Text(t.line(), left + t.x(), top + t.y(), t.colour()));
        }
        texts.clear();
        texts.addAll(placed);

        // ---- Widgets ----
        if (newSoulY >= 0) {
            m_142416_(new InkButton(left + PAD, top + newSoulY, panelW - 2 * PAD, BUTTON_H,
                    Component.m_237115_("screen.auren.census.new"), this::newCharacter));
        }
        if (offerCensus) {
            // With an OK but empty roster, the button goes through newCharacter(); otherwise it
            // opens the roster's apply URL after confirmation, captured now so later packets do
            // not change it.
            if (r.status == S2CRosterPacket.Status.OK) {
                m_142416_(new InkButton(left + PAD, top + censusY, wrap, BUTTON_H,
                        Component.m_237115_("screen.auren.arrival.census"), this::newCharacter));
            } else {
                String url = r.applyUrl;
                m_142416_(new InkButton(left + PAD, top + censusY, wrap, BUTTON_H,
                        Component.m_237115_("screen.auren.arrival.apply"),
                        () -> ConfirmLinkScreen.m_274480_(url, this, true)));
            }
        }
        if (askForCode) {
            int enterW = 64;
            // The field is inset inside the frame stored in codeBox, and render draws that frame
            // before the widgets so the field appears on top of it.
            EditBox box = new EditBox(f_96547_, left + PAD + 4, top + codeY + 5,
                    wrap - enterW - PAD, 12, Component.m_237115_("screen.auren.arrival.code_hint"));
            box.m_94182_(false);
            box.m_94199_(12);
            box.m_94202_(INK);
            // Refills the field from code, and the responder copies each edit back into code, so
            // typed text survives every rebuild.
            box.m_94144_(code);
            box.m_257771_(Component.m_237115_("screen.auren.arrival.code_hint").m_130938_(s -> s.m_178520_(INK_FAINT)));
            box.m_94151_(v -> code = v);
            m_142416_(box);
            m_264313_(box);
            // Frame as x, y, width and height. Keypress handling reads it to tell whether a code
            // field exists.
            codeBox = new int[] {left + PAD, top + codeY, wrap - enterW - 4, BUTTON_H};
            m_142416_(new InkButton(left + PAD + wrap - enterW, top + codeY, enterW, BUTTON_H,
                    Component.m_237115_("screen.auren.arrival.enter"), this::submitCode));
        } else {
            codeBox = null;
        }

        int footerButtonW = 90;
        // A held player gets Leave and an arriving player gets Close; other players get no footer
        // button and are pointed to Escape by the footer text.
        if (held(r)) {
            m_142416_(new InkButton(left + panelW - PAD - footerButtonW, footerY + 4, footerButtonW, BUTTON_H,
                    Component.m_237115_("screen.auren.leave"), this::leave));
        } else if (arriving) {
            m_142416_(new InkButton(left + panelW - PAD - footerButtonW, footerY + 4, footerButtonW, BUTTON_H,
                    Component.m_237115_("screen.auren.close"), this::m_7379_));
        }

        // Recorded after the widgets are built, so the tick can notice the cooldown ending.
        onCooldownAtBuild = r != null && cooldownLeft(r) > 0;
        if (!rows) {
            return;
        }
        List<S2CRosterPacket.Entry> entries = r.entries;
        // Builds only the visible window, starting at scroll and stopping early when the entries
        // run out.
        for (int i = 0; i < visibleRows && i + scroll < entries.size(); i++) {
            S2CRosterPacket.Entry entry = entries.get(i + scroll);
            // Inset by one pixel on each side so the row's fill does not cover the panel outline.
            Row row = new Row(left + 1, rowsTop + i * ROW_H, panelW - 2, ROW_H, entry, r);
            // The active character and every row during a pending switch, a cooldown or a non-OK
            // status build disabled.
            row.f_93623_ = !entry.isActive() && canChoose(r);
            m_142416_(row);
        }
    }

    private int addLeft(Component text, int y, int colour) {
        // Single lines advance LINE + 1 for a little extra spacing; wrapped text advances LINE per
        // line.
        texts.add(new Text(text.m_7532_(), PAD, y, colour));
        return y + LINE + 1;
    }

    private int addCentred(Component text, int y, int colour) {
        // Centres within the panel width; the x offset is negative if the text is wider than the
        // panel.
        texts.add(new Text(text.m_7532_(), (panelW - f_96547_.m_92852_(text)) / 2, y, colour));
        return y + LINE + 1;
    }

    private int addWrapped(Component text, int y, int wrap, int colour) {
        // Wraps to the given width, adds one Text per line and returns the y below the last line.
        for (FormattedCharSequence line : f_96547_.m_92923_(text, wrap)) {
            texts.add(new Text(line, PAD, y, colour));
            y += LINE;
        }
        return y;
    }

    /** The notice shown in place of the character list. */
    private int addNotice(@Nullable S2CRosterPacket r, int y, int wrap) {
        // The branches are checked in order, so unreachable records win over a missing link for an
        // arriving player. Null asks the player to wait, and the non-arriving branches cover a
        // player who already has an active character.
        String head;
        String rest;
        if (r == null) {
            head = "screen.auren.notice.asking";
            rest = null;
        } else if (r.status == S2CRosterPacket.Status.DISABLED) {
            head = "screen.auren.notice.disabled";
            rest = "screen.auren.notice.disabled.detail";
        } else if (arriving(r) && r.recordsUnreachable) {
            head = "screen.auren.arrival.unreachable";
            rest = "screen.auren.arrival.unreachable.detail";
        } else if (arriving(r) && r.status == S2CRosterPacket.Status.NO_ROSTER) {
            head = "screen.auren.arrival.unlinked";
            rest = "screen.auren.arrival.unlinked.detail";
        } else if (arriving(r)) {
            head = "screen.auren.arrival.no_characters";
            rest = "screen.auren.arrival.no_characters.detail";
        } else if (r.status == S2CRosterPacket.Status.NO_ROSTER) {
            head = "screen.auren.notice.no_roster";
            rest = "screen.auren.notice.no_roster.detail";
        } else {
            head = "screen.auren.notice.no_characters";
            rest = null;
        }
        // Every key receives the site as an argument, an empty string when no roster has arrived.
        String site = r == null ? "" : r.site;
        y = addWrapped(Component.m_237110_(head, site), y + 4, wrap, INK);
        if (rest != null) {
            y = addWrapped(Component.m_237110_(rest, site), y, wrap, GREY);
        }
        return y;
    }

    /**
     * Called only while claim is non-null. The key comes from the outcome name in lower case, with
     * a suffix when a LINKED result carries no name. A LINKED result passes who as the argument
     * and any other outcome passes the site.
     */
    private Component claimText(S2CRosterPacket r) {
        S2CClaimResultPacket c = claim;
        String key = "screen.auren.claim." + c.outcome.name().toLowerCase(Locale.ROOT);
        if (c.outcome == S2CClaimResultPacket.Outcome.LINKED && c.who.isEmpty()) {
            key += ".anonymous";
        }
        return Component.m_237110_(key,
                c.outcome == S2CClaimResultPacket.Outcome.LINKED ? c.who : r.site);
    }

    // ---- Delivered by ClientPacketHandlers ----

    public void onRoster(S2CRosterPacket packet) {
        // A pending select counts as done only if this roster shows the requested id as active.
        // Either way the request stops being pending, so a refusal re-enables the rows.
        if (pendingId != null) {
            boolean switched = packet.entries.stream()
                    .anyMatch(e -> e.isActive() && e.id().equals(pendingId));
            pendingId = null;
            if (switched) {
                forceClose();
                return;
            }
        }
        // Closes once a layout built for an arriving player sees an active character, whatever
        // made it active.
        if (shownArriving && packet.hasActive()) {
            forceClose(); // the arrival now has an active character
            return;
        }
        m_232761_();
    }

    public void onClaimResult(S2CClaimResultPacket packet) {
        // The result stays shown until another one replaces it, across any number of rebuilds.
        claim = packet;
        if (packet.outcome == S2CClaimResultPacket.Outcome.LINKED) {
            code = ""; // linked; the typed code is no longer needed
        }
        m_232761_();
    }

    // ---- Actions ----

    /** Opens the birth link in the browser, or asks the server to open the census when there is none. */
    private void newCharacter() {
        // An empty birthUrl, or no roster at all, sends the census-open request to the server
        // instead.
        S2CRosterPacket r = roster();
        if (r != null && !r.birthUrl.isEmpty()) {
            ConfirmLinkScreen.m_274480_(r.birthUrl, this, true);
        } else {
            AurenNetwork.CHANNEL.sendToServer(new C2SCensusOpenPacket());
        }
    }

    private void submitCode() {
        // Surrounding whitespace is dropped, and a blank code sends nothing.
        String c = code.strip();
        if (c.isEmpty()) {
            return;
        }
        // Shows a local CHECKING result straight away; the server's claim result replaces it.
        claim = new S2CClaimResultPacket(S2CClaimResultPacket.Outcome.CHECKING, "");
        AurenNetwork.CHANNEL.sendToServer(new C2SClaimCodePacket(c));
        m_232761_();
    }

    private void select(S2CRosterPacket.Entry entry) {
        // The timestamp starts the 5-second wait that the tick enforces.
        pendingId = entry.id();
        pendingSince = System.currentTimeMillis();
        AurenNetwork.CHANNEL.sendToServer(new C2SSelectCharacterPacket(entry.id()));
        m_232761_();
    }

    /** Leave the world back to the menu (singleplayer leaves straight to the title). */
    private void leave() {
        // local is read before the world is released and drives both the interim screen and the
        // destination: the title screen for a local world, or the multiplayer list over the title
        // for a remote one.
        Minecraft mc = Minecraft.m_91087_();
        boolean local = mc.m_91090_();
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
        }
        if (local) {
            mc.m_91320_(new GenericDirtMessageScreen(
                    Component.m_237115_("menu.savingLevel")));
        } else {
            mc.m_91399_();
        }
        TitleScreen title = new TitleScreen();
        mc.m_91152_(local ? title : new JoinMultiplayerScreen(title));
    }

    private void forceClose() {
        // Clears the screen directly instead of using m_7379_, so it closes even while the player
        // is held.
        Minecraft.m_91087_().m_91152_(null);
    }

    @Override
    public void m_7379_() {
        if (held(roster())) {
            return; // the only way out of a held arrival is the leave button
        }
        super.m_7379_();
    }

    @Override
    public boolean m_6913_() {
        return !held(roster()); // Escape does not close the screen while held
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        // Only acts while a code field exists and the focused child is an edit box; any other key,
        // or Enter elsewhere, falls through to the default handling.
        if ((key == 257 || key == 335) && codeBox != null && m_7222_() instanceof EditBox) {
            submitCode(); // Enter in the code field submits
            return true;
        }
        return super.m_7933_(key, scanCode, modifiers);
    }

    @Override
    public void m_86600_() {
        S2CRosterPacket r = roster();
        for (GuiEventListener child : m_6702_()) { // keeps the code field's caret blinking
            if (child instanceof EditBox box) {
                box.m_94120_();
            }
        }
        // Rebuilds once when a pending request times out, which re-enables the rows, or once when
        // the cooldown reaches zero; onCooldownAtBuild is false after that rebuild, so it does not
        // repeat.
        if (pendingId != null && System.currentTimeMillis() - pendingSince > 5000) {
            pendingId = null; // the packet never came; stop waiting
            m_232761_();
        } else if (r != null && onCooldownAtBuild && cooldownLeft(r) == 0) {
            m_232761_(); // the cooldown ended while open — the rows come alive
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        S2CRosterPacket r = roster();
        if (showRows(r) && r.entries.size() > visibleRows) {
            scroll = Math.max(0, Math.min(r.entries.size() - visibleRows, scroll - (int) Math.signum(delta)));
            m_232761_(); // re-place the rows
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280509_(0, 0, f_96543_, f_96544_, DIM);
        // The sheet: parchment, gold rules, an emblem for the arrival
        g.m_280509_(left, top, left + panelW, top + panelH, VELLUM);
        outline(g, left, top, panelW, panelH, GOLD);
        S2CRosterPacket r = roster();
        if (arriving(r)) {
            g.m_280411_(EMBLEM, left + (panelW - EMBLEM_SIZE) / 2, top + PAD,
                    EMBLEM_SIZE, EMBLEM_SIZE, 0, 0, 72, 72, 72, 72);
        }
        // Text first, so the widgets render over any overlap.
        for (Text t : texts) {
            g.m_280649_(f_96547_, t.line(), t.x(), t.y(), t.colour(), false);
        }
        g.m_280656_(left + PAD, left + panelW - PAD - 1, ruleY, GOLD);
        if (codeBox != null) {
            g.m_280509_(codeBox[0], codeBox[1], codeBox[0] + codeBox[2], codeBox[1] + codeBox[3], VELLUM_DEEP);
            outline(g, codeBox[0], codeBox[1], codeBox[2], codeBox[3], GOLD);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
        g.m_280656_(left + PAD, left + panelW - PAD - 1, footerY, GOLD);
        // When a footer button exists, 96 pixels are held back for the 90-wide button plus a gap.
        int footerRoom = panelW - 2 * PAD - (arriving(r) || held(r) ? 96 : 0);
        List<FormattedCharSequence> foot = f_96547_.m_92923_(footer(r), footerRoom);
        // One line sits centred in the footer band; longer footers show at most two lines, and any
        // further lines are dropped.
        if (foot.size() == 1) {
            g.m_280649_(f_96547_, foot.get(0), left + PAD, footerY + 9, BARK, false);
        } else {
            for (int i = 0; i < Math.min(2, foot.size()); i++) {
                g.m_280649_(f_96547_, foot.get(i), left + PAD, footerY + 4 + i * 10, BARK, false);
            }
        }
        if (showRows(r) && r.entries.size() > visibleRows) {
            // Shows the visible range, for example scroll 3 with 7 visible rows of 12 entries
            // reads 4 to 10 of 12. It moves left when an arriving player has a footer button.
            Component more = Component.m_237110_("screen.auren.select.range",
                    scroll + 1, Math.min(r.entries.size(), scroll + visibleRows), r.entries.size());
            int w = f_96547_.m_92852_(more);
            g.m_280614_(f_96547_, more, left + panelW - PAD - w - (arriving(r) ? 96 : 0), footerY + 9, GREY, false);
        }
    }

    /**
     * Precedence: held, then an arriving player with no list gets empty text, then a list shows
     * switching, a bypassed cooldown, a running cooldown or the prompt to choose; everything else
     * gets the Escape hint.
     */
    private Component footer(@Nullable S2CRosterPacket r) {
        if (held(r)) {
            return Component.m_237115_("screen.auren.arrival.held");
        }
        if (arriving(r) && !showRows(r)) {
            return Component.m_237119_();
        }
        if (r != null && showRows(r)) {
            if (pendingId != null) {
                return Component.m_237115_("screen.auren.footer.switching");
            }
            long left = cooldownLeft(r);
            if (left > 0 && r.bypassesCooldown) {
                return Component.m_237110_("screen.auren.footer.cooldown_bypassed", clock(left));
            }
            if (left > 0) {
                return Component.m_237110_("screen.auren.footer.cooldown", clock(left));
            }
            return Component.m_237115_("screen.auren.footer.choose");
        }
        return Component.m_237115_("screen.auren.footer.esc");
    }

    /** Seconds as hours and minutes, minutes and seconds, or seconds alone. */
    static Component clock(long seconds) {
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        if (h > 0) {
            return Component.m_237110_("screen.auren.clock.hm", h, m);
        }
        if (m > 0) {
            return Component.m_237110_("screen.auren.clock.ms", m, s);
        }
        return Component.m_237110_("screen.auren.clock.s", s);
    }

    /** A past duration in days, hours or minutes, or "now" under a minute. */
    static Component ago(long seconds) {
        if (seconds < 60) {
            return Component.m_237115_("screen.auren.ago.now");
        }
        if (seconds < 3600) {
            return Component.m_237110_("screen.auren.ago.minutes", seconds / 60);
        }
        if (seconds < 86400) {
            return Component.m_237110_("screen.auren.ago.hours", seconds / 3600);
        }
        return Component.m_237110_("screen.auren.ago.days", seconds / 86400);
    }

    /**
     * Traces the box's edges with its last column at x + w - 1 and its last row at y + h - 1, so
     * the frame stays inside the w by h area.
     */
    private static void outline(GuiGraphics g, int x, int y, int w, int h, int colour) {
        g.m_280656_(x, x + w - 1, y, colour);
        g.m_280656_(x, x + w - 1, y + h - 1, colour);
        g.m_280315_(x, y, y + h - 1, colour);
        g.m_280315_(x + w - 1, y, y + h - 1, colour);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /** A button in the sheet's hand: parchment, gold rules, ink words. */
    private final class InkButton extends AbstractButton {
        private final Runnable action;

        InkButton(int x, int y, int w, int h, Component label, Runnable action) {
            super(x, y, w, h, label);
            this.action = action;
        }

        @Override
        public void m_5691_() {
            action.run();
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            int x = m_252754_(), y = m_252907_();
            // Hovering deepens the fill and brightens the frame.
            g.m_280509_(x, y, x + f_93618_, y + f_93619_, m_198029_() ? VELLUM_DEEP : VELLUM);
            outline(g, x, y, f_93618_, f_93619_, m_198029_() ? GOLD_LIT : GOLD);
            var f = f_96547_;
            // Centres the label horizontally, and vertically for 8-pixel text: an 18-pixel button
            // puts it 5 pixels down.
            g.m_280614_(f, m_6035_(), x + (f_93618_ - f.m_92852_(m_6035_())) / 2,
                    y + (f_93619_ - 8) / 2, INK, false);
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            m_168802_(output);
        }
    }

    /**
     * One roster entry, built only for the visible window. Clicking it calls select(), and the
     * build sets f_93623_ from canChoose() so unchosen rows can be disabled.
     */
    private final class Row extends AbstractWidget {
        private final S2CRosterPacket.Entry entry;
        private final S2CRosterPacket roster;

        Row(int x, int y, int w, int h, S2CRosterPacket.Entry entry, S2CRosterPacket roster) {
            super(x, y, w, h, Component.m_237113_(entry.name()));
            this.entry = entry;
            this.roster = roster;
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            var f = CharacterSelectScreen.this.f_96547_;
            int x = m_252754_(), y = m_252907_();
            boolean chosen = entry.isActive();
            // The active character gets a deep fill and a gold bar at its left edge; other rows
            // deepen only when enabled and hovered.
            if (chosen) {
                g.m_280509_(x, y, x + f_93618_, y + f_93619_, VELLUM_DEEP);
                g.m_280509_(x, y, x + 2, y + f_93619_, GOLD_LIT);
            } else if (f_93623_ && m_198029_()) {
                g.m_280509_(x, y, x + f_93618_, y + f_93619_, VELLUM_DEEP);
            }
            g.m_280656_(x + PAD - 1, x + f_93618_ - PAD, y + f_93619_ - 1, RULE_SOFT);

            // Forces full opacity onto the entry's house colour for the swatch.
            int swatch = 0xFF000000 | entry.houseColour();
            g.m_280509_(x + PAD - 1, y + 6, x + PAD + 6, y + f_93619_ - 6, swatch);

            // Right column tag: playing, time since last played, or new.
            int textX = x + PAD + 14;
            int ink = chosen ? INK : (f_93623_ ? INK : INK_FAINT);
            // The time since last played adds the packet's age to the server's timestamp gap.
            // Example: serverNowEpoch 1000, lastPlayedEpoch 400 and a 30-second-old packet give
            // 630 seconds, which reads as 10 minutes.
            Component tag = chosen
                    ? Component.m_237115_("screen.auren.select.playing")
                    : entry.hasSavedState()
                    ? CharacterSelectScreen.ago(roster.serverNowEpoch - entry.lastPlayedEpoch()
                            + ClientPacketHandlers.ageMillis() / 1000)
                    : Component.m_237115_("screen.auren.select.new");
            int tagWidth = f.m_92852_(tag);
            // Width left for the name and house line after the indent, the tag, the padding and an
            // 8-pixel gap; both lines are trimmed to it.
            int maxText = f_93618_ - (textX - x) - tagWidth - PAD - 8;
            g.m_280056_(f, f.m_92834_(entry.name(), maxText), textX, y + 6, ink, false);

            // The separator appears only when both the house name and the ledger are non-empty;
            // otherwise whichever one is present is shown alone.
            String under = entry.houseName() + (entry.ledger().isEmpty() ? "" : (entry.houseName().isEmpty() ? "" : " · ") + entry.ledger());
            g.m_280056_(f, f.m_92834_(under, maxText), textX, y + 17, GREY, false);

            g.m_280614_(f, tag, x + f_93618_ - PAD - tagWidth, y + 11, chosen ? GOLD_INK : (f_93623_ ? BARK : INK_FAINT), false);
        }

        @Override
        public void m_5716_(double mouseX, double mouseY) {
            select(entry);
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            m_168802_(output);
        }
    }
}

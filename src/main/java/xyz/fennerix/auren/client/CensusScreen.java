/*
 * Walks a player through a multi-page character entry kept in a static CensusDraft, building each
 * page's widgets and pre-wrapped text in m_7856_ and drawing them in m_88315_. Every button press
 * or box edit writes into the draft and calls m_232761_, so each page is rebuilt from the draft
 * rather than patched in place. Moving forward runs problemWith on the current page, and submit
 * runs it on every page before sending the draft to the server. The server answers through
 * onHouse, for the house name asked about from m_86600_ after a typing pause, and through
 * onResult, which clears the draft and returns to the first page on success.
 */
package xyz.fennerix.auren.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

import xyz.fennerix.auren.census.CensusDraft;
import xyz.fennerix.auren.network.AurenNetwork;
import xyz.fennerix.auren.network.C2SCensusHousePacket;
import xyz.fennerix.auren.network.C2SCensusSubmitPacket;
import xyz.fennerix.auren.network.S2CCensusHousePacket;
import xyz.fennerix.auren.network.S2CCensusOptionsPacket;
import xyz.fennerix.auren.network.S2CCensusResultPacket;

/**
 * The Census — character creation as a set of calm pages: where, people, name, craft,
 * looks and account, ending on a page that reads the whole account back as prose before
 * anything is sent. A page that would send something unparseable cannot be left.
 */
public final class CensusScreen extends Screen {

    /**
     * W and H size the fixed panel that m_7856_ centres, PAD is its inner margin, LINE is the
     * height of one wrapped text line and ROW is the vertical step between labelled fields.
     */
    private static final int W = 320;
    private static final int H = 236;
    private static final int PAD = 12;
    private static final int LINE = 11;
    private static final int ROW = 20;
    /**
     * The space left of each edit box for its label; the box gets the rest of the padded width,
     * 320 - 24 - 86 = 210 pixels.
     */
    private static final int LABEL_W = 86;

    /**
     * Order matters: the ordinals drive next, back, the step counter and the order in which submit
     * checks the pages, and only REVIEW, the last, gets the enter button.
     */
    private enum Page { WHERE, PEOPLE, NAME, CRAFT, LOOKS, ACCOUNT, REVIEW }

    /** Survives a resize — a typed paragraph outlives a fiddled-with screen. */
    private static CensusDraft draft = new CensusDraft();
    /**
     * Static like the draft, so reopening or resizing resumes on the same page; only a successful
     * onResult resets it to WHERE.
     */
    private static Page page = Page.WHERE;

    /**
     * Server-sent towns, races, colours, pending and living souls, the full flag and the site,
     * fixed for the life of this screen.
     */
    private final S2CCensusOptionsPacket options;
    /**
     * Panel origin, recomputed on every rebuild from the current window size.
     */
    private int left, top;
    /** Word-wrapped prose: baked as FormattedCharSequences, re-wrapped only when the screen rebuilds. */
    private record Text(FormattedCharSequence line, int x, int y, int colour) {}

    /**
     * Every line of text for the current page; filled during m_7856_ and only read while drawing.
     */
    private final List<Text> texts = new ArrayList<>();
    /**
     * Edit-box backgrounds as {x, y, width, height}, painted under the widgets each frame.
     */
    private final List<int[]> boxes = new ArrayList<>();
    /** A refusal from the client's own checks. */
    @Nullable private Component problem;
    /** The Scholar's word, once the server has answered something. */
    @Nullable private S2CCensusResultPacket result;
    /** What the Scholar last said about the house name. */
    @Nullable private S2CCensusHousePacket house;

    /** The last house name asked of the server. */
    private String houseAsked = "";

    /** The house box of the current NAME page, so a rebuild can keep its focus. */
    @Nullable private EditBox houseBox;

    /** When the house box last changed, so a verdict is asked for once the thought is finished. */
    private long houseTypedAt;

    /**
     * The draft is static, so a colour already chosen in an earlier opening is kept and only an
     * empty one takes the first offered colour.
     */
    public CensusScreen(S2CCensusOptionsPacket options) {
        super(Component.m_237115_("screen.auren.census"));
        this.options = options;
        // Default the colour to the first one offered.
        if (!options.colours.isEmpty() && draft.get("colour").isEmpty()) draft.set("colour", options.colours.get(0));
    }

    /**
     * Runs again after every change, so all widget state must come from the draft or this screen's
     * fields, never from the previous widgets.
     */
    @Override
    protected void m_7856_() {
        // Cleared so a rebuild does not keep the old layout.
        texts.clear();
        boxes.clear();
        // Centred horizontally; vertically centred but kept at least 6 pixels from the top, so a
        // 200-high window gives (200 - 236) / 2 = -18, raised to 6.
        left = (this.f_96543_ - W) / 2;
        top = Math.max(6, (this.f_96544_ - H) / 2);
        int wrap = W - PAD * 2;
        int y = top + PAD;

        // Parchment header with its one ruled line.
        text(Component.m_237115_("screen.auren.census"), left + PAD, y, Ink.INK);
        // The step counter, e.g. the third page reads 3 of 7, right-aligned by subtracting its
        // measured width from the panel's right edge.
        Component step = Component.m_237110_("screen.auren.census.step",
                page.ordinal() + 1, Page.values().length,
                Component.m_237115_("screen.auren.census.page." + page.name().toLowerCase(Locale.ROOT)));
        text(step, left + W - PAD - f_96547_.m_92852_(step), y, Ink.GOLD_INK);
        y += LINE + 6;

        // A finished entry replaces every page: FOUNDED also offers to take up the character,
        // PETITIONED shows only its sentence, and both leave only the close button.
        boolean done = result != null && (result.outcome == S2CCensusResultPacket.Outcome.FOUNDED
                || result.outcome == S2CCensusResultPacket.Outcome.PETITIONED);
        if (done) {
            // The Scholar's sentence once the entry has been taken.
            y = wrapped(Component.m_237110_("screen.auren.census.result."
                    + result.outcome.name().toLowerCase(Locale.ROOT), result.house), left + PAD, y + 4, wrap, Ink.INK);
            if (result.outcome == S2CCensusResultPacket.Outcome.FOUNDED) {
                m_142416_(new Ink.Button(left + PAD, y + 8, wrap, 18,
                        Component.m_237115_("screen.auren.census.take_up"), this::takeUp));
            }
            footer(false, false, true);
            return;
        }

        // When the server reports no room, the page names the living souls and offers only the
        // close button, so no page can be filled in.
        if (options.full) {
            y = wrapped(Component.m_237110_("screen.auren.census.full", options.living.size(),
                    String.join(", ", options.living.stream().map(S2CCensusOptionsPacket.Soul::name).toList())),
                    left + PAD, y + 4, wrap, Ink.INK);
            footer(false, false, true);
            return;
        }

        switch (page) {
            case WHERE -> y = pageWhere(y, wrap);
            case PEOPLE -> y = pagePeople(y, wrap);
            case NAME -> y = pageName(y, wrap);
            case CRAFT -> y = fields(y, "craft", "age", "heightCm", "build", "bearing");
            case LOOKS -> {
                y = fields(y, "hair", "eyes", "complexion", "voice", "marks", "born", "tongue");
                // Any stored value other than "1" counts as off; the button flips it and rebuilds,
                // so the label shows the new state.
                String cut = draft.get("cut").equals("1") ? "1" : "0";
                m_142416_(new Ink.Button(left + PAD, y + 2, W - PAD * 2, 16,
                        Component.m_237110_("screen.auren.census.cut", Component.m_237115_("screen.auren.census.cut." + cut)),
                        () -> {
                            draft.set("cut", cut.equals("1") ? "0" : "1");
                            m_232761_();
                        }));
                y += 22;
            }
            case ACCOUNT -> y = pageAccount(y, wrap);
            case REVIEW -> y = pageReview(y, wrap);
        }

        // A client-side refusal outranks the server's last word; both are cleared when the page
        // changes.
        Component message = problem != null ? problem : resultText();
        if (message != null) {
            boolean bad = problem != null || (result != null && result.outcome.isError());
            // Anchored above the footer, so a long refusal never lands under the buttons.
            int footer = top + H - PAD - 20 - 1;
            // The start is pulled up by one LINE per wrapped line, so the last line always ends on
            // the footer mark; a three-line message starts 3 * 11 = 33 pixels above it.
            wrapped(message, left + PAD, footer - (f_96547_.m_92923_(message, wrap).size() - 1) * LINE - LINE, wrap,
                    bad ? Ink.OXBLOOD : Ink.GOLD_INK);
        }
        // Back is hidden on the first page, and next becomes enter on REVIEW.
        footer(page != Page.WHERE, true, false);
    }

    // ----- pages -------------------------------------------------------------

    private int pageWhere(int y, int wrap) {
        // Entries still awaiting the server come first, each with its house in brackets when it
        // has one.
        if (!options.pending.isEmpty()) {
            String waiting = String.join(", ", options.pending.stream()
                    .map(s -> s.house().isEmpty() ? s.name() : s.name() + " (" + s.house() + ")").toList());
            y = wrapped(Component.m_237110_("screen.auren.census.pending", waiting), left + PAD, y, wrap, Ink.GREY) + 3;
        }
        y = wrapped(Component.m_237115_("screen.auren.census.where.ask"), left + PAD, y, wrap, Ink.BARK) + 4;

        // Towns in two columns; the chosen town's note follows them.
        int colW = (wrap - 4) / 2;
        String chosen = draft.get("town");
        // Town i sits in column i % 2 and row i / 2, so the fifth town (i = 4) lands in the left
        // column of the third row, 36 pixels down.
        for (int i = 0; i < options.towns.size(); i++) {
            S2CCensusOptionsPacket.Town t = options.towns.get(i);
            Ink.Button b = new Ink.Button(left + PAD + (i % 2) * (colW + 4), y + (i / 2) * 18, colW, 16,
                    Component.m_237113_(t.name()), () -> { draft.set("town", t.name()); problem = null; m_232761_(); });
            // Picking a town clears any refusal, so a choice just made does not sit under an old
            // complaint.
            b.selected = t.name().equals(chosen);
            m_142416_(b);
        }
        // Rounds the row count up: five towns take (5 + 1) / 2 = 3 rows of 18 pixels.
        y += ((options.towns.size() + 1) / 2) * 18 + 4;
        for (S2CCensusOptionsPacket.Town t : options.towns) {
            if (t.name().equals(chosen)) y = wrapped(Component.m_237113_(t.note()), left + PAD, y, wrap, Ink.GREY);
        }
        return y;
    }

    private int pagePeople(int y, int wrap) {
        y = wrapped(Component.m_237115_("screen.auren.census.people.ask"), left + PAD, y, wrap, Ink.BARK) + 4;
        String chosen = draft.get("race");
        int cols = 4;
        // Four buttons share the padded width minus three 4-pixel gaps, so with wrap 296 each is
        // (296 - 12) / 4 = 71 pixels wide.
        int bw = (wrap - (cols - 1) * 4) / cols;
        for (int i = 0; i < options.races.size(); i++) {
            S2CCensusOptionsPacket.Race r = options.races.get(i);
            Ink.Button b = new Ink.Button(left + PAD + (i % cols) * (bw + 4), y + (i / cols) * 20, bw, 18,
                    Component.m_237113_(r.name()), () -> { draft.set("race", r.key()); problem = null; m_232761_(); });
            b.selected = r.key().equals(chosen);
            m_142416_(b);
        }
        // Ceiling of races / 4 rows, e.g. 9 races need 3 rows of 20 pixels.
        y += ((options.races.size() + cols - 1) / cols) * 20 + 4;
        for (S2CCensusOptionsPacket.Race r : options.races) {
            if (!r.key().equals(chosen)) continue;
            // Only the chosen race gets its gloss, note and traits; the draft stores the key while
            // the buttons show the name.
            y = wrapped(Component.m_237113_(r.name() + " — " + r.gloss()), left + PAD, y, wrap, Ink.INK) + 2;
            y = wrapped(Component.m_237113_(r.note()), left + PAD, y, wrap, Ink.GREY) + 3;
            y = wrapped(Component.m_237113_(r.traits()), left + PAD, y, wrap, Ink.GOLD_INK);
        }
        return y;
    }

    private int pageName(int y, int wrap) {
        y = field(y, "name");
        y = field(y, "house");

        // The Scholar's word on the house, used only once it answers for the name as typed.
        String typed = draft.get("house").strip();
        Component status = null;
        boolean founding = true; // no answer yet holds the answer open
        // The answer counts only if it was for the name now typed, compared trimmed and ignoring
        // case; a stale or missing answer leaves founding true and shows no status.
        if (!typed.isEmpty() && house != null && house.known && house.asked.strip().equalsIgnoreCase(typed)) {
            founding = !house.stands;
            status = house.stands
                    ? Component.m_237110_("screen.auren.census.house.stands", house.name, house.originTown)
                    : Component.m_237110_("screen.auren.census.house.new", typed);
        }
        if (status != null) y = wrapped(status, left + PAD, y + 2, wrap, Ink.GOLD_INK) + 2;

        // Colour and livery are offered only while founding, because a house the server says
        // stands keeps its own.
        if (founding && !typed.isEmpty()) {
            y = wrapped(Component.m_237115_("screen.auren.census.colour"), left + PAD, y + 4, wrap, Ink.BARK) + 2;
            // Up to six swatches in one row with five 4-pixel gaps, (296 - 20) / 6 = 46 pixels
            // each.
            int sw = (wrap - 5 * 4) / 6;
            for (int i = 0; i < options.colours.size() && i < 6; i++) {
                String hex = options.colours.get(i);
                Ink.Button b = new Ink.Button(left + PAD + i * (sw + 4), y, sw, 16, Component.m_237119_(),
                        () -> { draft.set("colour", hex); m_232761_(); });
                // The swatch colour is the hex digits after the leading character, read as RGB.
                b.swatch = Integer.parseInt(hex.substring(1), 16);
                b.selected = hex.equalsIgnoreCase(draft.get("colour"));
                m_142416_(b);
            }
            y += 20;
            // A free-text colour box follows, so a colour outside the swatches can be typed;
            // problemWith checks its form.
            y = field(y, "colour");
            y = livery(y, wrap);
        }
        return y;
    }

    /** Livery choices for a founded house: outfit, weave and second colour. */
    private static final String[] OUTFITS = {"tunic", "gambeson", "robe", "gown", "kirtle", "courtly", "hooded",
            "leather", "mail", "knight", "brigandine", "scale", "plate"};
    /**
     * Indexed by the stored weave value, so "0" is plain and the default "1" is stripe.
     */
    private static final String[] WEAVE_NAMES = {"plain", "stripe", "check", "border", "twill"};
    /**
     * Nine second colours, matching the nine-swatch row that livery lays out.
     */
    private static final String[] SECONDS = {"#E9E2CF", "#D8B24A", "#111111", "#7A1F2B", "#1F3F7A",
            "#20502C", "#5B3A7A", "#B5651D", "#8D939B"};

    private int livery(int y, int wrap) {
        // Missing livery values are filled before drawing, so the draft always holds an outfit,
        // weave and second colour once the livery is shown.
        if (draft.get("outfit").isEmpty()) draft.set("outfit", OUTFITS[0]);
        if (draft.get("weave").isEmpty()) draft.set("weave", "1");
        if (draft.get("second").isEmpty()) draft.set("second", SECONDS[0]);
        y = wrapped(Component.m_237115_("screen.auren.census.livery"), left + PAD, y + 4, wrap, Ink.BARK) + 2;

        int half = (wrap - 4) / 2;
        // An unknown stored outfit shows as the first; each press advances one and wraps from the
        // last back to the first.
        int outfit = Math.max(0, java.util.Arrays.asList(OUTFITS).indexOf(draft.get("outfit")));
        m_142416_(new Ink.Button(left + PAD, y, half, 16,
                Component.m_237110_("screen.auren.census.outfit",
                        Component.m_237115_("screen.auren.census.outfit." + OUTFITS[outfit])),
                () -> { draft.set("outfit", OUTFITS[(outfit + 1) % OUTFITS.length]); m_232761_(); }));
        // Only a single digit from 0 to 4 is accepted and anything else shows as 1; a press stores
        // (weave + 1) % 5, so 4 wraps to 0.
        int weave = Math.max(0, Math.min(4, draft.get("weave").matches("[0-4]") ? Integer.parseInt(draft.get("weave")) : 1));
        m_142416_(new Ink.Button(left + PAD + half + 4, y, half, 16,
                Component.m_237110_("screen.auren.census.weave", Component.m_237115_("screen.auren.census.weave." + WEAVE_NAMES[weave])),
                () -> { draft.set("weave", Integer.toString((weave + 1) % WEAVE_NAMES.length)); m_232761_(); }));
        y += 20;

        // Nine swatches with eight gaps, (296 - 32) / 9 = 29 pixels each.
        int sw = (wrap - 8 * 4) / 9;
        for (int i = 0; i < SECONDS.length; i++) {
            String hex = SECONDS[i];
            Ink.Button b = new Ink.Button(left + PAD + i * (sw + 4), y, sw, 16, Component.m_237119_(),
                    () -> { draft.set("second", hex); m_232761_(); });
            b.swatch = Integer.parseInt(hex.substring(1), 16);
            b.selected = hex.equalsIgnoreCase(draft.get("second"));
            m_142416_(b);
        }
        return y + 20;
    }

    private int pageAccount(int y, int wrap) {
        y = wrapped(Component.m_237115_("screen.auren.census.account.ask"), left + PAD, y, wrap, Ink.BARK) + 4;
        // The box is 110 pixels high and the method returns 114 below its top; its length cap
        // comes from CensusDraft.FIELDS.
        MultiLineEditBox box = new MultiLineEditBox(this.f_96547_, left + PAD, y, wrap, 110,
                Component.m_237115_("screen.auren.census.account.hint"),
                Component.m_237115_("screen.auren.census.field.account"));
        box.m_239313_(CensusDraft.FIELDS.get("account"));
        box.m_240159_(draft.get("account"));
        // Each edit writes straight into the draft, so the account survives a rebuild or resize.
        box.m_239273_(v -> draft.set("account", v));
        m_142416_(box);
        m_264313_(box);
        return y + 114;
    }

    private int pageReview(int y, int wrap) {
        // Same matching rule as pageName: the review speaks of a petition only when the stored
        // answer is for the house as now typed and says it stands.
        boolean petition = house != null && house.known && house.stands
                && house.asked.strip().equalsIgnoreCase(draft.get("house").strip());
        List<Component> lines = List.of(
                Component.m_237110_("screen.auren.census.review.who", draft.get("name"), draft.get("house")),
                Component.m_237110_("screen.auren.census.review.people", raceName(draft.get("race"))),
                Component.m_237110_(petition ? "screen.auren.census.review.petition" : "screen.auren.census.review.found",
                        draft.get("house"), draft.get("town")),
                Component.m_237110_("screen.auren.census.review.craft",
                        orDash(draft.get("craft")), orDash(draft.get("age")), orDash(draft.get("heightCm"))),
                Component.m_237110_("screen.auren.census.review.looks",
                        orDash(draft.get("hair")), orDash(draft.get("eyes")), orDash(draft.get("complexion"))),
                Component.m_237113_(clip(draft.get("account"), 220)));
        // The account line is collapsed to single spaces and cut at 220 characters, so the
        // read-back fits the panel.
        for (Component c : lines) y = wrapped(c, left + PAD, y, wrap, Ink.INK) + 3;
        y = wrapped(Component.m_237110_("screen.auren.census.review.kin", options.site), left + PAD, y + 2, wrap, Ink.GREY);
        return y;
    }

    private int fields(int y, String... names) {
        for (String n : names) y = field(y, n);
        return y;
    }

    /**
     * Draws the label, records a background box, adds an EditBox inset 4 pixels into it, and
     * returns y advanced by ROW.
     */
    private int field(int y, String name) {
        text(Component.m_237115_("screen.auren.census.field." + name), left + PAD, y + 5, Ink.BARK);
        int x = left + PAD + LABEL_W;
        int w = W - PAD * 2 - LABEL_W;
        boxes.add(new int[] {x, y, w, 17});
        EditBox box = new EditBox(this.f_96547_, x + 4, y + 5, w - 8, 10, Component.m_237115_("screen.auren.census.field." + name));
        box.m_94182_(false);
        // The length cap for each field comes from CensusDraft.FIELDS under the same name the
        // draft uses.
        box.m_94199_(CensusDraft.FIELDS.get(name));
        box.m_94202_(Ink.INK);
        box.m_94144_(draft.get(name));
        box.m_257771_(Component.m_237115_("screen.auren.census.hint." + name).m_130938_(s -> s.m_178520_(Ink.INK_FAINT)));
        // An edit to the house box stamps the time, so m_86600_ can wait for the name to settle
        // before asking the server.
        box.m_94151_(v -> { draft.set(name, v); problem = null; if (name.equals("house")) houseTypedAt = System.currentTimeMillis(); });
        m_142416_(box);
        if (name.equals("house")) houseBox = box;
        // Only the first field built on a page takes focus.
        if (m_7222_() == null) m_264313_(box);
        return y + ROW;
    }

    // ----- navigation --------------------------------------------------------

    private void footer(boolean back, boolean next, boolean closeOnly) {
        // The footer row sits at the panel bottom: the main button at the right, back just left of
        // it, and close at the far left unless close-only.
        int y = top + H - 26;
        int bw = 80;
        int x = left + W - PAD - bw;
        m_142416_(new Ink.Button(x, y, bw, 18,
                Component.m_237115_(closeOnly ? "screen.auren.close"
                        : page == Page.REVIEW ? "screen.auren.census.enter" : "screen.auren.census.next"),
                closeOnly ? this::m_7379_ : page == Page.REVIEW ? this::submit : this::next));
        if (back) {
            m_142416_(new Ink.Button(x - bw - 6, y, bw, 18,
                    Component.m_237115_("screen.auren.census.back"), this::back));
        }
        if (!closeOnly) {
            m_142416_(new Ink.Button(left + PAD, y, bw, 18,
                    Component.m_237115_("screen.auren.close"), this::m_7379_));
        }
        // The entry already stands while the Scholar answers: do not let the door be taken twice.
        if (result != null && result.outcome == S2CCensusResultPacket.Outcome.SENDING) {
            // Every Ink.Button, close included, stays inactive until onResult replaces the SENDING
            // placeholder and the screen rebuilds.
            for (net.minecraft.client.gui.components.events.GuiEventListener c : this.m_6702_()) {
                if (c instanceof Ink.Button b) b.f_93623_ = false;
            }
        }
    }

    /** A page is left only on what it can send truly. */
    @Nullable
    private Component problemWith(Page p) {
        // Pages without a case here (LOOKS, ACCOUNT, REVIEW) never refuse.
        return switch (p) {
            case WHERE -> draft.get("town").isEmpty() ? t("where") : null;
            case PEOPLE -> draft.get("race").isEmpty() ? t("people") : null;
            // Name and house must be non-blank, and the colour must be six hex digits with an
            // optional '#', e.g. "#1F3F7A" or "1f3f7a", unless the server has said the house, as
            // now typed, stands.
            case NAME -> draft.get("name").isBlank() ? t("name")
                    : draft.get("house").isBlank() ? t("house")
                    // A found house stands on its colour; the petition rides on its name alone.
                    : (house != null && house.known && house.stands
                            && house.asked.strip().equalsIgnoreCase(draft.get("house").strip()))
                            || draft.get("colour").strip().matches("#?[0-9A-Fa-f]{6}") ? null
                    : t("colour");
            // Age must be a whole number from 0 to 200 and height from 100 to 250, blank allowed;
            // "45" passes, while "45.5" and "300" do not.
            case CRAFT -> !wholeIn(draft.get("age"), 0, 200) ? t("age")
                    : !wholeIn(draft.get("heightCm"), 100, 250) ? t("height") : null;
            default -> null;
        };
    }

    private static Component t(String key) {
        return Component.m_237115_("screen.auren.census.problem." + key);
    }

    /** Blank is fine — the page and the Scholar may ask; a number that isn't one is not an age. */
    private static boolean wholeIn(String v, int lo, int hi) {
        String s = v.strip();
        if (s.isEmpty()) return true;
        try {
            int n = Integer.parseInt(s);
            return n >= lo && n <= hi;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void next() {
        problem = problemWith(page);
        // A refused page stays put with its problem shown after the rebuild; the last page never
        // advances.
        if (problem == null && page.ordinal() < Page.values().length - 1) {
            page = Page.values()[page.ordinal() + 1];
            result = null;
        }
        m_232761_();
    }

    private void back() {
        problem = null;
        result = null;
        // Going back never refuses and stops at the first page.
        page = Page.values()[Math.max(0, page.ordinal() - 1)];
        m_232761_();
    }

    private void submit() {
        // Pages are checked in order, so the earliest page with a problem is reopened with its
        // refusal.
        for (Page p : Page.values()) {
            Component pr = problemWith(p);
            if (pr != null) {
                page = p;
                problem = pr;
                m_232761_();
                return;
            }
        }
        // Note: the Draft is NOT reset here. If the Scholar refuses it the whole account
        // must still be in the drawer. It resets on FOUNDED or PETITIONED.
        result = new S2CCensusResultPacket(S2CCensusResultPacket.Outcome.SENDING, "", "");
        AurenNetwork.CHANNEL.sendToServer(new C2SCensusSubmitPacket(draft));
        m_232761_(); // shows the sending state
    }

    private void takeUp() {
        // Replaces this screen with a CharacterSelectScreen.
        Minecraft.m_91087_().m_91152_(new CharacterSelectScreen());
    }

    // ----- server answers ----------------------------------------------------

    public void onHouse(S2CCensusHousePacket packet) {
        // An answer for a name no longer in the box is dropped, so a slow reply cannot overwrite
        // the verdict for a newer name.
        if (!packet.asked.strip().equalsIgnoreCase(draft.get("house").strip())) return;
        house = packet;
        // Only the NAME page shows the verdict, so other pages are not rebuilt.
        if (page == Page.NAME) {
            boolean keep = houseBox != null && m_7222_() == houseBox;
            m_232761_();
            if (keep && houseBox != null) m_264313_(houseBox);
        }
    }

    public void onResult(S2CCensusResultPacket packet) {
        result = packet;
        if (packet.outcome == S2CCensusResultPacket.Outcome.FOUNDED
                || packet.outcome == S2CCensusResultPacket.Outcome.PETITIONED) {
            // A new draft and first page, so the next opening starts fresh; result stays, so this
            // screen still shows the finished sentence.
            draft = new CensusDraft();
            page = Page.WHERE;
        }
        m_232761_();
    }

    @Nullable
    private Component resultText() {
        if (result == null) return null;
        String key = "screen.auren.census.result." + result.outcome.name().toLowerCase(Locale.ROOT);
        // A refusal with a reason shows that text as sent; every other outcome uses the translated
        // line named after it, filled with the site.
        return result.outcome == S2CCensusResultPacket.Outcome.REFUSED && !result.reason.isEmpty()
                ? Component.m_237113_(result.reason)
                : Component.m_237110_(key, options.site);
    }

    // ----- frame -------------------------------------------------------------

    @Override
    public void m_86600_() {
        // Tick the text boxes so their cursors keep blinking.
        for (net.minecraft.client.gui.components.events.GuiEventListener child : this.m_6702_()) {
            if (child instanceof net.minecraft.client.gui.components.EditBox box) box.m_94120_();
            if (child instanceof net.minecraft.client.gui.components.MultiLineEditBox multi) multi.m_239213_();
        }
        // Ask about the house once the name has settled, not on every keystroke.
        String typed = draft.get("house").strip();
        // Asks once per distinct name, ignoring case, and only after 500 ms without a house edit;
        // because houseTypedAt starts at zero, a draft restored with a house asks on the first
        // tick.
        if (!typed.isEmpty() && !typed.equalsIgnoreCase(houseAsked)
                && System.currentTimeMillis() - houseTypedAt > 500) {
            houseAsked = typed;
            AurenNetwork.CHANNEL.sendToServer(new C2SCensusHousePacket(typed));
        }
    }

    /**
     * Bakes a single unwrapped line, as for the header and field labels.
     */
    private void text(Component c, int x, int y, int colour) {
        texts.add(new Text(c.m_7532_(), x, y, colour));
    }

    /** Prose is wrapped once, here, and never per frame. */
    private int wrapped(Component c, int x, int y, int wrap, int colour) {
        // Returns the y just below the last line, e.g. a two-line note at y 40 returns 40 + 2 * 11
        // = 62.
        for (FormattedCharSequence line : f_96547_.m_92923_(c, wrap)) {
            texts.add(new Text(line, x, y, colour));
            y += LINE;
        }
        return y;
    }

    private String raceName(String key) {
        // An unknown key falls back to the key itself, or a dash when blank.
        for (S2CCensusOptionsPacket.Race r : options.races) if (r.key().equals(key)) return r.name();
        return orDash(key);
    }

    private static String orDash(String s) {
        // Blank answers read as an em dash in the review; others are trimmed.
        return s.isBlank() ? "—" : s.strip();
    }

    private static String clip(String s, int n) {
        String one = s.replaceAll("\\s+", " ").strip();
        // For example, a 230-character account keeps its first 220 characters and gains an
        // ellipsis.
        return one.length() > n ? one.substring(0, n) + "…" : one;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Dims the window, then fills and outlines the panel; the box backgrounds come before the
        // text and widgets so both stay visible on top.
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, Ink.DIM);
        g.m_280509_(left, top, left + W, top + H, Ink.VELLUM);
        Ink.outline(g, left, top, W, H, Ink.GOLD);
        // The header's single ruled line.
        g.m_280656_(left + PAD, left + W - PAD - 1, top + PAD + LINE + 2, Ink.GOLD);

        for (int[] b : boxes) {
            g.m_280509_(b[0], b[1], b[0] + b[2], b[1] + b[3], Ink.VELLUM_DEEP);
            Ink.outline(g, b[0], b[1], b[2], b[3], Ink.RULE_SOFT);
        }
        // The baked lines are drawn at their stored positions and colours, without a shadow.
        for (Text t : texts) g.m_280649_(this.f_96547_, t.line(), t.x(), t.y(), t.colour(), false);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}

/*
 * Client-side screens for a book-and-experiment magic system, each built from a server reply and
 * reporting every choice back through Network. open reads the reply's "screen" string and mounts
 * the matching Screen subclass, or, when the reply carries "bookData", only replaces the shared
 * bookData without changing the screen. BookScreen and ExperimentScreen read the static bookData,
 * while the station, offering and admin screens read the tag handed to their constructor. Every
 * button funnels through send, which passes an action name, a string argument and a station
 * position to Network.request. The shared drawing helpers paper, hand, sign and GLYPH_MARKS give
 * all screens the same parchment and ink look, and seenCounts carries per-section entry counts
 * from one BookScreen opening to the next.
 */
package xyz.fennerix.wending.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;

import xyz.fennerix.auren.show.client.Cinema;
import xyz.fennerix.wending.Network;
import xyz.fennerix.wending.Sounds;
import xyz.fennerix.wending.core.GlyphKeys;

public final class Screens {
    private Screens() {}

    /**
     * Shared by BookScreen and ExperimentScreen and replaced wholesale by open, never merged, so
     * any key absent from the newest reply is gone from the client's copy.
     */
    public static CompoundTag bookData = new CompoundTag();
    // Entry count per section when the book was last closed; newer entries are written out letter by letter.
    static final Map<String, Integer> seenCounts = new HashMap<>();

    /** The server replies with a screen name and data; the client mounts the matching screen. */
    public static boolean open(CompoundTag t) {
        // A reply carrying "bookData" only refreshes the shared copy and mounts nothing. Whatever
        // screen is open sees the new data the next time it reads bookData. An open
        // ExperimentScreen is rebuilt at once so its rows reflect the new data.
        if (t.m_128441_("bookData")) {
            bookData = t.m_128469_("bookData");
            if (Minecraft.m_91087_().f_91080_ instanceof ExperimentScreen es) es.m_7856_();
            return true;
        }
        // Any reply that reaches this point is dispatched on its "screen" string, and an unknown
        // name returns false so the caller can tell the reply was not handled.
        Minecraft mc = Minecraft.m_91087_();
        switch (t.m_128461_("screen")) {
            // bookData must be assigned before BookScreen is constructed, because BookScreen takes
            // no tag and its init reads the static for its sections and toggle labels.
            case "book" -> { bookData = t.m_128469_("book"); mc.m_91152_(new BookScreen()); }
            // Station-bound screens decode the "station" long into the BlockPos that each of their
            // buttons sends back.
            case "desk" -> mc.m_91152_(new DeskScreen(BlockPos.m_122022_(t.m_128454_("station")), t.m_128469_("book")));
            case "library" -> mc.m_91152_(new LibraryScreen(BlockPos.m_122022_(t.m_128454_("station")), t.m_128469_("library")));
            case "artificer" -> mc.m_91152_(new ArtificerScreen(BlockPos.m_122022_(t.m_128454_("station")), t.m_128469_("brasswork")));
            case "offering" -> mc.m_91152_(new OfferingScreen(t.m_128469_("book")));
            case "choice" -> mc.m_91152_(new ChoiceScreen());
            // The admin screen gets the whole reply tag and reads its "bosses", "arenas" and
            // "relics" lists from it directly.
            case "awakening_admin" -> mc.m_91152_(new AdminScreen2(t));
            default -> { return false; }
        }
        // The handled cases all fall through to here, while the default case has already returned
        // false.
        return true;
    }

    /**
     * A null station is swapped for BlockPos.f_121853_, so Network.request never receives null.
     * The book, offering, choice and admin buttons all pass null here.
     */
    static void send(String action, String arg, BlockPos station) {
        Network.request(action, arg, station == null ? BlockPos.f_121853_ : station);
    }

    // ===== Drawing helpers =====================================================================

    static final int PAPER = 0xFFE9DCC0;
    /**
     * The colours here are full ARGB with an opaque alpha byte, and fills take them as they are.
     * hand drops the alpha byte again for text.
     */
    static final int PAPER_DARK = 0xFFD9C8A2;
    static final int INK = 0xFF2B241C;
    static final int GREEN_INK = 0xFF2F7D55;
    static final int RED_INK = 0xFF9A2A22;
    static final int GOLD = 0xFFD9B44A;

    /** Parchment fill with faint seeded specks and darker top and bottom edges. */
    static void paper(GuiGraphics g, int x, int y, int w, int h, long seed) {
        // The base fill comes first so that the specks and edge lines drawn after it blend over
        // the parchment colour.
        g.m_280509_(x, y, x + w, y + h, PAPER);
        // A fixed seed redraws the same speck pattern on every frame. A fresh random sequence
        // would make the specks flicker, and a different seed per surface keeps neighbouring pages
        // from looking identical.
        Random r = new Random(seed);
        // There is one speck per 40 pixels of area. A 148 by 190 book page gets 28120 / 40 = 703
        // specks.
        for (int i = 0; i < w * h / 40; i++) {
            int px = x + r.nextInt(w), py = y + r.nextInt(h);
            // Each speck is either a faint dark dot or a faint light dot, chosen by the same
            // seeded sequence.
            g.m_280509_(px, py, px + 1, py + 1, r.nextBoolean() ? 0x18000000 : 0x10FFFFFF);
        }
        // One-pixel translucent dark lines along the top and bottom give the sheet its darker
        // edges.
        g.m_280509_(x, y, x + w, y + 1, 0x30000000);
        g.m_280509_(x, y + h - 1, x + w, y + h, 0x30000000);
    }

    /**
     * Wraps text in a literal component styled with the given colour.
     */
    static Component hand(String text, int colour) {
        // Only the low 24 bits of the colour are kept, so GREEN_INK 0xFF2F7D55 becomes 0x2F7D55 in
        // the style.
        return Component.m_237113_(text).m_130948_(
                Style.f_131099_.m_131155_(true).m_178520_(colour & 0xFFFFFF));
    }

    /** Marks for glyph indices 0 to 8. */
    static final String[] GLYPH_MARKS = {"\u25b3", "\u16c9", "\u25a1", "\u2248", "\u2191", "\u25c7", "\u26b7", "\u2295",
            "\u2318"};

    /** The grade as a little ink sign. */
    static void sign(GuiGraphics g, int x, int y, String grade, boolean red) {
        // A red entry inks its sign in RED_INK, and every other entry uses INK. DISCOVERY and
        // STRANGE use fixed colours whatever this flag says.
        int c = red ? RED_INK : INK;
        // Each grade is drawn from one-pixel or small fill rectangles in a roughly 8 by 9 box
        // whose top left corner is x, y.
        switch (grade) {
            case "DISCOVERY" -> { g.m_280509_(x, y + 4, x + 8, y + 5, GOLD); g.m_280509_(x + 3, y, x + 5, y + 9, GOLD); }
            // A zigzag whose y offset alternates 0, 1, 0, 1 across eight columns.
            case "MOST" -> { for (int i = 0; i < 8; i++) g.m_280509_(x + i, y + 4 + (i % 2), x + i + 1, y + 5 + (i % 2), c); }
            // A shaded square crossed by a diagonal. Row offset i * 7 / 8 runs from 0 at i = 0 to
            // 6 at i = 7.
            case "SOME" -> { g.m_280509_(x, y, x + 8, y + 8, 0x40000000); for (int i = 0; i < 8; i++) g.m_280509_(x + i, y + i * 7 / 8, x + i + 1, y + i * 7 / 8 + 1, c); }
            // Twelve of fourteen evenly spaced points on a radius-4 circle, which leaves a gap,
            // plus a short tick at the top right.
            case "BACKWARDS" -> { for (int i = 0; i < 12; i++) { double a = i * Math.PI * 2 / 14; g.m_280509_(x + 4 + (int) (Math.cos(a) * 4), y + 4 + (int) (Math.sin(a) * 4), x + 5 + (int) (Math.cos(a) * 4), y + 5 + (int) (Math.sin(a) * 4), c); } g.m_280509_(x + 7, y + 1, x + 9, y + 2, c); }
            case "STRANGE" -> g.m_280509_(x + 2, y + 2, x + 6, y + 6, 0xFF4FA83C);
            case "HUNCH", "MARGINS" -> g.m_280509_(x + 3, y + 3, x + 5, y + 5, GREEN_INK);
            // Unlisted grades get a full sixteen-point circle. The alpha byte is replaced with
            // 0x80 while the ink's RGB is kept, so it draws at half strength.
            default -> { for (int i = 0; i < 16; i++) { double a = i * Math.PI * 2 / 16; g.m_280509_(x + 4 + (int) (Math.cos(a) * 4), y + 4 + (int) (Math.sin(a) * 4), x + 5 + (int) (Math.cos(a) * 4), y + 5 + (int) (Math.sin(a) * 4), 0x80000000 | (c & 0xFFFFFF)); } }
        }
    }

    // ===== THE BOOK ============================================================================

    /** The open book, with sections for formulas, notes, fragments, kinds and margins. */
    public static final class BookScreen extends Screen {
        /**
         * This must be one of the SECTIONS names. entries() returns an empty list for any other
         * value.
         */
        String section = "formulas";
        /**
         * Steps by 2, because one spread shows a left and a right page. The left page's first
         * entry index is page * 2.
         */
        int page;                              // left-page index within section
        /**
         * While non-negative, render advances it and draws the sweeping page, and it ends at -1
         * once past 8.
         */
        float turn = -1;                       // -1 idle / page-turn animation
        /**
         * The value +1 or -1 picks which way the drawn page sweeps. Dragging always sets it to +1.
         */
        int turnDir;
        boolean dragging;                      // tracking the cursor along the spine
        float drag;                            // 0..1 progress of a dragged turn

        BookScreen() { super(Component.m_237115_("item.auren_wending.unfinished_work")); }

        /**
         * This fixed list gives the order of the tab buttons, the thumb-index tabs and the keys
         * that m_7861_ fills in seenCounts.
         */
        static final List<String> SECTIONS =
                List.of("formulas", "notes", "fragments", "kinds", "margins");
        /**
         * The book is 300 wide and 190 tall and centred on the screen, so the left edge sits 150
         * left of centre and the top sits 95 above it.
         */
        int bx() { return this.f_96543_ / 2 - 150; }
        int by() { return this.f_96544_ / 2 - 95; }

        /**
         * The list is copied because List.of is immutable and remove would throw on it. "margins"
         * is shown only when bookData's "margins" flag is set.
         */
        List<String> sections() {
            List<String> s = new ArrayList<>(SECTIONS);
            if (!bookData.m_128471_("margins")) s.remove("margins");
            return s;
        }

        /**
         * Widgets are cleared first because the privacy toggles call this method again to refresh
         * their labels. Without the clear, every toggle would stack a duplicate set of buttons.
         */
        @Override protected void m_7856_() {
            this.m_169413_();
            // Tab buttons sit just right of the book, 18 apart, level with the coloured thumb tabs
            // that render draws at x + 296.
            int tx = bx() + 302, ty = by() + 8;
            for (String s : sections()) {
                final String sec = s;
                // Switching sections resets page to 0 so a short section never opens past its end.
                // It also plays the page sound but starts no turn animation.
                this.m_142416_(Button.m_253074_(Component.m_237115_("auren_wending.book." + s),
                        b -> { section = sec; page = 0; Minecraft.m_91087_().m_91106_()
                        .m_120367_(SimpleSoundInstance.m_119752_(
                                Sounds.BOOK_PAGE.get(), 1.0F)); })
                        .m_252987_(tx, ty, 64, 16).m_253136_());
                ty += 18;
            }
            // Page turns.
            this.m_142416_(Button.m_253074_(Component.m_237113_("‹"),
                    b -> flip(-1)).m_252987_(bx() + 4, by() + 174, 16, 14).m_253136_());
            this.m_142416_(Button.m_253074_(Component.m_237113_("›"),
                    b -> flip(1)).m_252987_(bx() + 280, by() + 174, 16, 14).m_253136_());
            // Privacy toggles.
            this.m_142416_(Button.m_253074_(Component.m_237115_(
                    "auren_wending.book.show_formulas." + bookData.m_128471_("showFormulas")),
                    b -> { bookData.m_128379_("showFormulas", !bookData.m_128471_("showFormulas"));
                        send("privacy", "showFormulas", null); this.m_7856_(); })
                    .m_252987_(bx() + 302, by() + 106, 64, 16).m_253136_());
            this.m_142416_(Button.m_253074_(Component.m_237115_(
                    "auren_wending.book.show_toll." + bookData.m_128471_("showToll")),
                    b -> { bookData.m_128379_("showToll", !bookData.m_128471_("showToll"));
                        send("privacy", "showToll", null); this.m_7856_(); })
                    .m_252987_(bx() + 302, by() + 124, 64, 16).m_253136_());
            // This one keeps no local flag, so its label never changes and the click only sends
            // the request.
            this.m_142416_(Button.m_253074_(Component.m_237115_(
                    "auren_wending.book.show_geas"),
                    b -> send("privacy", "showGeas", null))
                    .m_252987_(bx() + 302, by() + 142, 64, 16).m_253136_());
            // The respec button is added only when the book carries a "respecOffer" flag.
            if (bookData.m_128471_("respecOffer"))
                this.m_142416_(Button.m_253074_(Component.m_237115_(
                        "auren_wending.book.respec"), b -> send("respec", "", null))
                        .m_252987_(bx() + 302, by() + 160, 64, 16).m_253136_());
            // The replay and weave buttons exist only once The Margins is unlocked, the same flag
            // that adds the margins tab.
            if (bookData.m_128471_("margins"))
                this.m_142416_(Button.m_253074_(Component.m_237115_(
                        "auren_wending.book.replay"), b -> { this.m_7379_();
                                // The book is closed first, then the listener's line is handed to
                                // the cinematic under "lines".
                                CompoundTag ps = new CompoundTag();
                                ps.m_128359_("lines", bookData.m_128461_("listenerLine"));
                                Cinema.play("auren_wending:silence_memory", ps, true); })
                        .m_252987_(bx() + 302, by() + 178, 64, 16).m_253136_());
            if (bookData.m_128471_("margins"))
                this.m_142416_(Button.m_253074_(Component.m_237115_(
                        "auren_wending.book.weave"), b -> send("weave", "", null))
                        .m_252987_(bx() + 302, by() + 196, 64, 16).m_253136_());
        }

        /**
         * pages is the number of single pages at two entries each, so 5 entries make 3 pages. The
         * last allowed left-page index is ((pages + 1) / 2) * 2 - 2. With 3 pages that is 2, a
         * spread holding entry 4 alone, and with 4 entries it is 0.
         */
        void flip(int dir) {
            int pages = Math.max(1, (entries().size() + 1) / 2);
            int next = Mth.m_14045_(page + dir * 2, 0, Math.max(0, ((pages + 1) / 2) * 2 - 2));
            // Clicking past either end returns here, with no sound and no animation.
            if (next == page) return;
            // Setting turn to 0 starts the sweep that render advances, and turnDir fixes its
            // direction.
            page = next; turn = 0; turnDir = dir;
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(
                    Sounds.BOOK_PAGE.get(), 1.0F));
        }

        /**
         * grade picks the sign drawn beside the entry, and red switches the body to red ink.
         * smudged and licensed add the smudge marks and the red corner mark in render.
         */
        record Entry(String title, String body, String grade, boolean red, boolean smudged, boolean licensed) {}

        /**
         * The list is rebuilt from bookData on every call, and render calls it each frame. flip
         * and m_7861_ also use it, so its size always reflects the current data.
         */
        List<Entry> entries() {
            List<Entry> out = new ArrayList<>();
            switch (section) {
                case "formulas" -> {
                    // Type 10 selects a list of compound tags, in the NBT type numbering.
                    for (Tag t : bookData.m_128437_("formulas", 10)) {
                        CompoundTag f = (CompoundTag) t;
                        // A formula flagged "margins" is listed only in the margins section, so
                        // each formula appears in exactly one of the two sections.
                        if (f.m_128471_("margins")) continue; // those live in The Margins
                        String head = Component.m_237115_(
                                "formula.auren_wending." + f.m_128461_("id")).getString();
                        // For example, verb "mend", kind "Wood", shape "touch" and mods "wider"
                        // give "mend · Wood · touch · wider". An empty mods string drops the last
                        // part.
                        String line = f.m_128461_("verb") + " · " + f.m_128461_("kind") + " · "
                                + f.m_128461_("shape") + (f.m_128461_("mods").isEmpty() ? "" : " · " + f.m_128461_("mods"));
                        // Zero costs are left out. Mana 12, water 3, matter 250 and cooldown 5
                        // give "12 mana, water 3, 2.5 measure, 5s", because matter is shown in
                        // hundredths.
                        String cost = f.m_128451_("mana") + " mana"
                                + (f.m_128451_("fuel") > 0 ? ", fuel " + f.m_128451_("fuel") : "")
                                + (f.m_128451_("water") > 0 ? ", water " + f.m_128451_("water") : "")
                                + (f.m_128451_("matter") > 0 ? ", " + (f.m_128451_("matter") / 100.0) + " measure" : "")
                                + ", " + f.m_128451_("cooldown") + "s";
                        // The body lists the combo line, the cost line and the description on
                        // separate lines. Formulas get the STRANGE or DISCOVERY sign.
                        out.add(new Entry(head, line + "\n" + cost + "\n" + f.m_128461_("description"),
                                f.m_128471_("strange") ? "STRANGE" : "DISCOVERY",
                                false, f.m_128471_("smudged"), f.m_128471_("licensed")));
                    }
                }
                case "notes" -> {
                    // Notes are walked from last to first. That is why render treats the front of
                    // this section, not the end, as where new entries appear.
                    ListTag notes = bookData.m_128437_("notes", 10);
                    // Newest first.
                    for (int i = notes.size() - 1; i >= 0; i--) {
                        CompoundTag n = notes.m_128728_(i);
                        String glyphs = n.m_128461_("glyphs");
                        StringBuilder marks = new StringBuilder();
                        // Only the digits '0' to '8' become marks, and anything else in the string
                        // is skipped, so the index into GLYPH_MARKS stays in range.
                        for (char c : glyphs.toCharArray()) if (c >= '0' && c <= '8')
                            marks.append(GLYPH_MARKS[c - '0']).append(' ');
                        // For example, the combo "reshape|Stone|point|wider+longer" is shown as
                        // "reshape · Stone · point · wider, longer".
                        out.add(new Entry(n.m_128461_("combo").replace("|", " · ").replace("+", ", "),
                                (marks.length() > 0 ? marks + "\n" : "") + n.m_128461_("sign"),
                                n.m_128461_("grade"), n.m_128471_("red"), false, false));
                    }
                    // Hunches follow all notes, so they are never counted at the newest-first
                    // front of the section.
                    for (Tag t : bookData.m_128437_("hunches", 10)) {
                        CompoundTag h = (CompoundTag) t;
                        // pos is clamped with Math.min, so any pos of 4 or more reads as "fifth".
                        String[] ord = {"first", "second", "third", "fourth", "fifth"};
                        out.add(new Entry(Component.m_237115_(
                                "formula.auren_wending." + h.m_128461_("formula")).getString(),
                                "The " + ord[Math.min(4, h.m_128451_("pos"))] + " mark is "
                                        + GLYPH_MARKS[h.m_128451_("glyph")] + " "
                                        + GlyphKeys.ALPHABET.get(h.m_128451_("glyph")) + ".",
                                "HUNCH", false, false, false));
                    }
                }
                case "fragments" -> {
                    // Type 8 selects a list of strings. Each string is an id that builds the
                    // fragment's title and text translation keys.
                    for (Tag t : bookData.m_128437_("fragments", 8))
                        out.add(new Entry(Component.m_237115_(
                                "fragment.auren_wending." + t.m_7916_() + ".title").getString(),
                                Component.m_237115_(
                                        "fragment.auren_wending." + t.m_7916_() + ".text").getString(),
                                "HUNCH", false, false, false));
                }
                case "kinds" -> {
                    // Grammar by family, the witness's kept words beneath.
                    Map<String, List<String>> by = new TreeMap<>();
                    // Grammar strings have the form "family:word", the same form that
                    // ExperimentScreen.row checks, such as "kind:Stone".
                    for (Tag t : bookData.m_128437_("grammar", 8)) {
                        // The TreeMap sorts families alphabetically. "kind:Stone", "verb:mend" and
                        // "kind:Wood" give one entry for kind with "Stone, Wood" and another for
                        // verb with "mend".
                        String[] parts = t.m_7916_().split(":");
                        by.computeIfAbsent(parts[0], k -> new ArrayList<>()).add(parts[1]);
                    }
                    by.forEach((k, v) -> out.add(new Entry(Component.m_237115_(
                            "auren_wending.grammar." + k).getString(), String.join(", ", v), "HUNCH", false, false, false)));
                    // The witness's kept words are joined into a single entry after the grammar
                    // entries, and only when at least one word exists.
                    CompoundTag w = bookData.m_128469_("witness");
                    ListTag kept = w.m_128437_("kept", 8);
                    if (!kept.isEmpty()) {
                        List<String> lines = new ArrayList<>();
                        kept.forEach(x -> lines.add(Component.m_237115_(
                                "witness.auren_wending." + x.m_7916_()).getString()));
                        out.add(new Entry(Component.m_237115_(
                                "auren_wending.book.witnessings").getString(), String.join(", ", lines), "MARGINS", false, false, false));
                    }
                }
                // This section holds the listener's line first, in quotes and red ink, when the
                // line is non-empty, followed by the formulas that the formulas section skips.
                case "margins" -> {
                    if (!bookData.m_128461_("listenerLine").isEmpty())
                        out.add(new Entry(Component.m_237115_(
                                "auren_wending.book.listener").getString(),
                                "\"" + bookData.m_128461_("listenerLine") + "\"", "MARGINS", true, false, false));
                    for (Tag t : bookData.m_128437_("formulas", 10)) {
                        CompoundTag f = (CompoundTag) t;
                        if (f.m_128471_("margins"))
                            out.add(new Entry(Component.m_237115_(
                                    "formula.auren_wending." + f.m_128461_("id")).getString(),
                                    f.m_128461_("description"), "MARGINS", false, false, false));
                    }
                }
            }
            return out;
        }

        @Override public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
            this.m_280273_(g);
            // openT counts render calls since the screen was built. It drives the letter-by-letter
            // reveal and the margins darkening, so their speed follows the frame rate.
            openT++;
            int x = bx(), y = by();
            // Cover in the holder's colour.
            int colour = 0xFF000000 | Client.data.m_128451_("colour");
            // The cover is the holder's colour from Client.data, forced opaque and drawn 6 pixels
            // beyond the pages on every side.
            g.m_280509_(x - 6, y - 6, x + 306, y + 196, colour);
            g.m_280509_(x - 4, y - 4, x + 304, y + 194, 0xFF3A2A1A); // the binding
            // Six glyph marks sit 53 apart along the top of the cover. The colour is forced opaque
            // and then masked to 0x80 alpha, so the marks are half-transparent.
            for (int i = 0; i < 6; i++)
                g.m_280056_(this.f_96547_, GLYPH_MARKS[i], x - 4 + i * 53, y - 6, 0x80FFFFFF & (colour | 0xFF000000), false);
            // Two pages.
            paper(g, x, y, 148, 190, 1);
            // Different seeds keep the two pages' speck patterns distinct but steady from frame to
            // frame.
            paper(g, x + 152, y, 148, 190, 2);
            // A 4-pixel gutter fills the gap between the left page, which ends at 148, and the
            // right page, which starts at 152.
            g.m_280509_(x + 148, y, x + 152, y + 190, 0xFF8A7656); // the gutter
            // Section tabs along the outer edge, as thumb indexes.
            int ty = y + 8;
            // Thumb tabs follow the same 18-pixel spacing as the tab buttons. The active tab is
            // drawn fully opaque, and the others keep their RGB at 0x80 alpha.
            for (String s : sections()) {
                int rc = switch (s) { case "formulas" -> GREEN_INK; case "notes" -> 0xFF8A5A2A;
                    case "fragments" -> 0xFF6B4F2A; case "kinds" -> 0xFF3A5A7A; default -> 0xFF7A1E1E; };
                g.m_280509_(x + 296, ty, x + 302, ty + 16, s.equals(section) ? rc : (rc & 0x80FFFFFF));
                ty += 18;
            }
            List<Entry> list = entries();
            // Entries added since the section was last seen are written out letter by letter.
            String key = section;
            // A value of -1 means the section was never recorded, so nothing animates. After the
            // first close, m_7861_ records 0 for every unrecorded section, so at the next opening
            // all of that section's entries write out as new.
            int seen = seenCounts.getOrDefault(key, -1);
            // The spread starts at entry page * 2 and shows up to four entries, two on each page.
            int i = page * 2;
            for (int side = 0; side < 2; side++) {
                int px = x + 8 + side * 152, py = y + 10;
                // The loop stops early once the list runs out, so the final spread may be partly
                // empty.
                for (int k = 0; k < 2; k++, i++) {
                    if (i >= list.size()) break;
                    Entry e = list.get(i);
                    // Newest first in notebooks, last-learned last in formulas.
                    int noteCount = bookData.m_128437_("notes", 10).size(), hunchesSeen = seenCounts.getOrDefault("hunches", 0);
                    boolean fresh = seen >= 0 && (section.equals("notes")
                            ? i < noteCount - (seen - hunchesSeen) || i >= noteCount + hunchesSeen : i >= seen);
                    // Fresh entries reveal 3 characters per frame, each delayed 20 characters per
                    // index. At openT 10, entry 1 shows 30 - 20 = 10 characters. Entries that are
                    // not fresh get Integer.MAX_VALUE, so cut returns them whole.
                    int reveal = fresh ? Math.max(0, openT * 3 - i * 20) : Integer.MAX_VALUE;
                    int ink = e.red ? RED_INK : (section.equals("margins") ? 0xFF5A2A1A : INK);
                    sign(g, px, py, e.grade, e.red);
                    // The title always draws in green ink, whatever the entry's own ink colour.
                    g.m_280614_(this.f_96547_, hand(cut(e.title, reveal), GREEN_INK), px + 12, py, GREEN_INK, false);
                    int ly = py + 11;
                    // The body gets what is left of the reveal once the title's length is used up,
                    // so it starts only after the title is complete. It wraps at 128 pixels.
                    for (var line : this.f_96547_.m_92923_(hand(cut(e.body, Math.max(0, reveal - e.title.length())), ink), 128)) {
                        g.m_280649_(this.f_96547_, line, px, ly, ink, false);
                        // Lines start 11 below the title and stop once past 70, giving at most 7
                        // lines, so a long body cannot run into the entry 82 pixels below.
                        ly += 9; if (ly > py + 70) break;
                    }
                    // Six small translucent smudges alternate slightly in height across the body's
                    // first line.
                    if (e.smudged) for (int s = 0; s < 6; s++)   // smudges
                        g.m_280509_(px + 30 + s * 7, py + 13 + ((s % 2) * 2), px + 36 + s * 7, py + 18 + ((s % 2)), 0x50201A14);
                    // The licence mark sits at the entry's top right, at the edge of the 128-pixel
                    // text column.
                    if (e.licensed) g.m_280509_(px + 120, py, px + 128, py + 8, 0xFFA02A22); // licence mark
                    py += 82;
                }
            }
            // When the section is empty, a faint centred note replaces the entries.
            if (list.isEmpty())
                g.m_280653_(this.f_96547_, hand(Component.m_237115_(
                        "auren_wending.book.empty").getString(), 0x80000000), x + 74, y + 80, 0x80000000);
            // Darkening edges on both pages in The Margins.
            if (section.equals("margins")) {
                // The darkening alpha grows by 2 per frame up to 160 and is painted as 6-pixel
                // strips on the book's outer edges.
                int a = Math.min(160, openT * 2);
                g.m_280509_(x, y, x + 6, y + 190, (a << 24) | 0x5A2A1A);
                g.m_280509_(x + 294, y, x + 300, y + 190, (a << 24) | 0x5A2A1A);
            }
            // The left and right page numbers are centred on the gutter near the bottom of the
            // book.
            g.m_280653_(this.f_96547_, Component.m_237113_(
                    (page + 1) + " · " + (page + 2)), x + 150, y + 178, 0xFF6A5D4A);
            // A turning page sweeping across from the spine.
            if (turn >= 0 || dragging) {
                // A drag sets the sweep progress directly, while an animated turn reaches full
                // sweep when turn passes 8.
                float u = dragging ? drag : Math.min(1, turn / 8f);
                // The sweeping edge runs between the book's two outer edges by u. The bounds are
                // passed in opposite orders for the two values of turnDir, so forward and backward
                // turns sweep in opposite directions.
                int spine = x + 150, edge = turnDir > 0
                        ? (int) Mth.m_14179_(u, x + 300, x)
                        : (int) Mth.m_14179_(u, x, x + 300);
                // The rectangle between the spine and the edge is normalised so that the fill
                // works on either side of the spine.
                int l = Math.min(spine, edge), r = Math.max(spine, edge);
                g.m_280509_(l, y, r, y + 190, PAPER_DARK);
                g.m_280509_(edge - 1, y, edge + 1, y + 190, 0x40000000); // the fold line
                // The animation is advanced only while not dragging, by 1.5 times partial per
                // frame. Once past 8 it returns to idle at -1, which stops the sweep from drawing.
                if (!dragging && (turn += partial * 1.5F) > 8) turn = -1;
            }
            // The widgets are drawn after the book so that the buttons sit on top of the pages.
            super.m_88315_(g, mx, my, partial);
        }
        /**
         * Starts at 0 for each new BookScreen and is never reset, so every opening restarts the
         * reveal.
         */
        int openT;

        /**
         * A negative n is clamped to 0 and gives an empty string, and any n at or beyond the
         * length returns the whole string. For example, cut("Stone", 3) gives "Sto".
         */
        static String cut(String s, int n) { return n >= s.length() ? s : s.substring(0, Math.max(0, n)); }

        // Dragging a page across the gutter rather than clicking an arrow.
        @Override public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
            // A drag begins only in the outer part of the right page, from x + 200 to x + 300.
            // Once dragging is set, any cursor position keeps it going.
            int x = bx();
            if ((mx > x + 200 && mx < x + 300) || dragging) {
                dragging = true; turnDir = 1;
                // Progress is the distance from the right edge over the book width. At mx = x +
                // 200 it is 100 / 300, about 0.33, and it is clamped to the range 0 to 1.
                drag = Mth.m_14036_((float) ((x + 300 - mx) / 300.0), 0.0F, 1.0F);
                return true;
            }
            return super.m_7979_(mx, my, button, dx, dy);
        }

        @Override public boolean m_6348_(double mx, double my, int button) {
            if (dragging) {
                dragging = false;
                // The page turns only when drag exceeds 0.5, which means the cursor was released
                // left of x + 150, the spine. Otherwise the dragged page vanishes, because turn is
                // still -1.
                if (drag > 0.5F) flip(1);
                return true;
            }
            return super.m_6348_(mx, my, button);
        }

        /**
         * Only the section on display records its current size. Others keep their earlier count or
         * get 0, and that decides which entries render counts as fresh at the next opening.
         */
        @Override public void m_7861_() { seenCounts.put(section, entries().size());
            if (section.equals("notes")) seenCounts.put("hunches", bookData.m_128437_("hunches", 10).size());
            for (String s : SECTIONS) seenCounts.putIfAbsent(s, 0); }
        @Override public boolean m_7043_() { return false; }
    }

    // ===== THE EXPERIMENT ======================================================================

    /** Unfinished Work, open to the experiment page. */
    public static final class ExperimentScreen extends Screen {
        /**
         * The ring position goes back with every request from this screen, including the
         * "bookData" request sent at construction.
         */
        final BlockPos ring;
        String verb = "reshape";
        String kind = "";
        /**
         * The shape starts on "point" and stays on a value that row lists.
         */
        String shape = "point";
        /**
         * Holds at most two mods. row ignores a third pick until one is toggled off.
         */
        final List<String> mods = new ArrayList<>();
        /**
         * Holds up to five digits '0' to '8', one per glyph button press, and each digit is an
         * index into GLYPH_MARKS.
         */
        final StringBuilder glyphs = new StringBuilder();
        /**
         * Created only when the book holds the forbidden formula, and otherwise left null.
         */
        EditBox dead;

        public ExperimentScreen(BlockPos ring) {
            super(Component.m_237115_("auren_wending.experiment.title"));
            this.ring = ring;
            // Ask the server for fresh book data when connected.
            if (Minecraft.m_91087_().m_91403_() != null) send("bookData", "", ring);
        }

        /**
         * Builds a set of "family:word" strings from bookData's grammar list, which row uses to
         * decide which words are known.
         */
        Set<String> grammar() {
            Set<String> g = new HashSet<>();
            bookData.m_128437_("grammar", 8).forEach(t -> g.add(t.m_7916_()));
            return g;
        }

        /**
         * This runs again after every row click, so the grammar and button colours are reread from
         * the current bookData each time.
         */
        @Override protected void m_7856_() {
            this.m_169413_();
            Set<String> g = grammar();
            // An empty kind takes the first known "kind:" word in HashSet iteration order, which
            // is not specified. With no kind known it falls back to "Stone".
            if (kind.isEmpty()) kind = g.stream().filter(t -> t.startsWith("kind:"))
                    .map(t -> t.substring(5)).findFirst().orElse("Stone");
            int x = this.f_96543_ / 2 - 205, y = this.f_96544_ / 2 - 101;
            // The row type names ("verb", "kind", "shape", "mod") double as the grammar prefixes
            // checked in row.
            row(x, y, "verb", List.of("reshape", "separate", "combine", "mend", "kindle", "still"), g);
            row(x, y + 22, "kind", List.of("Stone", "Ore", "Wood", "Flesh", "Glass", "Flame", "Water", "Storm", "Light", "Sound"), g);
            row(x, y + 44, "shape", List.of("point", "line", "ring", "self", "touch", "ward"), g);
            row(x, y + 66, "mod", List.of("wider", "further", "longer", "quieter", "swifter", "heavier"), g);
            // The glyph disc.
            for (int i = 0; i < 9; i++) {
                final int gl = i;
                // Glyph buttons only append their index and do not rebuild the screen. render
                // reads glyphs live, so the ring updates immediately.
                this.m_142416_(Button.m_253074_(Component.m_237113_(GLYPH_MARKS[i]),
                        b -> { if (glyphs.length() < 5) glyphs.append(gl); })
                        .m_252987_(x + i * 24, y + 92, 22, 20)
                        .m_257505_(Tooltip.m_257550_(
                                Component.m_237113_(GlyphKeys.ALPHABET.get(i))))
                        .m_253136_());
            }
            // Removes the last chosen glyph, and does nothing when none are chosen.
            this.m_142416_(Button.m_253074_(Component.m_237113_("⌫"),
                    b -> { if (glyphs.length() > 0) glyphs.setLength(glyphs.length() - 1); }).m_252987_(x + 220, y + 92, 22, 20).m_253136_());
            // Sends "verb|kind|shape|mods|glyphs", for example
            // "mend|Wood|touch|wider+quieter|031". With no mods or glyphs those fields are empty,
            // as in "reshape|Stone|point||".
            this.m_142416_(Button.m_253074_(Component.m_237115_(
                    "auren_wending.experiment.try"),
                    b -> send("experiment", verb + "|" + kind + "|" + shape + "|" + String.join("+", mods) + "|" + glyphs, ring))
                    .m_252987_(x + 248, y + 92, 72, 20).m_253136_());
            // The forbidden pages, if the book has them, and the crown-route finish.
            boolean forbidden = bookData.m_128437_("formulas", 10).stream()
                    .anyMatch(t -> ((CompoundTag) t).m_128461_("id").equals("return_of_the_dead"));
            // The name field and its button appear only when bookData lists a formula with id
            // "return_of_the_dead".
            if (forbidden) {
                dead = new EditBox(this.f_96547_, x, y + 180, 160, 18,
                        Component.m_237115_("auren_wending.experiment.dead"));
                dead.m_257771_(Component.m_237115_("auren_wending.experiment.dead"));
                this.m_142416_(dead);
                // Sends whatever text is in the name field at the moment of the click.
                this.m_142416_(Button.m_253074_(Component.m_237115_(
                        "auren_wending.experiment.forbidden").m_130940_(ChatFormatting.DARK_RED),
                        b -> send("roadToll", dead.m_94155_(), ring))
                        .m_252987_(x + 164, y + 180, 156, 18).m_253136_());
            }
            // The crown road.
            this.m_142416_(Button.m_253074_(Component.m_237115_(
                    "auren_wending.experiment.crown").m_130940_(ChatFormatting.GOLD),
                    b -> send("roadCrown", "", ring))
                    .m_252987_(x, y + 202, 160, 18).m_253136_());
            // Closing also runs the override below.
            this.m_142416_(Button.m_253074_(Component.m_237115_("gui.done"),
                    b -> this.m_7379_()).m_252987_(x + 164, y + 202, 156, 18).m_253136_());
        }

        /**
         * Lays out one row of word buttons left to right. Each button is as wide as its text plus
         * 6, with a minimum of 26, and buttons sit 1 pixel apart.
         */
        void row(int x, int y, String type, List<String> values, Set<String> g) {
            int bx = x;
            for (String v : values) {
                // A word counts as known when the grammar set holds "type:word", such as
                // "shape:ring".
                boolean known = g.contains(type + ":" + v);
                // The selected word shows gold, a known word white, and an unknown word dark grey.
                boolean on = switch (type) {
                    case "verb" -> verb.equals(v);
                    case "kind" -> kind.equals(v);
                    case "shape" -> shape.equals(v);
                    default -> mods.contains(v);
                };
                var label = Component.m_237113_(v)
                        .m_130940_(on ? ChatFormatting.GOLD
                                : known ? ChatFormatting.WHITE : ChatFormatting.DARK_GRAY);
                Button b = Button.m_253074_(label, btn -> {
                    switch (type) {
                        case "verb" -> verb = v;
                        case "kind" -> kind = v;
                        case "shape" -> shape = v;
                        // Mods toggle, and once two are chosen further picks are ignored.
                        default -> { if (mods.contains(v)) mods.remove(v); else if (mods.size() < 2) mods.add(v); }
                    }
                    // Rebuilding the screen refreshes every label colour to match the new
                    // selection.
                    m_7856_();
                }).m_252987_(bx, y, Math.max(26, this.f_96547_.m_92895_(v) + 6), 18).m_253136_();
                // Unknown words cannot be read into the experiment: you build from the book or not at all.
                b.f_93623_ = known;
                this.m_142416_(b);
                // Advances by the same width computed for the button, so neighbouring buttons
                // never overlap.
                bx += Math.max(26, this.f_96547_.m_92895_(v) + 6) + 1;
            }
        }

        @Override public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
            this.m_280273_(g);
            int x = this.f_96543_ / 2 - 212, y = this.f_96544_ / 2 - 114;
            // A 424 by 240 sheet with a fixed seed, so its specks stay steady.
            paper(g, x, y, 424, 240, 7);
            g.m_280653_(this.f_96547_, hand(Component.m_237115_(
                    "auren_wending.experiment.title").getString(), GREEN_INK), this.f_96543_ / 2, y + 2, GREEN_INK);
            // The ring of dots and the chosen glyphs around it.
            int cx = x + 370, cy = y + 160;
            // Twenty-four dots sit evenly on a radius-26 circle around the glyph centre.
            for (int i = 0; i < 24; i++) {
                double a = i * Math.PI * 2 / 24;
                g.m_280509_(cx + (int) (Math.cos(a) * 26), cy + (int) (Math.sin(a) * 26),
                        cx + 1 + (int) (Math.cos(a) * 26), cy + 1 + (int) (Math.sin(a) * 26), INK);
            }
            for (int i = 0; i < glyphs.length(); i++) {
                // The glyphs are spread evenly from the top of the circle. Dividing by at least 3
                // places one glyph at the top and two glyphs 120 degrees apart rather than
                // opposite, while five sit 72 degrees apart.
                double a = -Math.PI / 2 + i * Math.PI * 2 / Math.max(3, glyphs.length());
                g.m_280137_(this.f_96547_, GLYPH_MARKS[glyphs.charAt(i) - '0'],
                        cx + (int) (Math.cos(a) * 18), cy - 4 + (int) (Math.sin(a) * 18),
                        0xFF000000 | Client.data.m_128451_("colour"));
            }
            super.m_88315_(g, mx, my, partial);
        }

        @Override public void m_7379_() {
            super.m_7379_();
            if (this.f_96541_.f_91074_ != null) this.f_96541_.f_91074_.m_6915_();
        }
        @Override public boolean m_7043_() { return false; }
    }

    // ===== Station parchments ==================================================================

    abstract static class Parchment extends Screen {
        /**
         * Base for the station screens, which share a parchment drawn around the centre with the
         * title in green. The station position is stored for every request they send.
         */
        final BlockPos pos;
        /**
         * DeskScreen skips this many formulas before listing them.
         */
        int scroll;
        Parchment(String title, BlockPos pos) {
            super(Component.m_237115_(title));
            this.pos = pos;
        }
        @Override public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
            this.m_280273_(g);
            // Seeding by the packed station position gives each station its own fixed speck
            // pattern.
            paper(g, this.f_96543_ / 2 - 140, this.f_96544_ / 2 - 110, 280, 220, pos.m_121878_());
            g.m_280653_(this.f_96547_, hand(this.m_96636_().getString(), GREEN_INK),
                    this.f_96543_ / 2, this.f_96544_ / 2 - 104, GREEN_INK);
            super.m_88315_(g, mx, my, partial);
        }
        @Override public boolean m_7043_() { return false; }
    }

    public static final class DeskScreen extends Parchment {
        final CompoundTag book;
        DeskScreen(BlockPos pos, CompoundTag book) {
            super("block.auren_wending.scribes_desk", pos);
            this.book = book;
        }
        @Override protected void m_7856_() {
            int y = this.f_96544_ / 2 - 88, i = 0;
            // Lists one copy button per formula in the book, 18 pixels apart.
            for (Tag t : book.m_128437_("formulas", 10)) {
                if (i++ < scroll) continue;
                CompoundTag f = (CompoundTag) t;
                String id = f.m_128461_("id");
                // Copying sends the formula id with the desk's position, then closes the screen.
                this.m_142416_(Button.m_253074_(Component.m_237110_(
                        "auren_wending.desk.copy",
                        Component.m_237115_("formula.auren_wending." + id)),
                        b -> { send("copy", id, pos); this.m_7379_(); })
                        .m_252987_(this.f_96543_ / 2 - 130, y, 260, 16).m_253136_());
                y += 18;
                // Listing stops once buttons would pass 90 below the centre, near the sheet's
                // bottom edge.
                if (y > this.f_96544_ / 2 + 90) break;
            }
        }
    }

    public static final class LibraryScreen extends Parchment {
        final CompoundTag lib;
        LibraryScreen(BlockPos pos, CompoundTag lib) {
            super("block.auren_wending.house_library", pos);
            this.lib = lib;
        }
        @Override protected void m_7856_() {
            int y = this.f_96544_ / 2 - 88;
            // Deposit and claim sit side by side above the book list and send no argument beyond
            // the position.
            this.m_142416_(Button.m_253074_(Component.m_237115_(
                    "auren_wending.library.deposit"), b -> send("libDeposit", "", pos))
                    .m_252987_(this.f_96543_ / 2 - 130, y, 126, 16).m_253136_());
            this.m_142416_(Button.m_253074_(Component.m_237115_(
                    "auren_wending.library.claim"), b -> send("libClaim", "", pos))
                    .m_252987_(this.f_96543_ / 2 + 4, y, 126, 16).m_253136_());
            y += 22;
            ListTag books = lib.m_128437_("books", 10);
            // Stops starting new books once y passes the limit. The inner break only leaves the
            // current book's formula loop.
            for (int i = 0; i < books.size() && y < this.f_96544_ / 2 + 90; i++) {
                CompoundTag bk = books.m_128728_(i);
                final int index = i;
                for (Tag f : bk.m_128437_("formulas", 8)) {
                    String id = f.m_7916_();
                    // Each button is labelled with the book's title and the formula's name. It
                    // sends the book's list index and the formula id, as in "2|some_id".
                    this.m_142416_(Button.m_253074_(Component.m_237113_(
                            bk.m_128461_("title") + ": ").m_7220_(Component
                            .m_237115_("formula.auren_wending." + id)),
                            b -> send("libRead", index + "|" + id, pos))
                            .m_252987_(this.f_96543_ / 2 - 130, y, 260, 16).m_253136_());
                    y += 18;
                    if (y > this.f_96544_ / 2 + 90) break;
                }
            }
        }
    }

    public static final class ArtificerScreen extends Parchment {
        final CompoundTag brass;
        ArtificerScreen(BlockPos pos, CompoundTag brass) {
            super("block.auren_wending.artificers_bench", pos);
            this.brass = brass;
        }
        @Override protected void m_7856_() {
            int y = this.f_96544_ / 2 - 70;
            // Each limb gets a fit button and a repair button on one row, 26 pixels apart.
            for (String limb : List.of("arm", "leg")) {
                this.m_142416_(Button.m_253074_(Component.m_237115_(
                        "auren_wending.brass.fit." + limb), b -> send("fit", limb, pos))
                        .m_252987_(this.f_96543_ / 2 - 130, y, 126, 18).m_253136_());
                // The repair label shows the limb's stored integer divided by 10, with integer
                // division, so 735 shows as 73.
                this.m_142416_(Button.m_253074_(Component.m_237110_(
                        "auren_wending.brass.repair", brass.m_128451_(limb) / 10), b -> send("repair", limb, pos))
                        .m_252987_(this.f_96543_ / 2 + 4, y, 126, 18).m_253136_());
                y += 26;
            }
        }
    }

    // ===== The Offering ========================================================================

    /** Pick an offering: a slice of mana, a cherished item, a scar or a formula. */
    public static final class OfferingScreen extends Screen {
        final CompoundTag book;
        OfferingScreen(CompoundTag book) {
            super(Component.m_237115_("auren_wending.offering.title"));
            this.book = book;
        }
        @Override protected void m_7856_() {
            int y = this.f_96544_ / 2 - 50;
            // The three fixed offerings come first, and each click sends the offering's name and
            // closes the screen.
            for (String o : List.of("mana_slice", "cherished_item", "scar")) {
                this.m_142416_(Button.m_253074_(Component.m_237115_(
                        "auren_wending.offering." + o), b -> { send("offering", o, null); this.m_7379_(); })
                        .m_252987_(this.f_96543_ / 2 - 100, y, 200, 18).m_253136_());
                y += 22;
            }
            // Book formulas follow, each sent with a "formula:" prefix, so the fixed offering
            // names and formula ids never mix.
            for (Tag t : book.m_128437_("formulas", 10)) {
                CompoundTag f = (CompoundTag) t;
                // Formulas in The Margins cannot be offered.
                if (f.m_128471_("margins")) continue;
                // Buttons stop 30 pixels above the screen's bottom, so a long book lists only what
                // fits.
                if (y > this.f_96544_ - 30) break;
                String id = f.m_128461_("id");
                this.m_142416_(Button.m_253074_(Component.m_237110_(
                        "auren_wending.offering.formula",
                        Component.m_237115_("formula.auren_wending." + id)),
                        b -> { send("offering", "formula:" + id, null); this.m_7379_(); })
                        .m_252987_(this.f_96543_ / 2 - 100, y, 200, 16).m_253136_());
                y += 18;
            }
        }
        @Override public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
            // A near-opaque dark fill replaces the parchment and blanks everything behind this
            // screen.
            g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xF0050508);
            g.m_280653_(this.f_96547_, hand(this.m_96636_().getString(), 0xFFE8E2D4),
                    this.f_96543_ / 2, this.f_96544_ / 2 - 80, 0xFFE8E2D4);
            super.m_88315_(g, mx, my, partial);
        }
    }

    // ===== The Odravan choice ==================================================================

    /** Accept or refuse; Escape does not close it. */
    public static final class ChoiceScreen extends Screen {
        ChoiceScreen() { super(Component.m_237115_("auren_wending.odravan.choice")); }
        @Override protected void m_7856_() {
            // Both answers send the choice and close the screen themselves, because the override
            // below blocks the usual way out.
            this.m_142416_(Button.m_253074_(Component.m_237115_(
                    "auren_wending.odravan.refuse"),
                    b -> { send("choice", "refuse", null); this.m_7379_(); })
                    .m_252987_(this.f_96543_ / 2 - 154, this.f_96544_ / 2 + 20, 150, 20).m_253136_());
            this.m_142416_(Button.m_253074_(Component.m_237115_(
                    "auren_wending.odravan.accept").m_130940_(ChatFormatting.GOLD),
                    b -> { send("choice", "accept", null); this.m_7379_(); })
                    .m_252987_(this.f_96543_ / 2 + 4, this.f_96544_ / 2 + 20, 150, 20).m_253136_());
        }
        @Override public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
            this.m_280273_(g);
            paper(g, this.f_96543_ / 2 - 160, this.f_96544_ / 2 - 60, 320, 110, 11);
            int y = this.f_96544_ / 2 - 50;
            // The words are wrapped to 300 pixels and centred line by line, 10 pixels apart, on
            // the parchment.
            for (var line : this.f_96547_.m_92923_(hand(Component.m_237115_(
                    "auren_wending.odravan.words").getString(), INK), 300)) {
                g.m_280364_(this.f_96547_, line, this.f_96543_ / 2, y, INK);
                y += 10;
            }
            super.m_88315_(g, mx, my, partial);
        }
        @Override public boolean m_6913_() { return false; }
    }

    // ===== Awakening admin =====================================================================

    /** Admin view for boss arenas, witness grants and relic holders. */
    public static final class AdminScreen2 extends Screen {
        final CompoundTag data;
        EditBox reason, witness;
        AdminScreen2(CompoundTag data) {
            super(Component.m_237115_("auren_wending.admin.awakening"));
            this.data = data;
        }
        @Override protected void m_7856_() {
            int x = this.f_96543_ / 2 - 200, y = 30;
            // Every admin action appends "|" and this reason text to its argument, so the reason
            // must be filled in before clicking.
            this.reason = new EditBox(this.f_96547_, x, y, 400, 16,
                    Component.m_237115_("auren_wending.admin.reason"));
            this.reason.m_257771_(Component.m_237115_("auren_wending.admin.reason"));
            this.reason.m_94199_(200);
            this.m_142416_(this.reason);
            y += 22;
            int bx = x;
            // The boss buttons are 134 pixels apart and wrap when bx passes x + 300. The steps x,
            // x + 134, x + 268 and then x + 402 give three buttons per row.
            for (Tag b : data.m_128437_("bosses", 8)) {
                String id = b.m_7916_();
                // Each button sends the boss id and the reason, as in "id|reason".
                this.m_142416_(Button.m_253074_(Component.m_237110_(
                        "auren_wending.admin.place", Component
                        .m_237115_("entity.auren_wending." + id)),
                        btn -> send("arenaPlace", id + "|" + this.reason.m_94155_(), null))
                        .m_252987_(bx, y, 130, 16).m_253136_());
                bx += 134;
                if (bx > x + 300) { bx = x; y += 18; }
            }
            y += 24;
            // Each arena gets a reset button and a remove button side by side. Active arenas are
            // marked in the reset label.
            for (Tag t : data.m_128437_("arenas", 10)) {
                CompoundTag a = (CompoundTag) t;
                String id = a.m_128461_("id");
                this.m_142416_(Button.m_253074_(Component.m_237113_(
                        "Reset " + id + (a.m_128471_("active") ? " (active)" : "")),
                        btn -> send("arenaReset", id + "|" + this.reason.m_94155_(), null))
                        .m_252987_(x, y, 196, 16).m_253136_());
                this.m_142416_(Button.m_253074_(Component.m_237113_("Remove " + id),
                        btn -> send("arenaRemove", id + "|" + this.reason.m_94155_(), null))
                        .m_252987_(x + 204, y, 196, 16).m_253136_());
                // Arena rows stop 80 above the bottom, so they never cover the witness row at 50
                // above the bottom.
                y += 18; if (y > this.f_96544_ - 80) break;
            }
            // The witness field starts at the bottom left and is followed by the grant button on
            // the same row.
            this.witness = new EditBox(this.f_96547_, x, this.f_96544_ - 50, 300, 16,
                    Component.m_237113_("player|hook"));
            this.witness.m_257771_(Component.m_237115_("auren_wending.admin.witness"));
            this.m_142416_(this.witness);
            // Grants send the witness field's text, then "|" and the reason.
            this.m_142416_(Button.m_253074_(Component.m_237115_(
                    "auren_wending.admin.grant"),
                    b -> send("grantWitness", this.witness.m_94155_() + "|" + this.reason.m_94155_(), null))
                    .m_252987_(x + 304, this.f_96544_ - 50, 96, 16).m_253136_());
        }
        @Override public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
            this.m_280273_(g);
            g.m_280653_(this.f_96547_, this.m_96636_(), this.f_96543_ / 2, 10, 0xFFE8E2D4);
            // The relic list starts 140 above the bottom, under a gold heading, one line per relic
            // 10 pixels apart.
            int y = this.f_96544_ - 140;
            g.m_280430_(this.f_96547_, Component.m_237115_(
                    "auren_wending.admin.relics"), this.f_96543_ / 2 - 200, y, GOLD);
            y += 10;
            for (Tag t : data.m_128437_("relics", 10)) {
                CompoundTag r = (CompoundTag) t;
                ListTag recs = r.m_128437_("records", 10);
                // Holders are joined with commas, and an empty record list reads "none in the
                // world". For example, two records against a cap of 3 print "id 2/3: holderA,
                // holderB".
                String holders = recs.isEmpty() ? "none in the world" : recs.stream()
                        .map(x -> ((CompoundTag) x).m_128461_("holder"))
                        .reduce((a, b) -> a + ", " + b).orElse("");
                g.m_280488_(this.f_96547_, r.m_128461_("id") + " " + recs.size() + "/" + r.m_128451_("cap") + ": " + holders,
                        this.f_96543_ / 2 - 200, y, 0xFFE8E2D4);
                y += 10;
            }
            super.m_88315_(g, mx, my, partial);
        }
    }
}

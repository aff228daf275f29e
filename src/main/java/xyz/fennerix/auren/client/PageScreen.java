/*
 * Shows one server-supplied JSON page at a time inside a centred panel with a row of tabs. Each
 * tab sends an open request through ask, and the reply arrives through Pages.take into take, which
 * swaps in the data and rebuilds. Each rebuild runs m_7856_: it lays out the panel, recreates the
 * tabs and any input boxes, and turns the page's JSON into wrapped Line rows. Rendering then draws
 * those rows in a window set by scroll, and the letters and journal buttons post their box
 * contents as send or write packets.
 */
package xyz.fennerix.auren.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import xyz.fennerix.auren.network.AurenNetwork;
import xyz.fennerix.auren.network.C2SPagePacket;

/**
 * One screen for the player's pages: a panel, a row of tabs, and the page's data laid out as
 * wrapped lines. The letters and journal pages add input fields at the foot of the panel.
 */
public final class PageScreen extends Screen {
    /**
     * Tab i requests TABS[i] and is labelled TAB_NAMES[i], so the two arrays must stay matched by
     * index.
     */
    static final String[] TABS = {"sheet", "house", "letters", "journal"};
    static final String[] TAB_NAMES = {"Sheet", "House", "Letters", "Journal"};
    static final int AR = Ink.GOLD_LIT;

    String page;
    JsonObject data;
    String note = "";

    record Line(String text, int colour, int indent) {}

    /**
     * Rebuilt from data on every m_7856_. Each entry is one already-wrapped row, drawn 10 pixels
     * below the previous one.
     */
    final List<Line> lines = new ArrayList<>();
    /**
     * The index of the first row drawn. The wheel handler lets it leave range, and render clamps
     * it back before drawing.
     */
    int scroll;
    int left, top, panelW, panelH;
    /**
     * These are created only by letters or journal and set to null on every rebuild, so the wheel
     * handler's null check on body covers the other pages.
     */
    EditBox to, subject;
    MultiLineEditBox body;
    String openLetter = "";

    PageScreen(String page, JsonObject data) {
        super(Component.m_237113_("Auren"));
        this.page = page;
        this.data = data;
    }

    /** Ask the server for a page. */
    static void ask(String page) {
        JsonObject o = new JsonObject();
        o.addProperty("page", page);
        AurenNetwork.CHANNEL.sendToServer(new C2SPagePacket("open", o.toString()));
    }

    void take(String page, JsonObject data) {
        // Scroll is kept only when the reply is for the page already shown. A refresh therefore
        // stays in place, while switching tabs starts at the top.
        boolean keep = page.equals(this.page);
        this.page = page;
        this.data = data;
        if (!keep) {
            scroll = 0;
        }
        m_232761_();
    }

    @Override
    protected void m_7856_() {
        // The panel is at most 360 by 240 and keeps a 10-pixel margin on smaller screens. For
        // example, a 300-wide screen gives panelW 280 and left 10.
        panelW = Math.min(360, f_96543_ - 20);
        panelH = Math.min(240, f_96544_ - 20);
        left = (f_96543_ - panelW) / 2;
        top = (f_96544_ - panelH) / 2;
        // The panel width less 16 pixels of padding is split four ways. At 360 wide, each slot is
        // 86 and each button 82, leaving 4 pixels between buttons.
        int tw = (panelW - 16) / TABS.length;
        for (int i = 0; i < TABS.length; i++) {
            String t = TABS[i];
            var b = new Ink.Button(left + 8 + i * tw, top + 6, tw - 4, 16,
                    Component.m_237113_(TAB_NAMES[i]), () -> ask(t));
            // Only the current page's tab is marked. t is a fresh variable each iteration, so each
            // lambda asks for its own page.
            b.selected = t.equals(page);
            m_142416_(b);
        }
        // Clearing here matters because take rebuilds by running this method again. An unknown
        // page key leaves the panel empty.
        lines.clear();
        to = subject = null;
        body = null;
        switch (page) {
            case "sheet" -> sheet();
            case "house" -> house();
            case "letters" -> letters();
            case "journal" -> journal();
            default -> {
            }
        }
    }

    String s(JsonObject o, String k) {
        // Gives the empty string for a null object, a missing key or a JSON null, which is why
        // callers test isEmpty rather than null.
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    JsonArray arr(JsonObject o, String k) {
        // A missing or non-array value gives a fresh empty array, so the loops below run zero
        // times without extra checks.
        return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    void line(String text, int colour) {
        line(text, colour, 0);
    }

    void line(String text, int colour, int indent) {
        // Wraps to the panel width less 24 and the indent: a row at indent 8 on a 360-wide panel
        // gets 328 pixels. Render draws at left + 12 + indent, keeping 12 pixels on each side.
        // Each piece is flattened to a plain string by collecting its code points, which drops any
        // style.
        for (FormattedCharSequence part : f_96547_.m_92923_(Component.m_237113_(text), panelW - 24 - indent)) {
            StringBuilder b = new StringBuilder();
            part.m_13731_((i, style, cp) -> {
                b.appendCodePoint(cp);
                return true;
            });
            lines.add(new Line(b.toString(), colour, indent));
        }
    }

    void gap() {
        // An empty row still takes a full 10-pixel step in render.
        lines.add(new Line("", Ink.INK, 0));
    }

    void sheet() {
        line(s(data, "name"), Ink.INK);
        String house = s(data, "house");
        line((house.isEmpty() ? "Of no House" : "Of House " + house)
                + (s(data, "trade").isEmpty() ? "" : " · " + s(data, "trade")), Ink.BARK);
        line("Born on " + (s(data, "born").isEmpty() ? "an unknown shore" : s(data, "born"))
                + (s(data, "age").isEmpty() ? "" : " · " + s(data, "age") + " years")
                + (data.has("elder") && data.get("elder").getAsBoolean() ? " · an elder" : ""), Ink.GREY);
        gap();
        line("Ār: " + s(data, "ar") + (house.isEmpty() ? "" : "    House Ār: " + s(data, "house_ar")), AR);
        // The section appears only when skills is a non-empty object. Levels below 8 get no band
        // and are left out, so mining 10 and fishing 3 read "an apprentice at mining". When every
        // skill is below 8, the untried line is shown.
        if (data.has("skills") && data.get("skills").isJsonObject() && data.getAsJsonObject("skills").size() > 0) {
            gap();
            line("Cræft", Ink.BARK);
            StringBuilder b = new StringBuilder();
            for (var e : data.getAsJsonObject("skills").entrySet()) {
                String band = band(e.getValue().getAsInt());
                if (band != null) {
                    b.append(b.length() == 0 ? "" : ", ").append(band).append(" at ").append(e.getKey());
                }
            }
            line(b.length() == 0 ? "untried at everything yet" : b.toString(), Ink.INK, 8);
        }
        gap();
        // Health is a ratio against max_health clamped to at least 1, which avoids dividing by
        // zero. For example, 14 of 20 gives 0.7 and reads Hurt. If either field is missing, the
        // ratio is 1 and reads Hale.
        double hp = data.has("health") && data.has("max_health")
                ? data.get("health").getAsDouble() / Math.max(1.0, data.get("max_health").getAsDouble()) : 1;
        line((hp >= 0.8 ? "Hale" : hp >= 0.4 ? "Hurt" : "Badly hurt")
                + (data.has("downed") && data.get("downed").getAsBoolean() ? ", down and bleeding" : ""), Ink.INK);
        JsonArray kin = arr(data, "kin");
        if (!kin.isEmpty()) {
            gap();
            line("Kin", Ink.BARK);
            for (var e : kin) {
                line(s(e.getAsJsonObject(), "name") + " (" + s(e.getAsJsonObject(), "kind") + ")", Ink.INK, 8);
            }
        }
        JsonArray oaths = arr(data, "oaths");
        if (!oaths.isEmpty()) {
            gap();
            line("Oaths", Ink.BARK);
            for (var e : oaths) {
                boolean broken = e.getAsJsonObject().get("broken").getAsBoolean();
                line("“" + s(e.getAsJsonObject(), "words") + "”" + (broken ? " — broken" : ""),
                        broken ? Ink.OXBLOOD : Ink.INK, 8);
            }
        }
        // Each legal mark that is set joins one comma-separated line, which is shown only if at
        // least one applies.
        List<String> law = new ArrayList<>();
        if (data.has("wanted") && data.get("wanted").getAsBoolean()) {
            law.add("wanted by the Crown");
        }
        if (data.has("nithing") && data.get("nithing").getAsBoolean()) {
            law.add("named nīðing");
        }
        if (data.has("outlaw") && data.get("outlaw").getAsBoolean()) {
            law.add("outlawed");
        }
        if (!law.isEmpty()) {
            gap();
            line(String.join(", ", law), Ink.OXBLOOD);
        }
        if (data.has("omen") && data.get("omen").getAsBoolean()) {
            gap();
            line("You have seen the black dog this season.", Ink.GREY);
        }
        int unread = data.has("letters_unread") ? data.get("letters_unread").getAsInt() : 0;
        if (unread > 0) {
            gap();
            line(unread + (unread == 1 ? " letter" : " letters") + " unread.", Ink.BARK);
        }
    }

    static String band(int level) {
        // Thresholds are checked from the top, so each level gets its highest band: 20 is a
        // journeyman, 49 a master. Below 8 it returns null, which callers skip.
        if (level >= 50) {
            return "a master of masters";
        }
        if (level >= 35) {
            return "a master";
        }
        if (level >= 20) {
            return "a journeyman";
        }
        if (level >= 8) {
            return "an apprentice";
        }
        return null;
    }

    void house() {
        if (s(data, "house").isEmpty()) {
            line("Of no House.", Ink.GREY);
            return;
        }
        line("House " + s(data, "house") + (s(data, "town").isEmpty() ? "" : " · " + s(data, "town")), Ink.INK);
        line("Ār: " + s(data, "ar"), AR);
        gap();
        line("The House", Ink.BARK);
        for (var e : arr(data, "members")) {
            JsonObject m = e.getAsJsonObject();
            boolean living = "living".equals(s(m, "status"));
            // The status leads only for members who are not living, and each present field adds a
            // part. Status dead, age 60 and trade smith give "dead · 60 · smith". With every part
            // empty, no dash is added.
            String bits = (living ? "" : s(m, "status") + " · ")
                    + (s(m, "age").isEmpty() ? "" : s(m, "age") + " · ")
                    + s(m, "trade")
                    + (s(m, "at").isEmpty() ? "" : " · at " + s(m, "at"))
                    + (s(m, "heir").isEmpty() ? "" : " · succeeded by " + s(m, "heir"));
            line(s(m, "name") + (bits.isEmpty() ? "" : " — " + bits), living ? Ink.INK : Ink.INK_FAINT, 8);
        }
        JsonArray kin = arr(data, "kin");
        if (!kin.isEmpty()) {
            gap();
            line("Kin within the House", Ink.BARK);
            for (var e : kin) {
                line(s(e.getAsJsonObject(), "from") + " → " + s(e.getAsJsonObject(), "to") + " ("
                        + s(e.getAsJsonObject(), "kind") + ")", Ink.INK, 8);
            }
        }
    }

    void letters() {
        // Compose: three boxes at the foot of the page.
        int fy = top + panelH - 92;
        // The boxes start 92 pixels above the panel bottom, and the body ends at fy + 70.
        // textBottom stops text 98 above the bottom, leaving 6 pixels above the boxes.
        to = new EditBox(f_96547_, left + 12, fy, 110, 16, Component.m_237113_("To"));
        to.m_257771_(Component.m_237113_("to (their name)"));
        to.m_94199_(80);
        subject = new EditBox(f_96547_, left + 126, fy, panelW - 138, 16, Component.m_237113_("Subject"));
        subject.m_257771_(Component.m_237113_("subject"));
        subject.m_94199_(120);
        body = new MultiLineEditBox(f_96547_, left + 12, fy + 20, panelW - 90, 50,
                Component.m_237113_("the letter"), Component.m_237113_("Letter"));
        body.m_239313_(4000);
        m_142416_(to);
        m_142416_(subject);
        m_142416_(body);
        // The action reads the to, subject and body fields when clicked, so it posts the boxes
        // from the latest rebuild. Every rebuild creates new boxes, so typed text is not carried
        // across a refresh.
        m_142416_(new Ink.Button(left + panelW - 72, fy + 20, 60, 16,
                Component.m_237113_("Send"), () -> {
            JsonObject o = new JsonObject();
            o.addProperty("to", to.m_94155_());
            o.addProperty("subject", subject.m_94155_());
            o.addProperty("body", body.m_239249_());
            AurenNetwork.CHANNEL.sendToServer(new C2SPagePacket("send", o.toString()));
        }));
        line("Received", Ink.BARK);
        JsonArray in = arr(data, "inbox");
        if (in.isEmpty()) {
            line("No letters.", Ink.GREY, 8);
        }
        for (var e : in) {
            JsonObject l = e.getAsJsonObject();
            boolean read = l.get("read").getAsBoolean();
            line((read ? "" : "• ") + s(l, "subject") + " — from " + s(l, "from") + ", " + s(l, "at"),
                    read ? Ink.INK : Ink.BARK, 8);
            line(s(l, "body"), Ink.GREY, 16);
            // A read packet goes out for each letter still unread in data every time this page is
            // built. A rebuild before the server's reply arrives sends it again.
            if (!read) {
                JsonObject o = new JsonObject();
                o.addProperty("letter_id", s(l, "id"));
                AurenNetwork.CHANNEL.sendToServer(new C2SPagePacket("read", o.toString()));
            }
        }
        gap();
        line("Sent", Ink.BARK);
        for (var e : arr(data, "sent")) {
            JsonObject l = e.getAsJsonObject();
            line(s(l, "subject") + " — to " + s(l, "to") + ", " + s(l, "at")
                    + (l.get("read").getAsBoolean() ? " (read)" : ""), Ink.INK, 8);
        }
    }

    void journal() {
        // The box starts 72 above the bottom, and textBottom stops text 6 pixels higher, as on the
        // letters page.
        int fy = top + panelH - 72;
        body = new MultiLineEditBox(f_96547_, left + 12, fy, panelW - 90, 56,
                Component.m_237113_("what happened today"), Component.m_237113_("Journal"));
        body.m_239313_(8000);
        m_142416_(body);
        m_142416_(new Ink.Button(left + panelW - 72, fy, 60, 16,
                Component.m_237113_("Write"), () -> {
            JsonObject o = new JsonObject();
            o.addProperty("body", body.m_239249_());
            AurenNetwork.CHANNEL.sendToServer(new C2SPagePacket("write", o.toString()));
        }));
        JsonArray es = arr(data, "entries");
        if (es.isEmpty()) {
            line("Nothing written yet.", Ink.GREY);
        }
        for (var e : es) {
            JsonObject j = e.getAsJsonObject();
            line(s(j, "at") + ("game".equals(s(j, "in")) ? "" : " (on the site)"), Ink.BARK);
            line(s(j, "body"), Ink.INK, 8);
            gap();
        }
    }

    int textBottom() {
        // Sets the lower edge of the scrolling text. On letters and journal it sits above the
        // input boxes; elsewhere it is 18 above the panel bottom, so the note row at bottom − 12
        // stays clear.
        return switch (page) {
            case "letters" -> top + panelH - 98;
            case "journal" -> top + panelH - 78;
            default -> top + panelH - 18;
        };
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280509_(0, 0, f_96543_, f_96544_, Ink.DIM);
        g.m_280509_(left, top, left + panelW, top + panelH, Ink.VELLUM);
        Ink.outline(g, left, top, panelW, panelH, Ink.GOLD);
        g.m_280656_(left + 6, left + panelW - 7, top + 26, Ink.RULE_SOFT);
        int y = top + 32;
        int bottom = textBottom();
        // max is the highest first row that still fills the window. On a default page with panelH
        // 240, (222 − 32) / 10 gives 19 visible rows, so 30 lines allow a scroll of at most 11.
        int max = Math.max(0, lines.size() - (bottom - y) / 10);
        scroll = Math.max(0, Math.min(scroll, max));
        for (int i = scroll; i < lines.size() && y < bottom; i++, y += 10) {
            Line l = lines.get(i);
            g.m_280056_(f_96547_, l.text(), left + 12 + l.indent(), y, l.colour(), false);
        }
        if (!note.isEmpty()) {
            g.m_280056_(f_96547_, note, left + 12, top + panelH - 12, Ink.BARK, false);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        // Over the body box the wheel goes to the widgets, so the box scrolls itself. Elsewhere
        // each notch moves three rows using only the sign of delta, and render clamps the result.
        if (body != null && body.m_5953_(x, y)) {
            return super.m_6050_(x, y, delta);
        }
        scroll -= (int) Math.signum(delta) * 3;
        return true;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}

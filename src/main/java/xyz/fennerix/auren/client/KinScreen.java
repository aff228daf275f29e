/*
 * Shows a player's kin state on one of three leaves (marriage, children, heir) and sends every
 * choice to the server as a C2SKinPacket with an act byte. take() parses the server's JSON into
 * state and keeps the nearby-player list and message, then relays out the widgets. Layout and
 * drawing are split: m_7856_ rebuilds every widget and queues all text into texts, and m_88315_
 * paints the plate, the queued text, and then the widgets. rebuild() must copy typed text out of
 * the edit boxes before the layout discards them. A follow confirmation (ending non-null) takes
 * over the whole screen until it is sent or backed out of.
 */
package xyz.fennerix.auren.client;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import xyz.fennerix.auren.net.ApiModels;
import xyz.fennerix.auren.network.AurenNetwork;
import xyz.fennerix.auren.network.C2SKinPacket;
import xyz.fennerix.auren.network.S2CKinPacket;

/**
 * The Kin screen: marriage, children and heir, each on its own leaf. Every act is sent to the
 * server, which answers with a fresh state and, where it has one, a message.
 */
public final class KinScreen extends Screen {

    /**
     * The plate is 360 by 232, with PAD as the inner margin and ROW as the height of one button
     * row.
     */
    private static final int W = 360;
    private static final int H = 232;
    private static final int PAD = 14;
    private static final int ROW = 22;

    /** The state arrives as JSON with snake_case field names. */
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    private ApiModels.KinState state;
    private List<S2CKinPacket.Near> near;
    /**
     * Shown at the foot of the screen, except while a follow is being confirmed.
     */
    private String message;

    /** 0 marriage · 1 children · 2 heir */
    private int leaf;

    /** The id of the child being followed, "" for the heir, or null when not confirming. */
    private String ending;
    private String endingName = "";

    private EditBox nameBox;
    private EditBox lineBox;
    /**
     * These hold what was typed across rebuilds, because the boxes themselves are recreated each
     * time.
     */
    private String typedName = "";
    private String typedLine = "";

    private int left;
    private int top;

    public KinScreen(S2CKinPacket packet) {
        super(Component.m_237115_("screen.auren.kin.title"));
        take(packet);
    }

    /** Takes a fresh state from the server, refreshing the screen in place when it is open. */
    public void take(S2CKinPacket packet) {
        try {
            // If the first state fails to parse, state stays null and the screen shows only its
            // title.
            ApiModels.KinState s = GSON.fromJson(packet.state, ApiModels.KinState.class);
            if (s != null) {
                state = s;
            }
        } catch (JsonSyntaxException ignored) {
            // A state that will not parse leaves the previous one in place.
        }
        // near and message are replaced even when the state is kept, so a bad state still updates
        // them.
        near = packet.near;
        message = packet.message;
        if (f_96541_ != null) {
            rebuild();
        }
    }

    /**
     * The screen sends these acts: 0 refresh; 1 propose to a player; 2 answer a marriage ask ("1"
     * accept, "0" refuse); 3 ask for a child by name; 4 name a player heir; 5 answer an heir ask;
     * 6 follow a child (id, line, name); 7 follow the heir ("", line, name). Unused slots are sent
     * as empty strings.
     */
    private void send(byte act, String a, String b, String c) {
        AurenNetwork.CHANNEL.sendToServer(new C2SKinPacket(act, a, b, c));
    }

    /** Build the widgets — preserving any text already typed, so a refresh never eats a word. */
    private void rebuild() {
        // This copy must happen first, because m_169413_ and m_7856_ below discard and recreate
        // the boxes; m_7856_ gives the text back to the new ones.
        if (nameBox != null) {
            typedName = nameBox.m_94155_();
        }
        if (lineBox != null) {
            typedLine = lineBox.m_94155_();
        }
        m_169413_();
        m_7856_();
    }

    private Ink.Button button(int x, int y, int w, String key, Runnable onPress) {
        // Every button is 18 high. The result is returned so that callers can set selected on it.
        return m_142416_(new Ink.Button(x, y, w, 18, Component.m_237115_(key), onPress));
    }

    private void say(Component text, int x, int y, int colour) {
        texts.add(new Text(text.m_7532_(), x, y, colour));
    }

    /** Queues wrapped text, one line every ten pixels, drawn flat with the rest of the screen. */
    private void sayWrapped(Component text, int x, int y, int width, int colour) {
        // The caller's y is not advanced, so callers leave the room themselves, such as the 36
        // pixels below the follow warning.
        for (FormattedCharSequence line : f_96547_.m_92923_(text, width)) {
            texts.add(new Text(line, x, y, colour));
            y += 10;
        }
    }

    @Override
    protected void m_7856_() {
        // With a screen 400 wide, left = (400 - 360) / 2 = 20. With a screen 240 high, top would
        // be 4 and is raised to the minimum of 6.
        left = (f_96543_ - W) / 2;
        top = Math.max(6, (f_96544_ - H) / 2);
        // The layout starts from nothing each time; the box fields are nulled so m_86600_ only
        // touches boxes from this layout.
        texts.clear();
        nameBox = null;
        lineBox = null;
        if (state == null) {
            // Nothing to show yet: only the title is drawn.
            return;
        }

        int x = left + PAD;
        int right = left + W - PAD;
        int y = top + 44;

        Component head = Component.m_237110_("screen.auren.kin.of", state.me.name);
        say(head, left + (W - f_96547_.m_92852_(head)) / 2, top + 9, Ink.INK);

        // The server's last message, at the foot of the screen, at most two lines.
        if (message != null && !message.isEmpty() && ending == null) {
            // The message starts at top + 208. Two or more lines move it up 5 to top + 203 and top
            // + 213; any lines past two are dropped. Its x, left + 92, clears the refresh button
            // at left + 14 to left + 84.
            int my = top + H - 24;
            List<FormattedCharSequence> word = f_96547_.m_92923_(Component.m_237113_(message), 182);
            if (word.size() > 1) {
                my -= 5;
            }
            for (int i = 0; i < Math.min(2, word.size()); i++) {
                texts.add(new Text(word.get(i), left + PAD + 78, my + i * 10, Ink.GOLD_INK));
            }
        }

        // ---- confirming the follow ------------------------------------------------------------
        if (ending != null) {
            // This branch returns early, so while confirming there is no leaf switcher and no
            // close or refresh button.
            sayWrapped(Component.m_237110_("screen.auren.kin.end.warn", state.me.name, endingName),
                    x, y, W - PAD * 2, Ink.OXBLOOD);
            y += 36;
            say(Component.m_237115_("screen.auren.kin.end.line"), x, y, Ink.INK);
            lineBox = m_142416_(new EditBox(f_96547_, x + 2, y + 13, W - PAD * 2 - 4, 14,
                    Component.m_237115_("screen.auren.kin.end.line")));
            lineBox.m_94199_(200);
            lineBox.m_94144_(typedLine);
            y += 40;
            button(x, y, 150, "screen.auren.kin.end.confirm", () -> {
                String line = lineBox.m_94155_().strip();
                // An empty ending marks the heir, so act 7 is sent; otherwise ending is a child id
                // and act 6 is sent. The stripped line and the shown name go with it.
                send(ending.isEmpty() ? (byte) 7 : (byte) 6, ending, line, endingName);
                ending = null;
                rebuild();
            });
            button(right - 110, y, 110, "screen.auren.kin.end.back", () -> {
                // typedLine survives going back, because rebuild copies the box's text before
                // relaying out.
                ending = null;
                rebuild();
            });
            return;
        }

        // ---- the leaf switcher --------------------------------------------------------------
        String[] leaves = {"marriage", "children", "heir"};
        for (int i = 0; i < leaves.length; i++) {
            // The loop index is copied into at, because the lambda needs an effectively final
            // value.
            int at = i;
            // Buttons are 108 wide at a 112 step, leaving 4-pixel gaps: the third ends at x + 332,
            // which equals right.
            Ink.Button b = button(x + i * 112, top + 22, 108, "screen.auren.kin.leaf." + leaves[i], () -> {
                leaf = at;
                rebuild();
            });
            b.selected = leaf == i;
        }

        boolean hasSpouse = state.spouse != null;

        if (leaf == 0) {
            // ---- marriage ------------------------------------------------------------------
            if (hasSpouse) {
                say(Component.m_237110_("screen.auren.kin.married", state.spouse.name), x, y + 4, Ink.INK);
                y += ROW;
            } else {
                say(Component.m_237115_("screen.auren.kin.unmarried"), x, y + 4, Ink.BARK);
                y += ROW;
            }

            // Pending asks, answered in place.
            for (ApiModels.KinAsk a : list(state.asked)) {
                // Only marriage asks that have a sender are listed; heir asks are shown on the
                // heir leaf.
                if ("marriage".equals(a.kind) && a.from != null) {
                    say(Component.m_237110_("screen.auren.kin.asks.marriage", a.from.name), x, y + 5, Ink.INK);
                    button(right - 150, y, 72, "screen.auren.kin.accept", () -> send((byte) 2, a.id, "1", ""));
                    button(right - 74, y, 74, "screen.auren.kin.refuse", () -> send((byte) 2, a.id, "0", ""));
                    y += ROW;
                }
            }
            for (ApiModels.KinAsk a : list(state.sent)) {
                if ("marriage".equals(a.kind) && a.to != null) {
                    say(Component.m_237110_("screen.auren.kin.waiting", a.to.name), x, y + 5, Ink.INK_FAINT);
                    // Waiting rows carry no buttons, so they advance 16 rather than ROW.
                    y += 16;
                }
            }

            if (!hasSpouse) {
                if (near.isEmpty()) {
                    say(Component.m_237115_("screen.auren.kin.nobody_near"), x, y + 5, Ink.INK_FAINT);
                }
                for (S2CKinPacket.Near n : near) {
                    // Rows stop once y passes top + 182, so they never run into the foot buttons
                    // at top + 206.
                    if (y > top + H - 50) {
                        break;
                    }
                    say(Component.m_237113_(n.name() + (n.house().isEmpty() ? "" : " · " + n.house())), x, y + 5, Ink.INK);
                    // Proposals identify the other player by the string form of n.player().
                    button(right - 120, y, 120, "screen.auren.kin.propose", () -> send((byte) 1, n.player().toString(), "", ""));
                    y += ROW;
                }
            }
        } else if (leaf == 1) {
            // ---- children ------------------------------------------------------------------
            List<ApiModels.KinChild> children = list(state.children);
            if (children.isEmpty()) {
                say(Component.m_237115_("screen.auren.kin.no_children"), x, y + 4, Ink.BARK);
                y += ROW;
            }
            for (ApiModels.KinChild c : children) {
                // The cap is lower here (top + 158) to leave room for the ask line at top + 170.
                if (y > top + H - 74) {
                    break;
                }
                // The " · " separator appears only when other is non-empty; a null other adds
                // nothing.
                say(Component.m_237113_(c.name
                        + (c.other == null || c.other.isEmpty() ? "" : " · ")
                        + (c.other == null ? "" : c.other)), x, y + 5, Ink.INK);
                if (c.grown) {
                    button(right - 130, y, 130, "screen.auren.kin.follow", () -> {
                        // Following a child stores its id, which later selects act 6 when the
                        // follow is confirmed.
                        ending = c.id;
                        endingName = c.name;
                        rebuild();
                    });
                } else {
                    Component grows = Component.m_237110_("screen.auren.kin.growing", c.hoursLeft);
                    // Right-aligned so that the text ends exactly at right.
                    say(grows, right - f_96547_.m_92852_(grows), y + 5, Ink.INK_FAINT);
                }
                y += ROW;
            }

            // A null played counts as false, the same as one that was never set.
            if (hasSpouse && Boolean.TRUE.equals(state.spouse.played)) {
                // A line to ask now, at the foot of the leaf.
                y = top + H - 62;
                say(Component.m_237110_("screen.auren.kin.child.ask", state.spouse.name), x, y, Ink.INK);
                nameBox = m_142416_(new EditBox(f_96547_, x + 2, y + 14, 170, 14,
                        Component.m_237115_("screen.auren.kin.child.name")));
                nameBox.m_94199_(60);
                nameBox.m_94144_(typedName);
                button(right - 150, y + 12, 150, "screen.auren.kin.child.button", () -> {
                    String name = nameBox.m_94155_().strip();
                    // A blank name sends nothing. After a send, both the box and typedName are
                    // cleared so that a later rebuild does not restore the name.
                    if (!name.isEmpty()) {
                        typedName = "";
                        nameBox.m_94144_("");
                        send((byte) 3, name, "", "");
                    }
                });
            } else {
                sayWrapped(Component.m_237115_("screen.auren.kin.child.needs"), x, top + H - 60, W - PAD * 2, Ink.INK_FAINT);
            }
        } else {
            // ---- heir ----------------------------------------------------------------------
            if (state.heir != null) {
                say(Component.m_237110_("screen.auren.kin.heir.is", state.heir.name), x, y + 5, Ink.INK);
                button(right - 130, y, 130, "screen.auren.kin.follow", () -> {
                    // The empty string, not null, marks an heir follow; null would mean "not
                    // confirming".
                    ending = "";
                    endingName = state.heir.name;
                    rebuild();
                });
            } else {
                say(Component.m_237115_("screen.auren.kin.heir.none"), x, y + 5, Ink.BARK);
            }
            y += ROW;

            for (ApiModels.KinAsk a : list(state.asked)) {
                if ("heir".equals(a.kind) && a.from != null) {
                    say(Component.m_237110_("screen.auren.kin.asks.heir", a.from.name), x, y + 5, Ink.INK);
                    button(right - 150, y, 72, "screen.auren.kin.accept", () -> send((byte) 5, a.id, "1", ""));
                    button(right - 74, y, 74, "screen.auren.kin.refuse", () -> send((byte) 5, a.id, "0", ""));
                    y += ROW;
                }
            }
            for (ApiModels.KinAsk a : list(state.sent)) {
                if ("heir".equals(a.kind) && a.to != null) {
                    say(Component.m_237110_("screen.auren.kin.waiting", a.to.name), x, y + 5, Ink.INK_FAINT);
                    y += 16;
                }
            }

            boolean any = false;
            for (S2CKinPacket.Near n : near) {
                // continue, not break: entries from other houses are skipped, and once y passes
                // the cap every later entry is skipped too. If none are shown, any stays false.
                if (!n.sameHouse() || y > top + H - 50) {
                    continue;
                }
                any = true;
                say(Component.m_237113_(n.name()), x, y + 5, Ink.INK);
                button(right - 120, y, 120, "screen.auren.kin.heir.name", () -> send((byte) 4, n.player().toString(), "", ""));
                y += ROW;
            }
            if (!any) {
                sayWrapped(Component.m_237115_("screen.auren.kin.heir.near"), x, y + 5, W - PAD * 2, Ink.INK_FAINT);
            }
        }

        // ---- the foot ------------------------------------------------------------------------
        button(right - 60, top + H - 26, 60, "screen.auren.kin.close", this::m_7379_);
        button(x, top + H - 26, 70, "screen.auren.kin.refresh", () -> send((byte) 0, "", "", ""));
    }

    private static <T> List<T> list(List<T> l) {
        // Lets the loops above treat a missing list as empty without checking for null.
        return l == null ? List.of() : l;
    }

    @Override
    public void m_86600_() {
        // Only the boxes built by the current leaf are non-null, so at most one of these runs.
        if (nameBox != null) {
            nameBox.m_94120_();
        }
        if (lineBox != null) {
            lineBox.m_94120_();
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Order matters: the dimmed backdrop and plate come first, then the queued text, then
        // super's widgets on top.
        g.m_280509_(0, 0, f_96543_, f_96544_, Ink.DIM);
        g.m_280509_(left, top, left + W, top + H, Ink.VELLUM);
        Ink.outline(g, left, top, W, H, Ink.GOLD);
        // A second, softer rule is drawn 3 pixels inside the gold border.
        Ink.outline(g, left + 3, top + 3, W - 6, H - 6, Ink.RULE_SOFT);

        if (state == null) {
            // The title is drawn only while state is null; once a state exists, the "kin.of"
            // heading takes its place.
            g.m_280614_(f_96547_, f_96539_, left + (W - f_96547_.m_92852_(f_96539_)) / 2, top + 9, Ink.INK, false);
        }

        // The text goes down flat, without the default shadow.
        for (Text t : texts) {
            g.m_280649_(f_96547_, t.line(), t.x(), t.y(), t.colour(), false);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * One queued line with its screen position and colour, drawn without shadow in m_88315_.
     */
    private record Text(FormattedCharSequence line, int x, int y, int colour) {
    }

    private final List<Text> texts = new ArrayList<>();
}

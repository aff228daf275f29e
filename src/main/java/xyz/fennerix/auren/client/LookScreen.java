/*
 * Lets the player step five look values (height, build, face, hair, voice) within bounds and
 * preview them on a portrait cut from a skin sheet. The constructor seeds value from the packet's
 * Look and sets each row's bounds, with the face and hair limits taken from counts sent by the
 * server. m_7856_ places only the buttons. m_88315_ recomputes every label and the portrait each
 * frame from value, so a step shows without any relayout. Entering builds a Look from the five
 * values, sends it in a C2SLookPacket and closes the screen; "later" closes it without sending.
 */
package xyz.fennerix.auren.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

import xyz.fennerix.auren.census.Look;
import xyz.fennerix.auren.network.AurenNetwork;
import xyz.fennerix.auren.network.C2SLookPacket;
import xyz.fennerix.auren.network.S2CLookPacket;

/**
 * The look screen: steppers for height, build, face, hair and voice, beside a portrait cut from
 * the player's skin sheet. Entering sends the chosen look to the server.
 */
public final class LookScreen extends Screen {

    private static final int W = 340;
    private static final int ROW = 24;
    private static final int PAD = 14;
    private static final int PORTRAIT = 88;

    /** The row labels' column. */
    private static final int ROWS_X = 116;

    /**
     * Faces and hairs below these counts have their own label keys and a portrait cell; higher
     * ones get a numbered label and no portrait.
     */
    private static final int DRAWN_HAIRS = 8;
    private static final int DRAWN_FACES = 6;

    private static final String[] ROWS = {"height", "build", "face", "hair", "voice"};

    private final S2CLookPacket packet;
    /**
     * These three arrays follow ROWS order. lo keeps its default of 0 for face, hair and voice.
     */
    private final int[] value = new int[5];
    private final int[] lo = new int[5];
    private final int[] hi = new int[5];

    private int left;
    private int top;
    private int plateHeight;

    public LookScreen(S2CLookPacket packet) {
        super(Component.m_237115_("screen.auren.look.title"));
        this.packet = packet;
        Look l = packet.look;
        value[0] = l.height();
        value[1] = l.build();
        value[2] = l.face();
        value[3] = l.hair();
        value[4] = l.voice();
        lo[0] = -2; hi[0] = 2;   // height
        lo[1] = -1; hi[1] = 1;   // build
        // A count of 0 still leaves one choice, 0, because the upper bound is never allowed below
        // zero.
        hi[2] = Math.max(0, packet.faces - 1); // face — the server's count
        hi[3] = Math.max(0, packet.hairs - 1); // hair — the server's count too
        hi[4] = 4;               // voice
    }

    @Override
    protected void m_7856_() {
        // 58 pixels of headings, five rows of 24 and 40 for the buttons give a plate 218 high.
        plateHeight = 58 + ROWS.length * ROW + 40;
        left = (f_96543_ - W) / 2;
        top = Math.max(8, (f_96544_ - plateHeight) / 2);

        int y = top + 58;
        for (int i = 0; i < ROWS.length; i++) {
            int row = i;
            // Steppers, two buttons — the value's figure is drawn between them.
            m_142416_(new Ink.Button(left + W - PAD - 128, y, 18, 18, Component.m_237113_("‹"), () -> step(row, -1)));
            m_142416_(new Ink.Button(left + W - PAD - 18, y, 18, 18, Component.m_237113_("›"), () -> step(row, 1)));
            y += ROW;
        }

        y += 6;
        // The buttons sit at top + 184 (58 + 120 + 6), are 20 high, and so end 14 pixels above the
        // plate's bottom edge.
        m_142416_(new Ink.Button(left + PAD, y, 106, 20, Component.m_237115_("screen.auren.look.enter"), this::submit));
        m_142416_(new Ink.Button(left + W - PAD - 106, y, 106, 20, Component.m_237115_("screen.auren.look.later"), this::m_7379_));
    }

    private void step(int row, int by) {
        int next = value[row] + by;
        // An out-of-range step is ignored rather than clamped, so pressing at a bound changes
        // nothing.
        if (next < lo[row] || next > hi[row]) {
            return;
        }
        value[row] = next;
        if (row == 4) {
            // A voice step plays SoundEvents.f_12212_ at the pitch the new Look gives, as an
            // audible preview.
            Minecraft.m_91087_().m_91106_().m_120367_(
                    SimpleSoundInstance.m_263171_(SoundEvents.f_12212_, look().pitch()));
        }
    }

    private Look look() {
        return new Look(value[0], value[1], value[2], value[3], value[4]);
    }

    private void submit() {
        AurenNetwork.CHANNEL.sendToServer(new C2SLookPacket(look()));
        // The look is sent before the screen closes.
        m_7379_();
    }

    /** A row's right-hand figure : a named value where one is drawn, a number beyond that. */
    private Component label(int row) {
        return switch (row) {
            // Keys count from the row's lower bound: height -2 maps to ".0" and 2 to ".4"; build
            // -1 to 1 maps to ".0" to ".2".
            case 0, 1, 4 -> Component.m_237115_("screen.auren.look." + ROWS[row] + "." + (value[row] - lo[row]));
            default -> {
                int drawn = row == 2 ? DRAWN_FACES : DRAWN_HAIRS;
                // Beyond the drawn set, the label shows a 1-based position out of the total: hair
                // value 9 with hi 11 gives 10 of 12.
                yield value[row] < drawn
                        ? Component.m_237115_("screen.auren.look." + ROWS[row] + "." + value[row])
                        : Component.m_237110_("screen.auren.look.numbered", value[row] + 1, hi[row] + 1);
            }
        };
    }

    private final List<Text> texts = new ArrayList<>();

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The text is rebuilt every frame, so any step shows at once.
        texts.clear();

        // ---- the headings and the rows ------------------------------------------------------
        centred(f_96539_, top + 12, Ink.INK);
        centred(Component.m_237115_("screen.auren.look.latin"), top + 26, Ink.GOLD_INK);
        centred(Component.m_237110_(packet.recorded ? "screen.auren.look.again" : "screen.auren.look.first", packet.name),
                top + 40, Ink.BARK);

        int y = top + 58;
        for (int i = 0; i < ROWS.length; i++) {
            texts.add(new Text(Component.m_237115_("screen.auren.look." + ROWS[i]).m_7532_(), left + ROWS_X, y + 5, Ink.INK));
            Component v = label(i);
            texts.add(new Text(v.m_7532_(), left + W - PAD - 64 - f_96547_.m_92852_(v) / 2, y + 5, Ink.BARK));
            y += ROW;
        }

        // ---- the plate ----------------------------------------------------------------------
        g.m_280509_(0, 0, f_96543_, f_96544_, Ink.DIM);
        g.m_280509_(left, top, left + W, top + plateHeight, Ink.VELLUM);
        Ink.outline(g, left, top, W, plateHeight, Ink.GOLD);
        Ink.outline(g, left + 3, top + 3, W - 6, plateHeight - 6, Ink.RULE_SOFT);

        // ---- the portrait frame ---------------------------------------------------------------
        int px = left + PAD;
        // The 88-pixel frame is centred on the 120 pixels of rows: py = top + 74.
        int py = top + 58 + (ROWS.length * ROW - PORTRAIT) / 2;
        g.m_280509_(px, py, px + PORTRAIT, py + PORTRAIT, Ink.VELLUM_DEEP);
        Ink.outline(g, px, py, PORTRAIT, PORTRAIT, Ink.GOLD);
        ResourceLocation sheet = packet.sheetHash.isEmpty()
                ? null : ClientSkins.picture(packet.sheetUrl, packet.sheetHash);
        if (sheet != null && value[2] < DRAWN_FACES && value[3] < DRAWN_HAIRS) {
            // Build scales the width: -1, 0 and 1 give 74, 77 and 80 pixels.
            int w = Math.round(80 * (0.92f + 0.04f * (value[1] + 1)));
            // Height scales the height: -2 to 2 give 72, 74, 76, 78 and 80 pixels. The figure is
            // bottom-aligned 4 pixels above the frame and centred across it.
            int h = Math.round(80 * (0.90f + 0.025f * (value[0] + 2)));
            // Hair picks the 8x8 cell's column on the sheet, face its row.
            g.m_280411_(sheet, px + (PORTRAIT - w) / 2, py + PORTRAIT - 4 - h, w, h,
                    value[3] * 8f, value[2] * 8f, 8, 8, 64, 64);
        } else {
            // With no hash the text says there is no portrait; with a hash but nothing drawn it
            // says to wait.
            Component none = Component.m_237115_(packet.sheetHash.isEmpty()
                    ? "screen.auren.look.portrait.none" : "screen.auren.look.portrait.wait");
            // Five pixels up per line centres the block on py + 44, the frame's middle: two lines
            // start at py + 34.
            int ty = py + 44 - f_96547_.m_92923_(none, PORTRAIT - 10).size() * 5;
            for (var line : f_96547_.m_92923_(none, PORTRAIT - 10)) {
                g.m_280649_(f_96547_, line, px + (PORTRAIT - f_96547_.m_92724_(line)) / 2, ty, Ink.INK_FAINT, false);
                ty += 10;
            }
        }

        // ---- the text, drawn flat ---------------------------------------------------------------
        for (Text t : texts) {
            g.m_280649_(f_96547_, t.line(), t.x(), t.y(), t.colour(), false);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void centred(Component text, int y, int colour) {
        // Centred across the full width in f_96543_, which lines up with the plate because the
        // plate is centred the same way.
        texts.add(new Text(text.m_7532_(), (f_96543_ - f_96547_.m_92852_(text)) / 2, y, colour));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private record Text(FormattedCharSequence line, int x, int y, int colour) {
    }
}

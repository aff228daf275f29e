/*
 * The gate's admittance code, shown in place of the plain disconnect screen. When the gate lets a
 * linking player's five minutes run out it disconnects them with its "auren.gate.code" prompt
 * (Gate.codeMessage: the code, then the link URL). onOpening sees a DisconnectedScreen about to
 * open with that prompt as its reason and opens this screen instead: the code large on the plate,
 * the URL beneath, and buttons to copy the code, open the link (through the confirm-link screen)
 * or go back.
 */
package xyz.fennerix.auren.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/** The admittance code, large enough to type from. */
public final class GateCodeScreen extends Screen {

    private static final int W = 300;
    private static final int H = 150;

    private final String code;
    private final String url;

    private int left;
    private int top;

    GateCodeScreen(String code, String url) {
        super(Component.m_237115_("screen.auren.gate.title"));
        this.code = code;
        this.url = url;
    }

    /** Swaps the disconnect screen for this one when its reason is the gate's code prompt. */
    public static void onOpening(ScreenEvent.Opening event) {
        if (!(event.getNewScreen() instanceof DisconnectedScreen screen)) return;
        Component reason = ObfuscationReflectionHelper.getPrivateValue(DisconnectedScreen.class, screen, "f_95988_");
        if (reason != null && reason.m_214077_() instanceof TranslatableContents t
                && "auren.gate.code".equals(t.m_237508_()) && t.m_237523_().length >= 2) {
            event.setNewScreen(new GateCodeScreen(String.valueOf(t.m_237523_()[0]), String.valueOf(t.m_237523_()[1])));
        }
    }

    @Override
    protected void m_7856_() {
        left = (f_96543_ - W) / 2;
        top = Math.max(8, (f_96544_ - H) / 2);
        int y = top + H - 30;
        int w = (W - 4 * 10) / 3;
        m_142416_(new Ink.Button(left + 10, y, w, 20, Component.m_237115_("screen.auren.gate.copy"),
                () -> f_96541_.f_91068_.m_90911_(code)));
        m_142416_(new Ink.Button(left + 20 + w, y, w, 20, Component.m_237115_("screen.auren.gate.open"),
                () -> ConfirmLinkScreen.m_274480_(url, this, true)));
        m_142416_(new Ink.Button(left + 30 + 2 * w, y, w, 20, Component.m_237115_("screen.auren.leave"), this::m_7379_));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280509_(0, 0, f_96543_, f_96544_, Ink.DIM);
        g.m_280509_(left, top, left + W, top + H, Ink.VELLUM);
        Ink.outline(g, left, top, W, H, Ink.GOLD);
        centred(g, f_96539_, top + 12, Ink.OXBLOOD);
        // The code, three times the size of the text.
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(3.0F, 3.0F, 1.0F);
        int cw = f_96547_.m_92895_(code) * 3;
        g.m_280056_(f_96547_, code, (f_96543_ - cw) / 6, (top + 36) / 3, Ink.INK, false);
        g.m_280168_().m_85849_();
        centred(g, Component.m_237110_("screen.auren.gate.hint", url), top + 76, Ink.BARK);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void centred(GuiGraphics g, Component text, int y, int colour) {
        g.m_280614_(f_96547_, text, (f_96543_ - f_96547_.m_92852_(text)) / 2, y, colour, false);
    }
}

/* Stand-in for Minecraft's ConfirmLinkScreen (1.20.1, SRG names): asks before a link is opened; the stand-in keeps the link and opens no browser. */
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends Screen {
    /** The link asked about. */
    public final String url;
    private final Screen last;

    public ConfirmLinkScreen(String url, Screen last) {
        super(Component.m_237115_("chat.link.confirmTrusted"));
        this.url = url;
        this.last = last;
    }

    /** confirmLinkNow: shows the question over the given screen */
    public static void m_274480_(String url, Screen last, boolean trusted) {
        Minecraft.m_91087_().m_91152_(new ConfirmLinkScreen(url, last));
    }

    /** onClose: back to the screen it was asked over */
    @Override
    public void m_7379_() { f_96541_.m_91152_(last); }
}

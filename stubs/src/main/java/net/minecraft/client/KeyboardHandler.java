/* Stand-in for Minecraft's KeyboardHandler (1.20.1, SRG names): the client's keyboard; it keeps the clipboard. */
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    /** getClipboard */
    public String m_90876_() { return clipboard; }

    /** setClipboard */
    public void m_90911_(String text) { clipboard = text; }
}

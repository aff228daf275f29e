/* Stand-in for Minecraft's TranslatableContents (1.20.1, SRG names): a translation key and its arguments. */
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private final Object[] args;
    private final String key;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    /** getKey */
    public String m_237508_() { return key; }

    /** getArgs */
    public Object[] m_237523_() { return args; }
}

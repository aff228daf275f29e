/* Stand-in for Minecraft's RenderType (1.20.1, SRG names): a way of drawing. */
package net.minecraft.client.renderer;

public class RenderType {
    private static final RenderType LIGHTNING = new RenderType("lightning");
    private final String name;

    private RenderType(String name) { this.name = name; }

    /** lightning */
    public static RenderType m_110502_() { return LIGHTNING; }

    @Override
    public String toString() { return name; }
}

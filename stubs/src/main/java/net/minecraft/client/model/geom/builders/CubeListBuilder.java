/* Stand-in for Minecraft's CubeListBuilder (1.20.1, SRG names): the boxes of a part. */
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

public class CubeListBuilder {
    final List<float[]> boxes = new ArrayList<>();
    private int u, v;

    /** create */
    public static CubeListBuilder m_171558_() { return new CubeListBuilder(); }

    /** addBox */
    public CubeListBuilder m_171481_(float x, float y, float z, float w, float h, float d) {
        boxes.add(new float[] {x, y, z, w, h, d, u, v});
        return this;
    }

    /** texOffs */
    public CubeListBuilder m_171514_(int u, int v) { this.u = u; this.v = v; return this; }
}

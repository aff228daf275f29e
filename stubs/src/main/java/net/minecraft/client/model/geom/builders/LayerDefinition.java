/* Stand-in for Minecraft's LayerDefinition (1.20.1, SRG names): a mesh and its texture size, baked into parts. */
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

public class LayerDefinition {
    private final MeshDefinition mesh;
    private final int width, height;

    private LayerDefinition(MeshDefinition mesh, int width, int height) {
        this.mesh = mesh;
        this.width = width;
        this.height = height;
    }

    /** create */
    public static LayerDefinition m_171565_(MeshDefinition mesh, int width, int height) { return new LayerDefinition(mesh, width, height); }

    /** bakeRoot */
    public ModelPart m_171564_() { return mesh.m_171576_().m_171583_(width, height); }
}

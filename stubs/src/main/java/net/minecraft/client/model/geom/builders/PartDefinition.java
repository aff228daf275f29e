/* Stand-in for Minecraft's PartDefinition (1.20.1, SRG names): a named part, its boxes, pose and children. */
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();
    private final PartPose pose;

    /**
     * The cubes are dropped, so baked parts hold no boxes, while vanilla bakes them into each
     * part.
     */
    PartDefinition(CubeListBuilder cubes, PartPose pose) { this.pose = pose; }

    /** addOrReplaceChild */
    public PartDefinition m_171599_(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(cubes, pose);
        children.put(name, child);
        return child;
    }

    /** bake */
    public ModelPart m_171583_(int width, int height) {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.m_171583_(width, height)));
        ModelPart part = new ModelPart(baked);
        part.m_171322_(pose);
        return part;
    }
}

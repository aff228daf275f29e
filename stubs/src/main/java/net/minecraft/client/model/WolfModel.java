/* Stand-in for Minecraft's WolfModel (1.20.1, SRG names): a wolf's parts, drawn in a colour that can be set. */
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public class WolfModel<T extends Entity> extends EntityModel<T> {
    private final ModelPart root;
    private float r = 1, g = 1, b = 1;

    public WolfModel(ModelPart root) { this.root = root; }

    /** setColor */
    public void m_102419_(float r, float g, float b) { this.r = r; this.g = g; this.b = b; }

    /** renderToBuffer */
    @Override
    public void m_7695_(PoseStack pose, VertexConsumer consumer, int light, int overlay, float r, float g, float b, float a) {
        root.m_104306_(pose, consumer, light, overlay, this.r * r, this.g * g, this.b * b, a);
    }
}

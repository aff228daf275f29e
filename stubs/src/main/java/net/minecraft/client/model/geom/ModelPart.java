/* Stand-in for Minecraft's ModelPart (1.20.1, SRG names): a part tree with pose and visibility; drawing counts vertices and draws nothing. */
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public final class ModelPart {
    /** x */
    public float f_104200_;
    /** y */
    public float f_104201_;
    /** z */
    public float f_104202_;
    /** xRot */
    public float f_104203_;
    /** yRot */
    public float f_104204_;
    /** zRot */
    public float f_104205_;
    /** visible */
    public boolean f_104207_ = true;
    private final Map<String, ModelPart> children;
    /** The pose loaded last, which resetPose returns to. */
    private PartPose initial;
    /** A part of a vanilla layer makes any child it is asked for (the stand-in holds no vanilla meshes). */
    private final boolean open;
    /** How many times the part was drawn. */
    public int drawn;

    public ModelPart(Map<String, ModelPart> children) { this(children, false); }

    ModelPart(Map<String, ModelPart> children, boolean open) {
        this.children = new LinkedHashMap<>(children);
        this.open = open;
    }

    /** copyFrom: the other part's pose. */
    public void m_104315_(ModelPart other) {
        f_104200_ = other.f_104200_; f_104201_ = other.f_104201_; f_104202_ = other.f_104202_;
        f_104203_ = other.f_104203_; f_104204_ = other.f_104204_; f_104205_ = other.f_104205_;
    }

    /** A part of a vanilla model, whose children are made as they are asked for. */
    public static ModelPart vanilla() { return new ModelPart(Map.of(), true); }

    /** loadPose */
    public void m_171322_(PartPose pose) {
        f_104200_ = pose.x(); f_104201_ = pose.y(); f_104202_ = pose.z();
        f_104203_ = pose.xRot(); f_104204_ = pose.yRot(); f_104205_ = pose.zRot();
        initial = pose;
    }

    /** getChild */
    public ModelPart m_171324_(String name) {
        ModelPart child = children.get(name);
        if (child == null && open) children.put(name, child = vanilla());
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    /** translateAndRotate */
    public void m_104299_(PoseStack pose) {}

    /** render */
    public void m_104301_(PoseStack pose, VertexConsumer consumer, int light, int overlay) {
        m_104306_(pose, consumer, light, overlay, 1, 1, 1, 1);
    }

    /** render (tinted): one vertex at the part's pivot, in the tint, stands for its mesh (the stand-in holds no cube geometry). */
    public void m_104306_(PoseStack pose, VertexConsumer consumer, int light, int overlay, float r, float g, float b, float a) {
        if (!f_104207_) return;
        drawn++;
        consumer.m_252986_(pose.m_85850_().m_252922_(), f_104200_, f_104201_, f_104202_).m_85950_(r, g, b, a).m_86008_(overlay).m_85969_(light).m_5752_();
        for (ModelPart child : children.values()) child.m_104306_(pose, consumer, light, overlay, r, g, b, a);
    }

    /** getAllParts: this part and every part below it. */
    public java.util.stream.Stream<ModelPart> m_171331_() {
        return java.util.stream.Stream.concat(java.util.stream.Stream.of(this),
                children.values().stream().flatMap(ModelPart::m_171331_));
    }

    /** resetPose */
    public void m_233569_() { if (initial != null) m_171322_(initial); }
}

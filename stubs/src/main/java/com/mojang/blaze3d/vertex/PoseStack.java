/* Stand-in for Minecraft's PoseStack (1.20.1, SRG names): a stack of transforms the client's drawing pushes and pops; kept, never drawn with. */
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() { poses.add(new Pose(new Matrix4f(), new Matrix3f())); }

    /** translate */
    public void m_252880_(float x, float y, float z) { poses.getLast().f_85852_.translate(x, y, z); }

    /** pushPose */
    public void m_85836_() {
        Pose top = poses.getLast();
        poses.addLast(new Pose(new Matrix4f(top.f_85852_), new Matrix3f(top.f_85853_)));
    }

    /** scale */
    public void m_85841_(float x, float y, float z) { poses.getLast().f_85852_.scale(x, y, z); }

    /** popPose */
    public void m_85849_() { poses.removeLast(); }

    /** last */
    public Pose m_85850_() { return poses.getLast(); }

    /** One level of the stack: the position and normal matrices. */
    public static final class Pose {
        /** pose */
        final Matrix4f f_85852_;
        /** normal */
        final Matrix3f f_85853_;

        Pose(Matrix4f pose, Matrix3f normal) {
            f_85852_ = pose;
            f_85853_ = normal;
        }

        /** pose */
        public Matrix4f m_252922_() { return f_85852_; }

        /** normal */
        public Matrix3f m_252943_() { return f_85853_; }
    }

    private int depth;

    /** mulPose */
    public void m_252781_(org.joml.Quaternionf rotation) {}

    /** translate(double) */
    public void m_85837_(double x, double y, double z) {}
}

/* Stand-in for Mojang's PoseStack (1.20.1, SRG names): the depth of pushed poses (nothing is transformed). */
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class PoseStack {
    private int depth;

    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() { poses.add(new Pose(new Matrix4f(), new Matrix3f())); }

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

    /** translate */
    public void m_252880_(float x, float y, float z) {}

    /** pushPose */
    public void m_85836_() { depth++; }

    /** scale */
    public void m_85841_(float x, float y, float z) {}

    /** popPose */
    public void m_85849_() { depth--; }

    /** mulPose */
    public void m_252781_(org.joml.Quaternionf rotation) {}

    /** translate(double) */
    public void m_85837_(double x, double y, double z) {}

    /** last */
    public Pose m_85850_() { return poses.getLast(); }
}

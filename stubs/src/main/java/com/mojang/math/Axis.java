/* Stand-in for Mojang's Axis: a unit axis that turns degrees into a rotation (joml). */
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    Axis XP = r -> new Quaternionf().rotationX(r);
    Axis YP = r -> new Quaternionf().rotationY(r);
    Axis ZP = r -> new Quaternionf().rotationZ(r);
    /** XP */
    Axis f_252529_ = XP;
    /** YP */
    Axis f_252436_ = YP;
    /** ZP */
    Axis f_252403_ = ZP;

    /** rotation (radians) */
    Quaternionf m_252961_(float radians);

    /** rotationDegrees */
    default Quaternionf m_252977_(float degrees) { return m_252961_((float) Math.toRadians(degrees)); }
}

/* Stand-in for Forge's ViewportEvent: the camera's angles, field of view and fog colour, which mods may change. */
package net.minecraftforge.client.event;

import net.minecraft.client.Camera;
import net.minecraftforge.eventbus.api.Event;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Forge's viewport events also carry the game renderer, which this stub leaves out.
 */
public class ViewportEvent extends Event {
    private final Camera camera;
    private final double partialTick;

    protected ViewportEvent(Camera camera, double partialTick) {
        this.camera = camera;
        this.partialTick = partialTick;
    }

    public Camera getCamera() { return camera; }

    public double getPartialTick() { return partialTick; }

    /** The camera's yaw, pitch and roll. */
    public static class ComputeCameraAngles extends ViewportEvent {
        private float pitch;
        private float roll;
        private float yaw;

        public ComputeCameraAngles(Camera camera, double partialTick, float yaw, float pitch, float roll) {
            super(camera, partialTick);
            this.yaw = yaw;
            this.pitch = pitch;
            this.roll = roll;
        }

        public float getPitch() { return pitch; }

        public float getRoll() { return roll; }

        public float getYaw() { return yaw; }

        public void setPitch(float value) { pitch = value; }

        public void setRoll(float value) { roll = value; }

        public void setYaw(float value) { yaw = value; }
    }

    /** The fog's colour. */
    public static class ComputeFogColor extends ViewportEvent {
        private float blue;
        private float green;
        private float red;

        public ComputeFogColor(Camera camera, double partialTick, float red, float green, float blue) {
            super(camera, partialTick);
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        public float getBlue() { return blue; }

        public float getGreen() { return green; }

        public float getRed() { return red; }

        public void setBlue(float value) { blue = value; }

        public void setGreen(float value) { green = value; }

        public void setRed(float value) { red = value; }
    }

    /** The field of view. */
    public static class ComputeFov extends ViewportEvent {
        /**
         * Forge's ComputeFov also reports whether the configured field of view was used; this stub
         * has no such flag.
         */
        private double fov;

        public ComputeFov(Camera camera, double partialTick, double fov) {
            super(camera, partialTick);
            this.fov = fov;
        }

        public double getFOV() { return fov; }

        public void setFOV(double value) { fov = value; }
    }

    /**
     * Forge's RenderFog also holds the fog shape and can scale the near and far planes; this stub
     * keeps only the two distances.
     */
    @Cancelable
    public static class RenderFog extends ViewportEvent {
        private float farPlaneDistance;
        private final FogRenderer.FogMode mode;
        private float nearPlaneDistance;
        private final FogType type;

        public RenderFog(FogRenderer.FogMode mode, FogType type, Camera camera, double partialTick, float near, float far) {
            super(camera, partialTick);
            this.mode = mode;
            this.type = type;
            this.nearPlaneDistance = near;
            this.farPlaneDistance = far;
        }

        public float getFarPlaneDistance() { return farPlaneDistance; }

        public FogRenderer.FogMode getMode() { return mode; }

        public float getNearPlaneDistance() { return nearPlaneDistance; }

        public FogType getType() { return type; }

        public void setFarPlaneDistance(float distance) { farPlaneDistance = distance; }

        public void setNearPlaneDistance(float distance) { nearPlaneDistance = distance; }
    }
}

/* Stand-in for Forge's ViewportEvent: the client's fog distances, fog colour and camera angles, for mods to change. */
package net.minecraftforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class ViewportEvent extends Event {
    private final Camera camera;
    private final double partialTick;

    public ViewportEvent(Camera camera, double partialTick) {
        this.camera = camera;
        this.partialTick = partialTick;
    }

    /** The field of view. */
    public static class ComputeFov extends ViewportEvent {
        private double fov;

        public ComputeFov(Camera camera, double partialTick, double fov) {
            super(camera, partialTick);
            this.fov = fov;
        }

        public double getFOV() { return fov; }

        public void setFOV(double value) { fov = value; }
    }

    public Camera getCamera() { return camera; }

    public double getPartialTick() { return partialTick; }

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

        public void setPitch(float pitch) { this.pitch = pitch; }

        public void setRoll(float roll) { this.roll = roll; }

        public void setYaw(float yaw) { this.yaw = yaw; }
    }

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

        public void setBlue(float blue) { this.blue = blue; }

        public void setGreen(float green) { this.green = green; }

        public void setRed(float red) { this.red = red; }
    }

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

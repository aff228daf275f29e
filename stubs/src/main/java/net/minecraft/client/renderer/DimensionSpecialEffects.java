/* Stand-in for Minecraft's DimensionSpecialEffects (1.20.1, SRG names, with Forge's render hooks): how a dimension's sky, clouds and fog look; the effects registered by id. */
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public abstract class DimensionSpecialEffects {
    /** EFFECTS: by the id a dimension type names in "effects". */
    public static final Map<ResourceLocation, DimensionSpecialEffects> f_108857_ = new ConcurrentHashMap<>();
    public final float cloudLevel;
    public final boolean constantAmbientLight;
    public final boolean forceBrightLightmap;
    public final boolean hasGround;
    public final SkyType skyType;

    public DimensionSpecialEffects(float cloudLevel, boolean hasGround, SkyType skyType, boolean forceBrightLightmap, boolean constantAmbientLight) {
        this.cloudLevel = cloudLevel;
        this.hasGround = hasGround;
        this.skyType = skyType;
        this.forceBrightLightmap = forceBrightLightmap;
        this.constantAmbientLight = constantAmbientLight;
    }

    /** isFoggyAt */
    public abstract boolean m_5781_(int x, int y);

    /** getBrightnessDependentFogColor */
    public abstract Vec3 m_5927_(Vec3 colour, float brightness);

    /** Forge: draws the clouds itself when true. */
    public boolean renderClouds(ClientLevel level, int ticks, float partial, com.mojang.blaze3d.vertex.PoseStack ps,
                                double camX, double camY, double camZ, org.joml.Matrix4f proj) {
        return false;
    }

    /** Forge: draws the sky itself when true. */
    public boolean renderSky(ClientLevel level, int ticks, float partial, com.mojang.blaze3d.vertex.PoseStack ps,
                             net.minecraft.client.Camera camera, org.joml.Matrix4f proj, boolean isFoggy, Runnable setupFog) {
        return false;
    }

    public enum SkyType { NONE, NORMAL, END }

    /** getSunriseColor */
    public float[] m_7518_(float timeOfDay, float partialTicks) { return null; }
}

/* Stand-in for Minecraft's Options (1.20.1, SRG names): the client's settings the mods read. */
package net.minecraft.client;

public class Options {
    private CameraType cameraType = CameraType.FIRST_PERSON;

    /** hideGui */
    public boolean f_92062_;

    /** keyUp */
    public final KeyMapping f_92085_ = new KeyMapping("key.forward", 87, "key.categories.movement");

    /** keySprint */
    public final KeyMapping f_92091_ = new KeyMapping("key.sprint", 341, "key.categories.movement");

    /** setCameraType */
    public void m_92157_(CameraType type) { cameraType = type; }

    /** getCameraType */
    public CameraType m_92176_() { return cameraType; }
}

/* Stand-in for Pehkui's ScaleData: an entity's scale of one type, its target, easing delay and persistence. */
package virtuoel.pehkui.api;

public class ScaleData {
    private Boolean persistence;
    private float scale = 1.0F;
    private int scaleTickDelay = 20;
    private float targetScale = 1.0F;

    public float getTargetScale() {
        return targetScale;
    }

    public void setPersistence(Boolean persistence) {
        this.persistence = persistence;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setScaleTickDelay(int ticks) {
        this.scaleTickDelay = ticks;
    }

    public void setTargetScale(float scale) {
        this.targetScale = scale;
    }
}

/* Stand-in for playerAnimator's ModifierLayer: a layer holding one animation that can be swapped. */
package dev.kosmx.playerAnim.api.layered;

public class ModifierLayer<T extends IAnimation> implements IAnimation {
    private T animation;

    public T getAnimation() {
        return animation;
    }

    @Override
    public boolean isActive() {
        return animation != null && animation.isActive();
    }

    public void setAnimation(T animation) {
        this.animation = animation;
    }
}

/* Stand-in for playerAnimator's IAnimation: something that may animate a player. */
package dev.kosmx.playerAnim.api.layered;

public interface IAnimation {
    boolean isActive();
}

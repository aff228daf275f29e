/* Stand-in for playerAnimator's mod class: loaded as "playeranimator". */
package dev.kosmx.playerAnim;

import net.minecraftforge.fml.common.Mod;

@Mod("playeranimator")
public class PlayerAnimatorMod {
    public PlayerAnimatorMod() {}
}

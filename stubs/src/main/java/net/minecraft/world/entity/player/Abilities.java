/* Stand-in for Minecraft's Abilities (1.20.1, SRG names): what a player may do. */
package net.minecraft.world.entity.player;

public class Abilities {
    /** flying */
    public boolean f_35935_;
    /** instabuild */
    public boolean f_35937_;
}

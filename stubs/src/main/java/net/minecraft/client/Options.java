/* Stand-in for Minecraft's Options (1.20.1, SRG names): the client's settings the mods read. */
package net.minecraft.client;

public class Options {
    /** hideGui */
    public boolean f_92062_;
}

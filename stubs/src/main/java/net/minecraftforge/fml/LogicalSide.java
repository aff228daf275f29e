/* Stand-in for Forge's LogicalSide: the logical client or server. */
package net.minecraftforge.fml;

public enum LogicalSide { CLIENT, SERVER }

/* Stand-in for Forge's ForgeCapabilities: Forge's own capabilities. */
package net.minecraftforge.common.capabilities;

public class ForgeCapabilities {
}

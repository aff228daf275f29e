/* Stand-in for Minecraft's RegistryAccess (1.20.1, SRG names): the registries a recipe may read while it assembles. */
package net.minecraft.core;

public interface RegistryAccess {
    /** EMPTY */
    RegistryAccess f_243945_ = new RegistryAccess() {};
}

/* Stand-in for Forge's CapabilityToken: an anonymous subclass whose type argument names the capability's interface. */
package net.minecraftforge.common.capabilities;

public abstract class CapabilityToken<T> {
    protected CapabilityToken() {}
}

/* Stand-in for Forge's ICapabilityProvider: what answers for capabilities, by side. */
package net.minecraftforge.common.capabilities;

import net.minecraft.core.Direction;
import net.minecraftforge.common.util.LazyOptional;

public interface ICapabilityProvider {
    default <T> LazyOptional<T> getCapability(Capability<T> cap) { return getCapability(cap, null); }

    <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side);
}

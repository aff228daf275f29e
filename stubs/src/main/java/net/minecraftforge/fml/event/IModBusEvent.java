/* Stand-in for Forge's IModBusEvent: marks an event that is posted on each mod's own bus. */
package net.minecraftforge.fml.event;

public interface IModBusEvent {}

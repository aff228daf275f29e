/* Stand-in for Forge's FMLClientSetupEvent: client setup, fired only in a client run. */
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {}

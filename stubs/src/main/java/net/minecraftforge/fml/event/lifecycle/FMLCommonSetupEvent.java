/* Stand-in for Forge's FMLCommonSetupEvent: setup on both sides, after registries and configs. */
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {}

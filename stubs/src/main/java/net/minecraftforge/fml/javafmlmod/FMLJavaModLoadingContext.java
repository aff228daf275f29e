/* Stand-in for Forge's FMLJavaModLoadingContext: a mod's own context (handed to its constructor, or get() while it is built). */
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class FMLJavaModLoadingContext {
    private final ModContainer container;

    public FMLJavaModLoadingContext(ModContainer container) { this.container = container; }

    public static FMLJavaModLoadingContext get() { return (FMLJavaModLoadingContext) ModLoadingContext.get().extension(); }

    public ModContainer getContainer() { return container; }

    public IEventBus getModEventBus() { return container.getEventBus(); }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec) { container.addConfig(new ModConfig(type, spec, container)); }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec, String fileName) {
        container.addConfig(new ModConfig(type, spec, container, fileName));
    }
}

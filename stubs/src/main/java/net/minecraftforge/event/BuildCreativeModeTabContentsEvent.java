/* Stand-in for Forge's BuildCreativeModeTabContentsEvent: a creative tab being filled; what is accepted is kept. */
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent {
    /** What the tab was given, in order. */
    public final List<ItemLike> accepted = new ArrayList<>();
    private final ResourceKey<CreativeModeTab> tab;

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tab) { this.tab = tab; }

    public void accept(ItemLike item) { accepted.add(item); }

    public void accept(Supplier<? extends ItemLike> item) { accepted.add(item.get()); }

    public ResourceKey<CreativeModeTab> getTabKey() { return tab; }
}

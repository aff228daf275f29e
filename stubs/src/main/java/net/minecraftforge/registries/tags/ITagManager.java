/* Stand-in for Forge's ITagManager: one registry's tags, read through the host's tag keys. */
package net.minecraftforge.registries.tags;

import net.minecraft.tags.TagKey;

public interface ITagManager<V> {
    ITag<V> getTag(TagKey<V> name);

    /** A tag with members (the host knows a tag by what it holds). */
    boolean isKnownTagName(TagKey<V> name);
}

/* Stand-in for Minecraft's Advancement (1.20.1, SRG names): an advancement loaded from data, with the names of its criteria. */
package net.minecraft.advancements;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class Advancement {
    private final Set<String> criteria;
    private final ResourceLocation id;

    public Advancement(ResourceLocation id, Set<String> criteria) {
        this.id = id;
        this.criteria = criteria;
    }

    /** The names of its criteria. */
    public Set<String> criteria() { return criteria; }

    /** getId */
    public ResourceLocation m_138327_() { return id; }
}

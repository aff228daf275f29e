/* Stand-in for Minecraft's AdvancementProgress (1.20.1, SRG names): which criteria of an advancement a player has met; done when all are. */
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdvancementProgress {
    private final Set<String> criteria;
    private final Set<String> met = new LinkedHashSet<>();

    public AdvancementProgress(Set<String> criteria) { this.criteria = criteria; }

    /** Meets one criterion; false when unknown or already met. */
    public boolean grant(String criterion) { return criteria.contains(criterion) && met.add(criterion); }

    /** isDone */
    public boolean m_8193_() { return !criteria.isEmpty() && met.containsAll(criteria); }

    /** getRemainingCriteria */
    public Iterable<String> m_8219_() { return criteria.stream().filter(c -> !met.contains(c)).toList(); }
}

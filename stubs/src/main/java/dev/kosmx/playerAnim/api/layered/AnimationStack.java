/* Stand-in for playerAnimator's AnimationStack: a player's animation layers by priority. */
package dev.kosmx.playerAnim.api.layered;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * This stub keeps only the priority-sorted layer list; unlike playerAnimator's class, it has no
 * tick or transform methods.
 */
public class AnimationStack implements IAnimation {
    private final List<Map.Entry<Integer, IAnimation>> layers = new ArrayList<>();

    public void addAnimLayer(int priority, IAnimation layer) {
        layers.add(Map.entry(priority, layer));
        layers.sort(Comparator.comparingInt(Map.Entry::getKey));
    }

    /** The layers, lowest priority first. */
    public List<IAnimation> getLayers() {
        return layers.stream().map(Map.Entry::getValue).toList();
    }

    @Override
    public boolean isActive() {
        return layers.stream().anyMatch(e -> e.getValue().isActive());
    }

    public boolean removeLayer(IAnimation layer) {
        return layers.removeIf(e -> e.getValue() == layer);
    }
}

/*
 * Wraps one baked model tree and animates it by part name, so every creature shares one pose
 * method whatever parts it has. The constructor looks up each name in NAMES once and caches the
 * hits in parts. The pose method then adds rotations only to cached parts, skipping any name the
 * creature lacks. Swing and amount drive legs and arms, while age alone drives the idle sway of
 * tails, body segments, jaw, core, halo and flippers.
 */
package xyz.fennerix.wiht.client;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/** One hierarchical model that finds whichever parts its creature was given, by name; missing ones hold still. */
public final class WihtModel<T extends Entity> extends HierarchicalModel<T> {

    /** Every part name any creature uses. */
    private static final String[] NAMES = {
            "head", "neck", "tail", "tail_0", "tail_1",
            "leg_0", "leg_1", "leg_2", "leg_3", "leg_left", "leg_right",
            "arm_left", "arm_right", "body_0", "body_1", "body_2", "body_3",
            "core", "halo", "flipper_left", "flipper_right",
            "rider_arm_left", "rider_arm_right", "jaw"};

    private final ModelPart root;
    private final Map<String, ModelPart> parts = new HashMap<>();

    public WihtModel(ModelPart root) {
        this.root = root;
        for (String n : NAMES) {
            // A name found nowhere is simply left out of parts.
            find(root, n);
        }
    }

    /** A part sits either at the root or under "head". */
    private void find(ModelPart at, String name) {
        // The lookup throws NoSuchElementException when the child is absent, and the fallback then
        // retries the name under head; the search only ever descends through children named head,
        // and the name is dropped once no head remains.
        try {
            parts.put(name, at.m_171324_(name));
        } catch (NoSuchElementException e) {
            try {
                find(at.m_171324_("head"), name);
            } catch (NoSuchElementException ignored) {
            }
        }
    }

    @Override
    public ModelPart m_142109_() {
        return root;
    }

    /**
     * turnX and turnY add to a cached part's rotation and ignore names the creature lacks.
     */
    private void turnX(String name, float delta) {
        ModelPart p = parts.get(name);
        if (p != null) {
            p.f_104203_ += delta;
        }
    }

    private void turnY(String name, float delta) {
        ModelPart p = parts.get(name);
        if (p != null) {
            p.f_104204_ += delta;
        }
    }

    @Override
    public void m_6973_(T e, float swing, float amount, float age, float headYaw, float headPitch) {
        // This runs before the deltas because turnX and turnY add with += rather than setting an
        // angle.
        root.m_171331_().forEach(ModelPart::m_233569_);
        // Degrees to radians.
        turnY("head", headYaw * 0.017453292F);
        turnX("head", headPitch * 0.017453292F);
        // s swings between -1.2·amount and +1.2·amount; diagonal legs 0 and 3 take s while 1 and 2
        // take -s, and each arm moves against the leg on its side.
        float s = Mth.m_14089_(swing * 0.6662F) * 1.2F * amount;
        turnX("leg_0", s);
        turnX("leg_3", s);
        turnX("leg_1", -s);
        turnX("leg_2", -s);
        turnX("leg_right", s);
        turnX("leg_left", -s);
        turnX("arm_right", -s * 0.8F);
        turnX("arm_left", s * 0.8F);
        turnX("rider_arm_right", -s * 0.3F);
        turnX("rider_arm_left", s * 0.3F);
        turnY("tail", Mth.m_14031_(age * 0.12F) * 0.25F);
        turnY("tail_0", Mth.m_14031_(age * 0.1F + 2) * 0.25F);
        turnY("tail_1", Mth.m_14031_(age * 0.1F + 3) * 0.35F);
        for (int i = 0; i < 4; i++) {
            turnY("body_" + i, Mth.m_14031_(age * 0.08F + i) * 0.08F);
        }
        // Clamping at zero means the jaw only opens from its rest angle and stays shut for half of
        // each cycle.
        turnX("jaw", Math.max(0.0F, Mth.m_14031_(age * 0.07F)) * 0.25F);
        // Core and halo turn steadily with age in opposite directions rather than oscillating.
        turnY("core", age * 0.15F);
        turnY("halo", -age * 0.08F);
        // Flippers beat in opposition and harder while moving: the amplitude is 0.06 at amount 0
        // and 0.26 at amount 1.
        turnX("flipper_left", Mth.m_14031_(age * 0.2F) * 0.2F * (0.3F + amount));
        turnX("flipper_right", -Mth.m_14031_(age * 0.2F) * 0.2F * (0.3F + amount));
    }
}

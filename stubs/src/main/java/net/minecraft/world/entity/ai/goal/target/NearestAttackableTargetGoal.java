/* Stand-in for Minecraft's NearestAttackableTargetGoal (1.20.1, SRG names): target the nearest living entity of a kind that passes a test. */
package net.minecraft.world.entity.ai.goal.target;

import java.util.Comparator;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    private final Predicate<LivingEntity> test;
    private final Class<T> type;

    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee) { this(mob, type, 10, mustSee, false, null); }

    public NearestAttackableTargetGoal(Mob mob, Class<T> type, int interval, boolean mustSee, boolean mustReach, Predicate<LivingEntity> test) {
        super(mob);
        this.type = type;
        this.test = test;
    }

    /** canUse: a fitting entity within sixteen blocks becomes the target. */
    @Override
    public boolean m_8036_() {
        var found = f_26135_.m_9236_().m_6443_(type, f_26135_.m_20191_().m_82377_(16, 4, 16),
                e -> e != f_26135_ && e.m_6084_() && (test == null || test.test(e)));
        T nearest = found.stream().min(Comparator.comparingDouble(e -> e.m_20280_(f_26135_))).orElse(null);
        if (nearest != null) f_26135_.m_6710_(nearest);
        return nearest != null;
    }
}

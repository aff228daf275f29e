/*
 * The hob that comes at dusk to a lit hearth and keeps it. It stays within a few blocks of its
 * hearth, and once each dawn (or when /wiht night asks) it reckons the night: a bucket of milk, the
 * cream, left lying by the hearth is taken and the hob does the chores (auren's hob work: crops
 * tended, loose things put away); three nights in a row without it and the hob turns boggart, for
 * good. The boggart flag is synced for the texture; hearth, neglect, the day last reckoned and the
 * flag are saved.
 */
package xyz.fennerix.wiht.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** A small house-spirit bound to a hearth: kept with cream it does the chores, neglected it sours. */
public class Hob extends Wiht {

    private static final EntityDataAccessor<Boolean> BOGGART =
            SynchedEntityData.m_135353_(Hob.class, EntityDataSerializers.f_135035_);

    /** The hearth it keeps; null until the spawner or the summon binds it. */
    public BlockPos hearth;
    /** Nights in a row without cream. */
    private int neglect;
    /** The day last reckoned, so each dawn counts once. */
    private long reckoned = -1;

    public Hob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override public String kind() { return "hob"; }

    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 12.0)
                .m_22268_(Attributes.f_22279_, 0.3);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(BOGGART, false);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0f));
    }

    /** A boggart wears its own face. */
    public boolean boggart() {
        return this.f_19804_.m_135370_(BOGGART);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_ || hearth == null) return;
        // Keeps to its hearth.
        if (f_19797_ % 20 == 0 && m_20183_().m_123331_(hearth) > 36) {
            m_21573_().m_26519_(hearth.m_123341_() + 0.5, hearth.m_123342_(), hearth.m_123343_() + 0.5, 0.8);
        }
        long time = m_9236_().m_46468_();
        long day = time / 24000L;
        // Dawn is the first 1000 ticks of a day.
        if (time % 24000L < 1000L && day != reckoned) {
            reckoned = day;
            reckon();
        }
    }

    /** Judges the night just gone: cream by the hearth means chores, else another night's neglect. */
    public void reckon() {
        if (!(m_9236_() instanceof ServerLevel sl) || hearth == null || boggart()) return;
        for (ItemEntity item : sl.m_45976_(ItemEntity.class, new AABB(hearth).m_82400_(3))) {
            if (!item.m_32055_().m_150930_(Items.f_42455_)) continue;
            item.m_32045_(new ItemStack(Items.f_42446_));
            neglect = 0;
            xyz.fennerix.auren.folc.Hob.work(sl, hearth);
            return;
        }
        if (++neglect >= 3) this.f_19804_.m_135381_(BOGGART, true);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (hearth != null) tag.m_128356_("Hearth", hearth.m_121878_());
        tag.m_128405_("Neglect", neglect);
        tag.m_128356_("Reckoned", reckoned);
        tag.m_128379_("Boggart", boggart());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Hearth")) hearth = BlockPos.m_122022_(tag.m_128454_("Hearth"));
        neglect = tag.m_128451_("Neglect");
        if (tag.m_128441_("Reckoned")) reckoned = tag.m_128454_("Reckoned");
        this.f_19804_.m_135381_(BOGGART, tag.m_128471_("Boggart"));
    }
}

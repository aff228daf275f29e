/*
 * Drives a mob that switches between seal and human form through a synced flag, with the server
 * checking every 10 ticks. At night beside water it may shed, turning human and dropping a skin
 * stamped with its UUID. While human it either follows its holder and becomes a named villager
 * once that player is close and a bed is near, or, with no holder by dawn, destroys its own nearby
 * skins and reverts. The form flag, the shed flag and the holder are saved with the entity.
 */
package xyz.fennerix.wiht.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import xyz.fennerix.wiht.AurenWiht;
import xyz.fennerix.wiht.Report;

/** A seal that comes ashore near water at night and sheds its skin. In human form she follows the
 * holder and, near a bed, turns into a named villager; unclaimed by dawn, she returns to the sea. */
public class Selkie extends Wiht {

    /**
     * Synced so clients see the current form; it starts as false, the seal form.
     */
    private static final EntityDataAccessor<Boolean> HUMAN =
            SynchedEntityData.m_135353_(Selkie.class, EntityDataSerializers.f_135035_);

    /** The player she follows; cleared when she returns to the sea. */
    public UUID holder;
    /** Set when she has shed her skin. */
    public boolean shed;

    public Selkie(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override public String kind() { return "selkie"; }

    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.25);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(HUMAN, false);
    }

    public boolean human() {
        return this.f_19804_.m_135370_(HUMAN);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(6, new RandomStrollGoal(this, 0.5));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 8f));
    }

    /**
     * Scans a 9 by 4 by 9 box around her block, 4 out sideways and from 2 below to 1 above, and
     * stops at the first water found.
     */
    boolean nearWater() {
        for (BlockPos p : BlockPos.m_121940_(m_20183_().m_7918_(-4, -2, -4), m_20183_().m_7918_(4, 1, 4)))
            if (this.m_9236_().m_6425_(p).m_192917_(net.minecraft.world.level.material.Fluids.f_76193_))
                return true;
        return false;
    }

    /** Turns human and drops her skin, tagged with her UUID, beside her. */
    public void shed() {
        // Does nothing if she is already human, so one shedding yields one skin. It also runs only
        // when the level is a server level.
        if (human() || !(this.m_9236_() instanceof ServerLevel sl)) return;
        this.f_19804_.m_135381_(HUMAN, true);
        this.shed = true;
        ItemStack skin = new ItemStack(AurenWiht.SELKIE_SKIN.get());
        skin.m_41784_().m_128362_("Selkie", this.m_20148_());
        ItemEntity it = new ItemEntity(sl, this.m_20185_() + 0.8, this.m_20186_() + 0.2,
                this.m_20189_(), skin);
        it.m_149678_();
        sl.m_7967_(it);
        this.m_5496_(AurenWiht.sound("selkie.song"), 1f, 1f);
    }

    /**
     * Clears holder and shed along with the form, so a later night can shed again; the entity
     * itself stays in the world.
     */
    public void toSea() {
        this.f_19804_.m_135381_(HUMAN, false);
        this.holder = null;
        this.shed = false;
        this.m_5496_(AurenWiht.sound("seal.bark"), 1f, 1f);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_ || this.f_19797_ % 10 != 0) return;
        // Day time is folded into one 24000-tick day. Shedding needs 14001 to 21999 and the dawn
        // test below needs under 1000 or over 23200, so the two windows never overlap. With every
        // condition met, each check sheds at 1 in 30, about 300 ticks on average.
        long t = this.m_9236_().m_46468_() % 24000L;
        // Night at the edge of the water: she comes ashore to sing.
        if (!human() && t > 14000 && t < 22000 && !this.m_20069_() && nearWater()
                && f_19796_.m_188503_(30) == 0)
            shed();
        if (!human()) return;
        // Unclaimed at dawn: her skin nearby vanishes and she goes back to the sea.
        if (holder == null) {
            // A human with no holder waits for the dawn window. Then only skin item entities
            // stamped with her UUID within 6 blocks of her box are discarded; skins held in an
            // inventory are untouched.
            if (t < 1000 || t > 23200) {
                for (ItemEntity it : this.m_9236_().m_6443_(ItemEntity.class,
                        this.m_20191_().m_82400_(6), i -> skinOf(i.m_32055_())))
                    it.m_146870_();
                toSea();
            }
            return;
        }
        // With a holder set but not found in this level, the check ends here, so she stays human
        // and the dawn revert is skipped.
        Player h = this.m_9236_().m_46003_(holder);
        if (h == null) return;
        // She paths to the holder only beyond 4 blocks. Marriage needs the holder under 8 blocks
        // and a bed in the box bedNear scans.
        if (this.m_20270_(h) > 4)
            this.m_21573_().m_5624_(h, 1.0);
        if (this.m_20270_(h) < 8 && bedNear())
            wed((ServerPlayer) h);
    }

    /**
     * Matches only a skin item whose Selkie UUID equals this entity's, so another selkie's skin is
     * never cleared.
     */
    boolean skinOf(ItemStack s) {
        return s.m_150930_(AurenWiht.SELKIE_SKIN.get()) && s.m_41782_()
                && s.m_41783_().m_128403_("Selkie")
                && s.m_41783_().m_128342_("Selkie").equals(this.m_20148_());
    }

    /**
     * Checks an 11 by 4 by 11 box, 5 out sideways and from 1 below to 2 above, for any block in
     * the bed tag.
     */
    boolean bedNear() {
        for (BlockPos p : BlockPos.m_121940_(m_20183_().m_7918_(-5, -1, -5), m_20183_().m_7918_(5, 2, 5)))
            if (this.m_9236_().m_8055_(p).m_204336_(net.minecraft.tags.BlockTags.f_13038_))
                return true;
        return false;
    }

    /**
     * The villager takes her position and yaw and gets two tags, one carrying the holder's UUID.
     * If it cannot be created she stays, and the next 10-tick check tries again.
     */
    void wed(ServerPlayer h) {
        ServerLevel sl = (ServerLevel) this.m_9236_();
        net.minecraft.world.entity.npc.Villager v =
                EntityType.f_20492_.m_20615_(sl);
        if (v == null) return;
        v.m_7678_(m_20185_(), m_20186_(), m_20189_(), m_146908_(), 0);
        v.m_6593_(Component.m_237115_("auren_wiht.selkie.name"));
        v.m_20049_("auren_selkie");
        v.m_20049_("auren_selkie_wed_" + h.m_20148_());
        v.m_21530_();
        sl.m_7967_(v);
        h.m_213846_(Component.m_237115_("auren_wiht.selkie.wed")
                .m_130944_(net.minecraft.ChatFormatting.AQUA, net.minecraft.ChatFormatting.ITALIC));
        Report.send(h, "selkie_wed", java.util.Map.of());
        this.m_146870_();
    }

    @Override
    protected SoundEvent m_7515_() {
        return human() ? AurenWiht.sound("selkie.song") : AurenWiht.sound("seal.bark");
    }

    @Override
    public int m_8100_() {
        return 400;
    }

    @Override
    public boolean m_6040_() { return true; } // breathes underwater

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Human", human());
        tag.m_128379_("Shed", shed);
        // Holder is written only when set and read only when present, so a save without it leaves
        // holder as it was.
        if (holder != null) tag.m_128362_("Holder", holder);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.f_19804_.m_135381_(HUMAN, tag.m_128471_("Human"));
        this.shed = tag.m_128471_("Shed");
        if (tag.m_128403_("Holder")) this.holder = tag.m_128342_("Holder");
    }
}

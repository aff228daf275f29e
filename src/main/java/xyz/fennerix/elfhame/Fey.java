/*
 * The fey folk of Elfhame: one humanoid entity whose role (queen, winter_king, pixie, brownie,
 * trooper, goblin, beast, sluagh, changeling, founder) is synced to clients, which draw and size it
 * by role. A founder also carries its lineage, and an angered founder fights the one who angered
 * it. A player's use of a goblin is a trade at the goblin market, of a founder a waking; the fey
 * will not deal with one who carries cold iron. Role, lineage and anger are saved with the entity.
 */
package xyz.fennerix.elfhame;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** One of the fey; what it is and does follows its role. */
public class Fey extends PathfinderMob {
    static final EntityDataAccessor<String> ROLE = SynchedEntityData.m_135353_(Fey.class,
            EntityDataSerializers.f_135030_);

    /** The founder's lineage (one of Sleepers.LINEAGES); empty for every other role. */
    public String lineage = "";
    /** A founder woken with a sword: it fights its target. */
    public boolean angry;

    public Fey(EntityType<? extends Fey> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22281_, 4.0);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(ROLE, "pixie");
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // Only an angry founder is ever given a target, so only it attacks.
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.1, true));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.6));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8f));
    }

    public String role() { return f_19804_.m_135370_(ROLE); }

    public void setRole(String role) { f_19804_.m_135381_(ROLE, role); }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (m_9236_().f_46443_ || hand != InteractionHand.MAIN_HAND || !(player instanceof ServerPlayer p)) {
            return InteractionResult.PASS;
        }
        if (Customs.carriesIron(p)) return InteractionResult.PASS; // the fey will not deal with cold iron
        switch (role()) {
            case "goblin" -> Market.trade(p, this);
            case "founder" -> Sleepers.wake(p, this);
            default -> { return InteractionResult.PASS; }
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_7380_(CompoundTag t) {
        super.m_7380_(t);
        t.m_128359_("role", role());
        t.m_128359_("lineage", lineage);
        t.m_128379_("angry", angry);
    }

    @Override
    public void m_7378_(CompoundTag t) {
        super.m_7378_(t);
        if (t.m_128441_("role")) setRole(t.m_128461_("role"));
        lineage = t.m_128461_("lineage");
        angry = t.m_128471_("angry");
    }
}

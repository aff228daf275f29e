/*
 * Puts a character's body into the world as a pathfinding mob. Its character id, skin URL, skin
 * hash and slim flag live in synced entity data; be sets all four together and four getters read
 * them back. Its goals keep it afloat, pull it back within 5 blocks of the point given to post,
 * let it wander by day and turn it toward nearby players. On the side where f_46443_ is false, it
 * asks Bodies.owns once per 40 counts of f_19797_ and discards itself when the answer is no.
 * Main-hand use on that side goes to Bodies.onUse.
 */
package xyz.fennerix.auren.body;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A character's body, left standing in the world.
 *
 * <p>It cannot be hurt, leashed or affected by effects, never despawns on its own, and is discarded as soon as
 * {@link Bodies} no longer owns it. Using it with the main hand is handed to {@link Bodies#onUse}.
 */
public class BodyEntity extends PathfinderMob {

    /** The character this body speaks for. */
    private static final EntityDataAccessor<String> CHARACTER =
            SynchedEntityData.m_135353_(BodyEntity.class, EntityDataSerializers.f_135030_);

    /** The character's skin URL. */
    private static final EntityDataAccessor<String> SKIN_URL =
            SynchedEntityData.m_135353_(BodyEntity.class, EntityDataSerializers.f_135030_);

    /** The skin's hash. */
    private static final EntityDataAccessor<String> SKIN_HASH =
            SynchedEntityData.m_135353_(BodyEntity.class, EntityDataSerializers.f_135030_);

    private static final EntityDataAccessor<Boolean> SLIM =
            SynchedEntityData.m_135353_(BodyEntity.class, EntityDataSerializers.f_135035_);

    public BodyEntity(EntityType<? extends BodyEntity> type, Level level) {
        super(type, level);
        // Invulnerable, never despawns, and gives no experience.
        m_20331_(true);
        m_21530_();
        f_21364_ = 0;
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.22D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(CHARACTER, "");
        f_19804_.m_135372_(SKIN_URL, "");
        f_19804_.m_135372_(SKIN_HASH, "");
        f_19804_.m_135372_(SLIM, false);
    }

    /**
     * Overwrites all four synced values at once, so the caller must supply every one; there is no
     * partial update.
     */
    public void be(String characterId, String skinUrl, String skinHash, boolean slim) {
        f_19804_.m_135381_(CHARACTER, characterId);
        f_19804_.m_135381_(SKIN_URL, skinUrl);
        f_19804_.m_135381_(SKIN_HASH, skinHash);
        f_19804_.m_135381_(SLIM, slim);
    }

    public String characterId() {
        return f_19804_.m_135370_(CHARACTER);
    }

    public String skinUrl() {
        return f_19804_.m_135370_(SKIN_URL);
    }

    public String skinHash() {
        return f_19804_.m_135370_(SKIN_HASH);
    }

    public boolean slim() {
        return f_19804_.m_135370_(SLIM);
    }

    /**
     * Goals are added with the numbers 0, 2, 4 and 6. In the goal selector a lower number wins
     * when goals compete, so floating comes before drifting back to the post, which comes before
     * strolling and looking at players.
     */
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        // Drift back towards the post if moved away from it.
        f_21345_.m_25352_(2, new MoveTowardsRestrictionGoal(this, 0.9D));
        f_21345_.m_25352_(4, new WaterAvoidingRandomStrollGoal(this, 0.7D) {
            @Override
            public boolean m_8036_() {
                // Only strolls during the day.
                return BodyEntity.this.m_9236_().m_46461_() && super.m_8036_();
            }
        });
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 6.0F));
    }

    /** Keep the body within a few blocks of the given post. */
    public void post(BlockPos at) {
        // Restricts the mob to a radius of 5 around at. MoveTowardsRestrictionGoal then walks it
        // back at speed factor 0.9 whenever it is outside that radius.
        m_21446_(at, 5);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Runs only where f_46443_ is false, and only when f_19797_ % 40 is 7, that is at counts
        // 7, 47, 87 and so on. The ownership check therefore costs one call per 40 counts.
        if (!m_9236_().f_46443_ && f_19797_ % 40 == 7) {
            // A body that Bodies no longer accounts for is removed.
            if (!Bodies.owns(this)) m_146870_();
        }
    }

    // --- a body is plain ---

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Refuses every damage source and amount alike. Like the other members in this section, it
        // ignores its arguments and returns a constant.
        return false;
    }

    public boolean m_6673_(DamageSource source) {
        return true;
    }

    public boolean m_6094_() {
        return false;
    }

    public boolean m_6573_(Player player) {
        return false;
    }

    public boolean m_142391_() {
        return false;
    }

    public boolean m_6785_(double distance) {
        return false;
    }

    protected boolean m_8028_() {
        return false;
    }

    public boolean m_7301_(MobEffectInstance effect) {
        return false;
    }

    /**
     * This empty body, and the two below it, skip the inherited work entirely whatever arguments
     * arrive.
     */
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {}

    protected void m_5907_() {}

    protected boolean m_6125_() {
        return false;
    }

    public boolean m_21531_() {
        return false;
    }

    public void m_6074_() {}

    // --- the contact ---

    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Off-hand use passes, so one click that fires for both hands reaches Bodies.onUse at most
        // once.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // Where f_46443_ is true, this only reports success and never calls onUse. The cast to
        // ServerPlayer below depends on this early return.
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        Bodies.onUse((ServerPlayer) player, this);
        return InteractionResult.CONSUME;
    }
}

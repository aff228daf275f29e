/* Stand-in for Minecraft's Mob (1.20.1): a living entity that spawns on its own. */
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class Mob extends LivingEntity {
    /** How many times it made its ambient sound. */
    public int ambientSounds;
    private final float[] dropChances = {0.085f, 0.085f, 0.085f, 0.085f, 0.085f, 0.085f};
    /** goalSelector */
    public final GoalSelector f_21345_ = new GoalSelector();
    /** targetSelector */
    public final GoalSelector f_21346_ = new GoalSelector();
    /** xpReward */
    protected int f_21364_;
    private BlockPos home = BlockPos.f_121853_;
    private int homeRadius = -1;
    private boolean leashed;
    private final LookControl lookControl = new LookControl(this);
    private final net.minecraft.world.entity.ai.control.MoveControl moveControl = new net.minecraft.world.entity.ai.control.MoveControl(this);
    private final net.minecraft.world.entity.ai.navigation.PathNavigation navigation = new net.minecraft.world.entity.ai.navigation.PathNavigation();
    private boolean noAi;
    private boolean persistenceRequired;

    private boolean persistent;
    private LivingEntity target;
    /**
     * Unlike Minecraft's Mob, whose constructor calls registerGoals (m_8099_) on the server side,
     * this constructor never calls it, so goals are added only when m_8099_ is called some other
     * way.
     */
    protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    /** setDropChance */
    public void m_21409_(EquipmentSlot slot, float chance) { dropChances[slot.ordinal()] = chance; }

    /** restrictTo */
    public void m_21446_(BlockPos pos, int radius) {
        home = pos;
        homeRadius = radius;
    }

    /** isLeashed */
    public boolean m_21523_() { return leashed; }

    /** isNoAi */
    public boolean m_21525_() { return noAi; }

    /** setPersistenceRequired */
    public void m_21530_() { persistenceRequired = true; }

    /** isPersistenceRequired */
    public boolean m_21532_() { return persistenceRequired; }

    /** getRestrictCenter */
    public BlockPos m_21534_() { return home; }

    /** getRestrictRadius */
    public float m_21535_() { return homeRadius; }

    /** createMobAttributes */
    public static AttributeSupplier.Builder m_21552_() {
        return LivingEntity.m_21183_().m_22266_(Attributes.f_22277_);
    }

    /** setNoAi */
    public void m_21557_(boolean value) { noAi = value; }

    /** getLookControl */
    public LookControl m_21563_() { return lookControl; }

    /** getMoveControl */
    public net.minecraft.world.entity.ai.control.MoveControl m_21566_() { return moveControl; }

    /** getNavigation */
    public net.minecraft.world.entity.ai.navigation.PathNavigation m_21573_() { return navigation; }

    /** getTarget */
    public LivingEntity m_5448_() { return target; }

    /** interact: a player's use of the mob is its mobInteract. */
    @Override
    public final net.minecraft.world.InteractionResult m_6096_(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        // Passes straight to mobInteract. Minecraft's Mob first handles leads and similar
        // held-item interactions there, before it falls back to mobInteract.
        return m_6071_(player, hand);
    }

    /** mobInteract: nothing happens. */
    protected net.minecraft.world.InteractionResult m_6071_(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** shouldDespawnInPeaceful */
    protected boolean m_6125_() { return false; }

    /** finalizeSpawn */
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data, net.minecraft.nbt.CompoundTag tag) {
        // Returns the data and changes nothing. Minecraft also gives the follow range a random
        // permanent modifier here and may make the mob left-handed.
        return data;
    }

    /** canBeLeashed */
    public boolean m_6573_(net.minecraft.world.entity.player.Player player) { return true; }

    /** setTarget */
    public void m_6710_(LivingEntity value) {
        // Forge's LivingChangeTargetEvent may cancel the new target or change it.
        net.minecraftforge.event.entity.living.LivingChangeTargetEvent event = new net.minecraftforge.event.entity.living.LivingChangeTargetEvent(this, value);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) return;
        target = event.getNewTarget();
    }

    /** removeWhenFarAway */
    public boolean m_6785_(double distance) { return !persistenceRequired; }

    /** getAmbientSound: none. */
    protected net.minecraft.sounds.SoundEvent m_7515_() { return null; }

    /** Whether it is removed in peaceful difficulty (as the wihts override it): no. */
    protected boolean m_8028_() { return false; }

    /** playAmbientSound */
    public void m_8032_() { ambientSounds++; }

    /** registerGoals */
    protected void m_8099_() {}

    /** getAmbientSoundInterval */
    public int m_8100_() { return 80; }
}

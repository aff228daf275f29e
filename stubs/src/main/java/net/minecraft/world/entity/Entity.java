/* Stand-in for Minecraft's Entity (1.20.1, SRG names): type, level, position, persistent data; a tick that runs the blocks it stands in. */
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public abstract class Entity implements CommandSource {
    private static final AtomicInteger IDS = new AtomicInteger();
    /** Forge: the capability providers attached when first asked (AttachCapabilitiesEvent). */
    private java.util.List<net.minecraftforge.common.capabilities.ICapabilityProvider> capabilities;
    private Component customName;
    private boolean customNameVisible;
    /** fallDistance */
    public float f_19789_;
    /** noPhysics: passes through blocks. */
    public boolean f_19794_;

    /** tickCount */
    public int f_19797_;
    /** invulnerableTime */
    public int f_19802_;

    /** entityData */
    protected final SynchedEntityData f_19804_ = new SynchedEntityData(this);
    /** noCulling */
    public boolean f_19811_;

    /** xo */
    public double f_19854_;
    /** yo */
    public double f_19855_;
    /** zo */
    public double f_19856_;
    /** yRotO */
    public float f_19859_;
    /** xRotO */
    public float f_19860_;
    /** hurtMarked: motion to be sent to the client */
    public boolean f_19864_;

    /** stuckSpeedMultiplier */
    protected Vec3 f_19865_ = new Vec3(0, 0, 0);
    private Vec3 deltaMovement = new Vec3(0, 0, 0);
    private int id = IDS.incrementAndGet();
    private Level level;
    private boolean noGravity;
    private final java.util.List<Entity> passengers = new java.util.ArrayList<>();
    private CompoundTag persistentData;
    private int remainingFireTicks;
    private boolean removed;
    private final EntityType<?> type;
    private UUID uuid = UUID.randomUUID();
    private Entity vehicle;

    private double x;
    private double y;
    private float yHeadRot;
    private float yRot;
    private double z;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        // As in Minecraft, the synced values are defined as the entity is made.
        m_8097_();
    }

    /** Forge: a capability of the entity on no particular side. */
    public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> cap) {
        return getCapability(cap, null);
    }

    /** Forge: a capability of the entity; the providers are gathered (AttachCapabilitiesEvent) the first time. */
    public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> cap, Direction side) {
        if (capabilities == null) {
            net.minecraftforge.event.AttachCapabilitiesEvent<Entity> e = new net.minecraftforge.event.AttachCapabilitiesEvent<>(Entity.class, this);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(e);
            capabilities = new java.util.ArrayList<>(e.getCapabilities().values());
        }
        for (net.minecraftforge.common.capabilities.ICapabilityProvider p : capabilities) {
            net.minecraftforge.common.util.LazyOptional<T> o = p.getCapability(cap, side);
            if (o.isPresent()) return o;
        }
        return net.minecraftforge.common.util.LazyOptional.empty();
    }

    /** Forge: data that mods keep on the entity, saved with it. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    /** mayInteract: whether this entity may change the block there (spawn protection aside, always). */
    public boolean m_142265_(Level level, BlockPos pos) { return true; }

    /** shouldBeSaved */
    public boolean m_142391_() { return !removed; }

    /** causeFallDamage: the stand-in deals none. */
    public boolean m_142535_(float distance, float multiplier, net.minecraft.world.damagesource.DamageSource source) { return false; }

    /** remove: the entity leaves its level for the reason given. */
    public void m_142687_(RemovalReason reason) { removed = true; }

    /** discard */
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }

    /** setPos(Vec3) */
    public void m_146884_(Vec3 pos) { m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }

    /** getEyePosition */
    public Vec3 m_146892_() { return new Vec3(x, m_20188_(), z); }

    /** getBlockX */
    public int m_146903_() { return (int) Math.floor(x); }

    /** getBlockZ */
    public int m_146907_() { return (int) Math.floor(z); }

    /** getYRot */
    public float m_146908_() { return yRot; }

    /** getId */
    public int m_19879_() { return id; }

    /** positionRider: the rider sits on top. */
    protected void m_19956_(Entity rider, MoveFunction move) { move.m_20372_(rider, x, y + m_20206_(), z); }

    /** spawnAtLocation(stack): an item entity at the entity's feet. */
    public net.minecraft.world.entity.item.ItemEntity m_19983_(net.minecraft.world.item.ItemStack stack) {
        if (stack.m_41619_()) return null;
        var drop = new net.minecraft.world.entity.item.ItemEntity(level, x, y, z, stack);
        level.m_7967_(drop);
        return drop;
    }

    /** spawnAtLocation(item): an item entity at the entity's feet. */
    public net.minecraft.world.entity.item.ItemEntity m_19998_(net.minecraft.world.level.ItemLike item) {
        var drop = new net.minecraft.world.entity.item.ItemEntity(level, x, y, z, new net.minecraft.world.item.ItemStack(item));
        level.m_7967_(drop);
        return drop;
    }

    /** isNoGravity */
    public boolean m_20068_() { return noGravity; }

    /** isInWater: standing in a water block. */
    public boolean m_20069_() { return level.m_8055_(m_20183_()).m_60819_().m_205070_(net.minecraft.tags.FluidTags.f_13131_); }

    /** isInWaterRainOrBubble */
    public boolean m_20071_() { return m_20070_(); }

    /** isInLava */
    public boolean m_20077_() { return level.m_8055_(m_20183_()).m_60819_().m_205070_(net.minecraft.tags.FluidTags.f_13132_); }

    /** setUUID */
    public void m_20084_(UUID value) { uuid = value; }

    /** clearFire */
    public void m_20095_() { remainingFireTicks = 0; }

    /** onGround: a solid block just below the feet. */
    public boolean m_20096_() { return !level.m_8055_(BlockPos.m_274561_(x, y - 0.01, z)).m_60795_(); }

    /** checkInsideBlocks */
    protected void m_20101_() {
        AABB box = m_20191_();
        BlockPos from = BlockPos.m_274561_(box.f_82288_ + 1e-7, box.f_82289_ + 1e-7, box.f_82290_ + 1e-7);
        BlockPos to = BlockPos.m_274561_(box.f_82291_ - 1e-7, box.f_82292_ - 1e-7, box.f_82293_ - 1e-7);
        for (BlockPos p : BlockPos.m_121940_(from, to)) level.m_8055_(p).m_60682_(level, p, this);
    }

    /** getUUID */
    public UUID m_20148_() { return uuid; }

    /** getStringUUID */
    public String m_20149_() { return uuid.toString(); }

    /** ejectPassengers */
    public void m_20153_() {
        for (Entity p : new java.util.ArrayList<>(passengers)) p.m_8127_();
    }

    /** isVehicle */
    public boolean m_20160_() { return !passengers.isEmpty(); }

    /** blockPosition */
    public BlockPos m_20183_() { return BlockPos.m_274561_(x, y, z); }

    /** getX */
    public double m_20185_() { return x; }

    /** getY */
    public double m_20186_() { return y; }

    /** getRandomY */
    public double m_20187_() { return y + m_20206_() * f_19796_.m_188500_(); }

    /** getZ */
    public double m_20189_() { return z; }

    /** position */
    public Vec3 m_20182_() { return new Vec3(x, y, z); }

    /** getDeltaMovement */
    public Vec3 m_20184_() { return deltaMovement; }

    /** getBoundingBox: the type's size around the feet. */
    public AABB m_20191_() {
        double w = type.width() / 2;
        return new AABB(x - w, y, z - w, x + w, y + type.height(), z + w);
    }

    /** getPassengers */
    public java.util.List<Entity> m_20197_() { return java.util.List.copyOf(passengers); }

    /** getVehicle */
    public Entity m_20202_() { return vehicle; }

    /** createCommandSourceStack: at the entity's place, with its permission level. */
    public CommandSourceStack m_20203_() {
        String name = this instanceof net.minecraft.server.level.ServerPlayer p ? p.m_36316_().getName() : String.valueOf(m_6095_());
        return new CommandSourceStack(this, new Vec3(x, y, z), (ServerLevel) level, m_8088_(), name, Component.m_237113_(name),
                ((ServerLevel) level).m_7654_(), this);
    }

    /** getRandomX */
    public double m_20208_(double scale) { return x + m_20205_() * (2 * f_19796_.m_188500_() - 1) * scale; }

    /** moveTo(Vec3) */
    public void m_20219_(Vec3 pos) { m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yRot, xRot); }

    /** distanceToSqr(Vec3) */
    public double m_20238_(Vec3 to) { return m_20275_(to.f_82479_, to.f_82480_, to.f_82481_); }

    /** saveWithoutId: position, rotation, Forge's persistent data, then the entity's own data. */
    public CompoundTag m_20240_(CompoundTag tag) {
        net.minecraft.nbt.ListTag pos = new net.minecraft.nbt.ListTag();
        for (double d : new double[] {x, y, z}) pos.add(net.minecraft.nbt.DoubleTag.m_128500_(d));
        tag.m_128365_("Pos", pos);
        net.minecraft.nbt.ListTag rotation = new net.minecraft.nbt.ListTag();
        rotation.add(net.minecraft.nbt.FloatTag.m_128566_(yRot));
        rotation.add(net.minecraft.nbt.FloatTag.m_128566_(xRot));
        tag.m_128365_("Rotation", rotation);
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(tag);
        return tag;
    }

    /** setNoGravity */
    public void m_20242_(boolean value) { noGravity = value; }

    /** getViewVector */
    public Vec3 m_20252_(float partialTicks) { return m_20154_(); }

    /** setDeltaMovement */
    public void m_20256_(Vec3 motion) { deltaMovement = motion; }

    /** load: what saveWithoutId wrote. */
    public void m_20258_(CompoundTag tag) {
        net.minecraft.nbt.ListTag pos = tag.m_128437_("Pos", 6);
        net.minecraft.nbt.ListTag rotation = tag.m_128437_("Rotation", 5);
        float yaw = rotation.size() == 2 ? ((net.minecraft.nbt.FloatTag) rotation.get(0)).m_7057_() : yRot;
        float pitch = rotation.size() == 2 ? ((net.minecraft.nbt.FloatTag) rotation.get(1)).m_7057_() : xRot;
        if (pos.size() == 3) m_7678_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2), yaw, pitch);
        if (tag.m_128425_("ForgeData", 10)) persistentData = tag.m_128469_("ForgeData").m_6426_();
        m_7378_(tag);
    }

    /** getRandomZ */
    public double m_20262_(double scale) { return z + m_20205_() * (2 * f_19796_.m_188500_() - 1) * scale; }

    /** startRiding */
    public boolean m_20329_(Entity ride) {
        m_8127_();
        vehicle = ride;
        ride.passengers.add(this);
        return true;
    }

    /** setDeltaMovement(x, y, z) */
    public void m_20334_(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }

    /** playSound: heard where the entity stands, unless it is silent. */
    public void m_5496_(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        if (!silent) level.m_6263_(null, x, y, z, sound, net.minecraft.sounds.SoundSource.NEUTRAL, volume, pitch);
    }

    /** checkDespawn: a plain entity never despawns. */
    public void m_6043_() { }

    /** isOnFire */
    public boolean m_6060_() { return remainingFireTicks > 0; }

    /** getDirection: the horizontal facing. */
    public net.minecraft.core.Direction m_6350_() { return net.minecraft.core.Direction.m_122364_(yRot); }

    /** move: the stand-in moves straight, through anything. */
    public void m_6478_(MoverType type, Vec3 by) { m_6034_(x + by.f_82479_, y + by.f_82480_, z + by.f_82481_); }

    /** isInvulnerableTo */
    public boolean m_6673_(net.minecraft.world.damagesource.DamageSource source) { return invulnerable; }

    /** isLocalPlayer */
    public boolean m_7578_() { return false; }

    /** lookAt */
    public void m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES ? m_146892_() : m_20182_();
        double dx = target.f_82479_ - from.f_82479_, dy = target.f_82480_ - from.f_82480_, dz = target.f_82481_ - from.f_82481_;
        xRot = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        yRot = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90f;
    }

    /** getName */
    public Component m_7755_() { return customName != null ? customName : m_5446_(); }

    /** startRiding(force) */
    public boolean m_7998_(Entity ride, boolean force) { return m_20329_(ride); }

    /** setCustomNameVisible */
    public void m_20340_(boolean value) { customNameVisible = value; }

    /** sendSystemMessage: an entity that is no player hears nothing. */
    public void m_213846_(Component message) {}

    /** isRemoved */
    public boolean m_213877_() { return removed; }

    /** damageSources */
    public net.minecraft.world.damagesource.DamageSources m_269291_() { return new net.minecraft.world.damagesource.DamageSources(); }

    /** setYHeadRot */
    public void m_5616_(float value) { yHeadRot = value; }

    /** isSpectator */
    public boolean m_5833_() { return false; }

    /** push: adds to the motion. */
    public void m_5997_(double dx, double dy, double dz) { deltaMovement = deltaMovement.m_82520_(dx, dy, dz); }
    /** teleportTo */
    public void m_6021_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }

    /** moveTo(x, y, z) */
    public void m_6027_(double x, double y, double z) { m_6034_(x, y, z); }

    /** setPos */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** isAlive */
    public boolean m_6084_() { return !removed; }

    /** isPushable */
    public boolean m_6094_() { return false; }

    /** getType */
    public EntityType<?> m_6095_() { return type; }

    /** shouldInformAdmins */
    @Override
    public boolean m_6102_() { return false; }

    /** isControlledByLocalInstance: no client steers here. */
    public boolean m_6109_() { return false; }

    /** stopSeenByPlayer */
    public void m_6452_(net.minecraft.server.level.ServerPlayer player) {}

    /** startSeenByPlayer */
    public void m_6457_(net.minecraft.server.level.ServerPlayer player) {}

    /** setCustomName */
    public void m_6593_(Component name) { customName = name; }

    /** acceptsSuccess */
    @Override
    public boolean m_6999_() { return false; }

    /** acceptsFailure */
    @Override
    public boolean m_7028_() { return false; }

    /** isAlliedTo */
    public boolean m_7307_(Entity other) { return false; }

    /** readAdditionalSaveData */
    protected void m_7378_(CompoundTag tag) {}

    /** addAdditionalSaveData */
    protected void m_7380_(CompoundTag tag) {}

    /** makeStuckInBlock: fall distance reset and motion slowed by the factor. */
    public void m_7601_(BlockState state, Vec3 factor) {
        f_19789_ = 0;
        f_19865_ = factor;
    }

    /** hasPermissions */
    public boolean m_20310_(int level) { return m_8088_() >= level; }

    /** getCustomName */
    public Component m_7770_() { return customName; }

    /** getPermissionLevel */
    protected int m_8088_() { return 0; }

    /** hasCustomName */
    public boolean m_8077_() { return customName != null; }

    /** defineSynchedData */
    protected void m_8097_() {}

    /** tick: counts the tick and runs entityInside of each block the entity's box is in. */
    public void m_8119_() {
        f_19797_++;
        m_20101_();
    }

    /** stopRiding */
    public void m_8127_() {
        if (vehicle != null) vehicle.passengers.remove(this);
        vehicle = null;
    }

    /** level */
    public Level m_9236_() { return level; }

    /** Moves the entity to another level (the host's teleport). */
    protected void setLevel(Level value) { level = value; }
    private int airSupply = 300;
    /** random */
    public final net.minecraft.util.RandomSource f_19796_ = net.minecraft.util.RandomSource.m_216327_();
    private boolean invulnerable;
    private boolean shiftKeyDown;
    private boolean silent;
    private final Set<String> tags = new HashSet<>();
    private int ticksFrozen;
    private float xRot;

    /** getTicksFrozen */
    public int m_146888_() { return ticksFrozen; }

    /** getXRot */
    public float m_146909_() { return xRot; }

    /** setTicksFrozen */
    public void m_146917_(int value) { ticksFrozen = value; }

    /** setYRot */
    public void m_146922_(float value) { yRot = value; }

    /** setXRot */
    public void m_146926_(float value) { xRot = value; }

    /** getTags */
    public Set<String> m_19880_() { return tags; }

    /** pick: the first solid block along the look within the distance, else a miss. */
    public HitResult m_19907_(double distance, float partialTicks, boolean fluids) {
        Vec3 look = m_20154_();
        double ex = x, ey = m_20188_(), ez = z;
        for (double d = 0; d <= distance; d += 0.05) {
            BlockPos pos = BlockPos.m_274561_(ex + look.f_82479_ * d, ey + look.f_82480_ * d, ez + look.f_82481_ * d);
            if (!level.m_8055_(pos).m_60795_()) {
                return new BlockHitResult(new Vec3(ex + look.f_82479_ * d, ey + look.f_82480_ * d, ez + look.f_82481_ * d), Direction.UP, pos, false);
            }
        }
        Vec3 end = new Vec3(ex + look.f_82479_ * distance, ey + look.f_82480_ * distance, ez + look.f_82481_ * distance);
        return BlockHitResult.m_82426_(end, Direction.UP, BlockPos.m_274561_(end.f_82479_, end.f_82480_, end.f_82481_));
    }

    /** addTag */
    public boolean m_20049_(String tag) { return tags.add(tag); }

    /** getRemainingFireTicks */
    public int m_20094_() { return remainingFireTicks; }

    /** removeTag */
    public boolean m_20137_(String tag) { return tags.remove(tag); }

    /** getAirSupply */
    public int m_20146_() { return airSupply; }

    /** isInvulnerable */
    public boolean m_20147_() { return invulnerable; }

    /** getLookAngle: the unit vector the entity looks along. */
    public Vec3 m_20154_() {
        double yaw = Math.toRadians(-yRot), pitch = Math.toRadians(-xRot);
        double c = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * c, Math.sin(pitch), Math.cos(yaw) * c);
    }

    /** isPassenger */
    public boolean m_20159_() { return vehicle != null; }

    /** getEyeY */
    public double m_20188_() { return y + type.height() * 0.85; }

    /** setSilent */
    public void m_20225_(boolean value) { silent = value; }

    /** setSecondsOnFire */
    public void m_20254_(int seconds) { remainingFireTicks = Math.max(remainingFireTicks, seconds * 20); }

    /** setShiftKeyDown */
    public void m_20260_(boolean value) { shiftKeyDown = value; }

    /** distanceToSqr(x, y, z) */
    public double m_20275_(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /** distanceToSqr(entity) */
    public double m_20280_(Entity other) { return m_20275_(other.x, other.y, other.z); }

    /** setAirSupply */
    public void m_20301_(int value) { airSupply = value; }

    /** setInvulnerable */
    public void m_20331_(boolean value) { invulnerable = value; }

    /** getRandom */
    public net.minecraft.util.RandomSource m_217043_() { return f_19796_; }

    /** getMaxAirSupply */
    public int m_6062_() { return 300; }

    /** isShiftKeyDown */
    public boolean m_6144_() { return shiftKeyDown; }

    /** moveTo(x, y, z, yRot, xRot) */
    public void m_7678_(double px, double py, double pz, float yaw, float pitch) {
        m_6034_(px, py, pz);
        yRot = yaw;
        xRot = pitch;
    }

    /** setId */
    public void m_20234_(int value) { id = value; }

    /** Sets whether the entity sneaks (the host's input). */
    public void setShiftKeyDown(boolean value) { shiftKeyDown = value; }

    /** Puts the entity on a vehicle, or off one with null (the host's mount). */
    public void setVehicle(Entity value) { vehicle = value; }

    /** How a vehicle places its rider. */
    @FunctionalInterface
    public interface MoveFunction {
        /** accept */
        void m_20372_(Entity rider, double x, double y, double z);
    }

    /** Why an entity left its level. */
    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }

    private boolean invisible;
    private boolean swimming;

    /** getDisplayName */
    public net.minecraft.network.chat.Component m_5446_() { return net.minecraft.network.chat.Component.m_237113_(type.toString()); }

    /** isCrouching */
    public boolean m_6047_() { return shiftKeyDown; }

    /** isSwimming */
    public boolean m_6069_() { return swimming; }

    /** setSwimming */
    public void m_20282_(boolean value) { swimming = value; }

    /** isInWaterOrRain */
    public boolean m_20070_() { return m_20069_() || level.m_46471_() && level.m_46758_(m_20183_()); }

    /** isInvisible */
    public boolean m_20145_() { return invisible; }

    /** setInvisible */
    public void m_6842_(boolean value) { invisible = value; }

    /** getServer */
    public net.minecraft.server.MinecraftServer m_20194_() { return level instanceof net.minecraft.server.level.ServerLevel s ? s.m_7654_() : null; }

    /** getBbWidth */
    public float m_20205_() { return type.width(); }

    /** getBbHeight */
    public float m_20206_() { return type.height(); }

    /** isEyeInFluid */
    public boolean m_204029_(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> fluid) {
        return level.m_8055_(BlockPos.m_274561_(x, m_20188_(), z)).m_60819_().m_205070_(fluid);
    }

    /** distanceTo */
    public float m_20270_(Entity other) { return (float) Math.sqrt(m_20280_(other)); }

    private Pose pose = Pose.STANDING;
    private boolean sprinting;

    /** setPose */
    public void m_20124_(Pose value) { pose = value; }

    /** setSprinting */
    public void m_6858_(boolean value) { sprinting = value; }

    /** interact: a player's use of the entity; nothing happens. */
    public net.minecraft.world.InteractionResult m_6096_(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** isUnderWater: the eyes are in water. */
    public boolean m_5842_() { return m_204029_(net.minecraft.tags.FluidTags.f_13131_); }
}

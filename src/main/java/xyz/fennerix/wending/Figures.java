/*
 * Spawns the Listener and Door entities at a given x and z, with y fixed at 1.0, and files each
 * one under a player's UUID in a static map so clear can discard them together. The Listener is
 * tied to its player through a synced optional UUID. The Door carries a synced colour and GeckoLib
 * animations. The map lives only in memory and is shared across levels, and an entry leaves it
 * only when clear runs for that player.
 */
package xyz.fennerix.wending;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The two figures a Wending moment summons: the Listener and the Door.
 * Both are tracked per player so they can be cleared again.
 */
public final class Figures {

  /** Figures spawned for each player, removed by {@link #clear}. */
  private static final Map<UUID, List<Entity>> spawned = new HashMap<>();

  public static void listener(ServerLevel level, ServerPlayer p, double x, double z) {
    // If the entity type creates nothing, the method returns without spawning or tracking
    // anything.
    Listener listener = Mobs.LISTENER.get().m_20615_(level);
    if (listener == null) { return; }
    listener.m_6034_(x, 1.0, z);
    listener.m_146922_(180f);
    listener.m_5616_(180f);
    // The owner's UUID is set before the entity is added to the level.
    listener.setOf(p.m_20148_());
    level.m_7967_(listener);
    spawned.computeIfAbsent(p.m_20148_(), u -> new ArrayList<>()).add(listener);
  }

  public static void door(ServerLevel level, double x, double z, int colour) {
    Door door = Mobs.DOOR.get().m_20615_(level);
    if (door == null) { return; }
    door.m_6034_(x, 1.0, z);
    door.setColour(colour);
    level.m_7967_(door);
    // A door has no owner argument, so it is filed under the first player in the level's list
    // whose m_20275_ to the door's position is below 400.0; if none qualifies, the door is spawned
    // but never tracked, and clear will not remove it.
    level.m_6907_().stream().filter(pl -> pl.m_20275_(x, 1.0, z) < 400.0).findFirst().ifPresent(
        pl -> spawned.computeIfAbsent(pl.m_20148_(), u -> new ArrayList<>()).add(door));
  }

  public static void clear(ServerLevel level, ServerPlayer p) {
    // The list is removed before its entities are discarded, so a second call for the same player
    // does nothing.
    List<Entity> list = spawned.remove(p.m_20148_());
    if (list != null) { list.forEach(Entity::m_146870_); }
  }

  /** Takes no damage. */
  public static final class Listener extends Monster {
    /**
     * OF holds the owning player's UUID; it is registered empty in m_8097_ and filled by setOf.
     */
    static final EntityDataAccessor<Optional<UUID>> OF = SynchedEntityData.m_135353_(Listener.class, EntityDataSerializers.f_135041_);

    public Listener(EntityType<? extends Monster> type, Level level) {
      super(type, level);
      m_21557_(true);   // no AI: it never moves on its own
      m_20331_(true);
      m_20225_(true);
    }

    @Override protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(OF, Optional.empty()); }
    public void setOf(UUID id) { f_19804_.m_135381_(OF, Optional.of(id)); }
    public Optional<UUID> of() { return f_19804_.m_135370_(OF); }

    @Override public boolean m_6469_(DamageSource source, float amount) { return false; }
    @Override public boolean m_6094_() { return false; }
    /** Never despawns on its own; only clear removes it. */
    @Override public void m_6043_() { }
  }

  public static final class Door extends Entity implements GeoEntity {
    /**
     * COLOUR holds 0xA6B59A from m_8097_ until setColour runs.
     */
    static final EntityDataAccessor<Integer> COLOUR = SynchedEntityData.m_135353_(Door.class, EntityDataSerializers.f_135028_);
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public Door(EntityType<?> type, Level level) { super(type, level); this.f_19794_ = true; }

    public void setColour(int c) { f_19804_.m_135381_(COLOUR, c); }
    public int colour() { return f_19804_.m_135370_(COLOUR); }

    @Override protected void m_8097_() { f_19804_.m_135372_(COLOUR, 0xA6B59A); }
    /**
     * Both tag hooks are empty, so the colour is neither written nor read, and a reloaded door
     * comes back with the default.
     */
    @Override protected void m_7378_(CompoundTag t) { }
    @Override protected void m_7380_(CompoundTag t) { }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar c) {
      // The main controller plays rise once and then loops closed.
      c.add(new AnimationController<>(this, "main", 0, st -> st.setAndContinue(
          RawAnimation.begin().thenPlay("rise").thenLoop("closed"))));
      // The action controller stays stopped until open is triggered by name, which plays open and
      // then loops open_idle.
      c.add(new AnimationController<>(this, "action", 0, st -> PlayState.STOP)
          .triggerableAnim("open", RawAnimation.begin().thenPlay("open").thenLoop("open_idle")));
    }
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
  }

  private Figures() { }
}

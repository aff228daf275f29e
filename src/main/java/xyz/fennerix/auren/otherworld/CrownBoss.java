/*
 * A boss entity that stands in for a crown god, with one of three behaviours chosen by kind.
 * Damage is filtered per kind in m_6469_. Every 40 ticks, m_8119_ runs the kind's pulse for the
 * real boss: it strikes seen players, spawns doubles and lies, or eats items. Items taken into
 * `taken` are returned by giveBack on death, withdrawal or removal, or parked in OwData for owners
 * who are offline. Doubles, which have real set to false, share the god and kind but skip the bar,
 * the pulse and the ending.
 */
package xyz.fennerix.auren.otherworld;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import xyz.fennerix.auren.show.Show;

/**
 * The Crown-god boss. Three kinds: VIGILANS (only hurt from outside its sight, and
 * strikes whoever it sees), FAMAE (spawns doubles and lies on its bar), AVIDITATIS
 * (eats items from inventories and is only hurt while hungry).
 */
public class CrownBoss extends PathfinderMob {
    public String god = "";
    public String kind = "vigilans";
    /**
     * False only for famae doubles, which m_8119_ and m_6667_ skip entirely.
     */
    public boolean real = true;
    /** The avatar entity this boss came from, hidden while the boss lives. */
    public UUID avatar;
    final ServerBossEvent bar = new ServerBossEvent(Component.m_237113_("Numen"),
            BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.NOTCHED_6);
    /** Aviditatis's stash: player id → items, given back when the boss dies, withdraws or is removed. */
    final Map<UUID, ListTag> taken = new HashMap<>();
    /**
     * The game time of the last feeding. Aviditatis ignores hits for 400 ticks after it and hurts
     * itself once 400 ticks have passed.
     */
    long lastFed;
    /**
     * -1 means players were near at the last tick; otherwise it holds the game time at which the
     * area became empty.
     */
    long emptySince = -1;
    /**
     * Counts famae pulses; every third one makes the bar lie.
     */
    int lies;

    public CrownBoss(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        m_21530_();
    }

    public static AttributeSupplier.Builder attributes() {
        // These are base values; aviditatis raises its maximum health above 600 as it feeds.
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 600.0)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22281_, 8.0)
                .m_22268_(Attributes.f_22278_, 0.9)
                .m_22268_(Attributes.f_22277_, 48)
                .m_22268_(Attributes.f_22284_, 6);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.0, true));
        f_21345_.m_25352_(2, new LookAtPlayerGoal(this, Player.class, 32));
        f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public boolean m_142391_() { return false; }

    public void setup(String god, String kind, String title) {
        this.god = god;
        this.kind = kind;
        bar.m_6456_(Component.m_237113_(title));
        // Starting lastFed at the spawn time makes a new aviditatis immune for its first 400
        // ticks.
        lastFed = m_9236_().m_46467_();
    }

    @Override
    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        if (!real) return; // doubles carry no bar
        bar.m_6543_(player);
        Show.bossBar(player, bar.m_18860_(), "gold", new float[]{0.66f, 0.33f});
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        bar.m_6539_(player);
    }

    boolean unseen(Entity e) {
        // The dot product of the look vector with the unit vector towards e falls below -0.2 only
        // when e is more than about 101 degrees off its facing. Directly behind gives -1 (unseen),
        // while directly to the side gives 0 (seen, unless the line of sight is blocked).
        return m_20154_().m_82526_(e.m_20182_().m_82546_(m_20182_()).m_82541_()) < -0.2
                || !m_142582_(e);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // No damage is applied on the client; the server decides.
        if (m_9236_().f_46443_) return false;
        Entity attacker = source.m_7639_();
        switch (kind) {
            case "vigilans" -> {
                // Hits with no attacker entity count as seen and are also blocked.
                if (attacker == null || !unseen(attacker)) {
                    flash(ParticleTypes.f_123810_); // seen: the hit does not land
                    return false;
                }
            }
            case "famae" -> {
                if (!real) { // a struck double vanishes and heals the real one
                    for (CrownBoss d : m_9236_().m_6443_(CrownBoss.class,
                            m_20191_().m_82400_(48), b -> b.real && b.god.equals(god))) {
                        // Each real boss of the same god within 48 heals 4% of its maximum health,
                        // for example 24 at 600.
                        d.m_5634_(d.m_21233_() * 0.04f);
                    }
                    flash(ParticleTypes.f_123759_);
                    m_146870_();
                    return false;
                }
            }
            case "aviditatis" -> {
                // 400 ticks is 20 seconds. The hunger self-damage in m_8119_ is only dealt once
                // this gap has reached 400, so it always lands.
                if (m_9236_().m_46467_() - lastFed < 400) { // just fed: it shrugs off the hit
                    flash(ParticleTypes.f_123797_);
                    return false;
                }
            }
            default -> {}
        }
        // Any kind whose check did not return falls through to normal damage.
        return super.m_6469_(source, amount);
    }

    void flash(ParticleOptions p) {
        ((ServerLevel) m_9236_()).m_8767_(p, m_20185_(), m_20186_() + 1.5, m_20189_(), 12, 0.6, 0.8, 0.6, 0.02);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_ || !real) return;
        // The bar shows true health even while its title is a famae lie.
        bar.m_142711_(m_21223_() / m_21233_());
        ServerLevel level = (ServerLevel) m_9236_();
        List<ServerPlayer> near = level.m_6443_(ServerPlayer.class, m_20191_().m_82400_(48),
                p -> !p.m_5833_() && p.m_6084_());
        if (near.isEmpty()) {
            // nobody near for 30 seconds: it withdraws
            if (emptySince < 0) emptySince = level.m_46467_();
            else if (level.m_46467_() - emptySince > 600) withdraw();
            return;
        }
        // The reset means the 600-tick withdrawal needs a continuous stretch without players.
        emptySince = -1;
        // The pulse runs only when f_19797_ is a multiple of 40, that is every 2 seconds.
        if (f_19797_ % 40 != 0) return;
        switch (kind) {
            case "vigilans" -> {
                for (ServerPlayer p : near) {
                    if (!unseen(p)) {
                        // seen players glow and are struck
                        p.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 60, 0, false, false));
                        // Glowing lasts 60 ticks, which is one tick more than a pulse.
                        p.m_6469_(m_269291_().m_269104_(this, this), 2);
                    }
                }
            }
            case "famae" -> {
                long living = level.m_6443_(CrownBoss.class,
                        m_20191_().m_82400_(48), b -> !b.real && b.god.equals(god)).size();
                // At most one double spawns per pulse, until three of this god's doubles are
                // within 48.
                if (living < 3) {
                    CrownBoss dup = OwContent.CROWN_BOSS.get().m_20615_(level);
                    if (dup != null) {
                        dup.real = false;
                        dup.god = god;
                        dup.kind = kind;
                        dup.m_6593_(m_7770_());
                        // nextInt(9) - 4 spreads the double by -4 to +4 blocks on x and z.
                        dup.m_6027_(m_20185_() + f_19796_.m_188503_(9) - 4,
                                m_20186_(), m_20189_() + f_19796_.m_188503_(9) - 4);
                        level.m_7967_(dup);
                    }
                }
                // With lies counting 1, 2, 3, and so on, the lie fires on pulses 3, 6, 9. setup's
                // true title is not restored afterwards.
                if (++lies % 3 == 0) { // every third pulse the bar lies and a rumour names a random player
                    String[] claims = {"Numen Famae", "Numen Vigilans", "Numen Aviditatis", "It is already over", "You are losing"};
                    bar.m_6456_(Component.m_237113_(claims[f_19796_.m_188503_(claims.length)]));
                    ServerPlayer talked = near.get(f_19796_.m_188503_(near.size()));
                    for (ServerPlayer p : near) {
                        p.m_213846_(Component.m_237110_("auren.crown.rumour." + f_19796_.m_188503_(4),
                                talked.m_36316_().getName()));
                    }
                }
            }
            case "aviditatis" -> {
                ServerPlayer p = near.get(f_19796_.m_188503_(near.size()));
                Inventory inv = p.m_150109_();
                for (int attempt = 0; attempt < 6; attempt++) {
                    // Up to six random slots are tried. Empty slots are skipped, and only the
                    // first non-empty one is eaten, so six empty picks leave the boss unfed.
                    int slot = f_19796_.m_188503_(inv.f_35974_.size());
                    ItemStack s = inv.f_35974_.get(slot);
                    if (s.m_41619_()) continue;
                    taken.computeIfAbsent(p.m_20148_(), k -> new ListTag()).add(s.m_41739_(new CompoundTag()));
                    inv.f_35974_.set(slot, ItemStack.f_41583_);
                    lastFed = level.m_46467_();
                    // fed: its maximum health rises by 20, up to 2000, and it heals
                    AttributeInstance hp = m_21051_(Attributes.f_22276_);
                    // For example, a boss at 600 reaches 620; after 70 meals it stops rising at
                    // 2000.
                    hp.m_22100_(Math.min(2000, hp.m_22115_() + 20));
                    m_5634_(20);
                    flash(ParticleTypes.f_123762_);
                    break;
                }
                // The damage is 3% of maximum health per pulse, so 18 every 2 seconds at 600.
                if (level.m_46467_() - lastFed >= 400) // it is hungry now
                    m_6469_(m_269291_().m_269064_(), m_21233_() * 0.03f);
            }
            default -> {}
        }
    }

    void giveBack() {
        MinecraftServer server = m_9236_().m_7654_();
        // Without a server nothing is handed back and `taken` is kept.
        if (server == null) return;
        for (var e : taken.entrySet()) {
            ServerPlayer owner = server.m_6846_().m_11259_(e.getKey());
            for (Tag t : e.getValue()) {
                ItemStack s = ItemStack.m_41712_((CompoundTag) t);
                if (owner != null) {
                    if (!owner.m_150109_().m_36054_(s)) owner.m_36176_(s, false);
                } else {
                    // the owner is offline: keep the item for their next login
                    CompoundTag s2 = OwData.get(server).section("returns");
                    // When the key is absent, this list is not yet held by the section, so it is
                    // put back under the key below.
                    ListTag list = s2.m_128437_(e.getKey().toString(), 10);
                    list.add(t);
                    s2.m_128365_(e.getKey().toString(), list);
                    OwData.get(server).force(server);
                }
            }
        }
        // Clearing here keeps m_142687_ from handing the same items back again when the boss is
        // removed.
        taken.clear();
    }

    void withdraw() {
        // Items are returned before removal, while the stash is still intact.
        giveBack();
        CrownBodies.withdrawn(this);
        m_146870_();
    }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        if (m_9236_().f_46443_ || !real) return;
        giveBack();
        // the doubles go with it, then the god is thrown down
        for (CrownBoss d : m_9236_().m_6443_(CrownBoss.class,
                m_20191_().m_82400_(64), b -> !b.real && b.god.equals(god))) d.m_146870_();
        CrownBodies.thrownDown(this);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // This catches any removal path that did not already go through giveBack.
        if (!m_9236_().f_46443_ && !taken.isEmpty()) giveBack();
        // Players are cleared from the bar here, so none keep a stale bar after the boss is gone.
        bar.m_7706_();
        super.m_142687_(reason);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        m_146870_(); // not kept across saves: a loaded boss removes itself
    }
}

/*
 * Ring dancers circle a fixed centre and act on players who stand in the ring. The centre comes
 * from save data, or else from the position on the first server tick. Each dancer orbits at a
 * speed and radius taken from m_19879_(). Every 10 ticks each dancer scans a box around the
 * centre: a player carrying iron gets a message and every dancer within 8 blocks vanishes.
 * Otherwise each eligible player is slipped at most once per in-game day, tracked in the static
 * SLIPPED map shared by all dancers. A slip applies two effects, cuts food, ages spoil stamps and
 * sets the player down 6 blocks off the ring.
 */
package xyz.fennerix.wiht.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.wiht.AurenWiht;

/** Fair folk dancing in a ring at night. A player stepping into the ring is slipped away once a
 *  night, unless they carry iron, which drives the whole company off. */
public class FairFolk extends Wiht {

    /**
     * Horizontal half-width of the box scanned around the ring block; the vertical reach is a
     * fixed 2.
     */
    public static final int RING = 3;
    /**
     * Centre of the orbit, of the player scan and of where a slipped player lands. Once set, it is
     * never moved.
     */
    public BlockPos ring;
    /**
     * Orbit angle in radians. It grows every tick and is not saved, so it restarts at 0 after
     * loading.
     */
    private float phase;

    /** The day each player was last slipped, so it happens at most once a night. */
    private static final Map<UUID, Long> SLIPPED = new HashMap<>();

    public FairFolk(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override public String kind() { return "fair_folk"; }

    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 10.0)
                .m_22268_(Attributes.f_22279_, 0.3);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // hit by a player, it vanishes instead of taking damage
        if (!m_9236_().f_46443_ && source.m_7639_() instanceof Player) {
            vanish();
            return false;
        }
        // Damage from non-players goes the normal way, so they can still die with their 10 health.
        return super.m_6469_(source, amount);
    }

    /** Iron armor, or an iron or horseshoe item in the hotbar or offhand. */
    public static boolean carriesIron(ServerPlayer p) {
        // Armor counts by material only; the hotbar and offhand items below count by registry
        // name.
        for (var slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            if (p.m_6844_(slot).m_41720_() instanceof ArmorItem a
                    && a.m_40401_() == ArmorMaterials.IRON) return true;
        }
        // Only slots 0 to 8 are checked, so iron kept elsewhere in the inventory gives no
        // protection.
        for (int i = 0; i < 9; i++) if (iron(p.m_150109_().m_8020_(i))) return true;
        return iron(p.m_21206_());
    }

    static boolean iron(ItemStack s) {
        if (s.m_41619_()) return false;
        // A substring test on the registry path, whatever the namespace, so a path such as
        // iron_nugget counts too.
        var k = ForgeRegistries.ITEMS.getKey(s.m_41720_());
        return k != null && (k.m_135815_().contains("iron") || k.m_135815_().contains("horseshoe"));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;
        // The ring is taken before the daylight check, so even a dancer that vanishes on this tick
        // has one.
        if (ring == null) ring = m_20183_();
        if (!night() && f_19797_ > 40) { vanish(); return; }

        // slow dance around the ring (each one at its own pace and radius)
        phase += 0.06f + (m_19879_() % 5) * 0.004f;
        // Speed is 0.06 + 0.004 × (m_19879_() mod 5), which runs from 0.06 to 0.076. Radius is 1.6
        // + 0.3 × (m_19879_() mod 3), which runs from 1.6 to 2.2. For example, 7 gives 7 mod 5 = 2
        // → 0.068 and 7 mod 3 = 1 → 1.9.
        double r = 1.6 + (m_19879_() % 3) * 0.3;
        // The target point lies on a circle around the middle of the ring block, at the ring's own
        // height, with speed factor 0.9.
        m_21566_().m_6849_(
                ring.m_123341_() + 0.5 + Math.cos(phase) * r,
                ring.m_123342_(),
                ring.m_123343_() + 0.5 + Math.sin(phase) * r,
                0.9);
        // their pipes, every 5 seconds
        if (f_19797_ % 100 == 0) m_5496_(AurenWiht.sound("fair_folk.pipes"), 0.8f, 1.0f);

        // Every dancer runs this scan on its own, so a company scans the same ring several times
        // per check. The shared SLIPPED map keeps that from slipping a player more than once.
        if (f_19797_ % 10 != 0) return;
        for (ServerPlayer p : m_9236_().m_45976_(ServerPlayer.class,
                new AABB(ring).m_82377_(RING, 2, RING))) {
            // Players for whom m_7500_() or m_5833_() is true are skipped before both the iron
            // check and the slip.
            if (p.m_7500_() || p.m_5833_()) continue;
            if (carriesIron(p)) {
                p.m_213846_(Component.m_237115_("auren_wiht.fair_folk.iron")
                        .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
                // the whole company flits away
                for (FairFolk f : m_9236_().m_45976_(FairFolk.class, new AABB(ring).m_82400_(8.0))) {
                    f.vanish();
                }
                // The first iron carrier ends this dancer's scan, so players later in the list are
                // not slipped this tick.
                return;
            }
            Long last = SLIPPED.get(p.m_20148_());
            // Integer division gives a day number; for example, 50500 / 24000 = 2.
            long night = m_9236_().m_46468_() / 24000L;
            if (last != null && last == night) continue;
            // SLIPPED lives only in memory and no entry is ever removed. It starts empty again
            // whenever the program starts.
            SLIPPED.put(p.m_20148_(), night);
            slip(p);
        }
    }

    void slip(ServerPlayer p) {
        // blinded and dizzied, and left hungry
        p.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 80, 0, false, false));
        p.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 140, 0, false, false));
        p.m_6330_(AurenWiht.sound("fair_folk.slip"), SoundSource.HOSTILE, 1.0f, 1.0f);
        // Caps the value at 4 without raising it: 18 becomes 4, and 2 stays 2.
        p.m_36324_().m_38705_(Math.min(p.m_36324_().m_38702_(), 4));
        p.m_36324_().m_38717_(0.0f);
        // edible items with a spoil time age by a week
        long week = 604800000L;
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            var s = p.m_150109_().m_8020_(i);
            // Only stacks that pass m_41614_() and have a tag holding an AurenSpoils key are
            // changed.
            if (s.m_41614_() && s.m_41782_() && s.m_41783_().m_128441_("AurenSpoils")) {
                s.m_41783_().m_128356_("AurenSpoils", s.m_41783_().m_128454_("AurenSpoils") - week);
            }
        }
        // set back down 6 blocks from the ring in a random direction
        double a = f_19796_.m_188500_() * Math.PI * 2;
        // The angle a is uniform in [0, 2π). For example, a = 0 lands the player at ring x + 6.5,
        // z + 0.5, at the ring's own height whatever terrain is there.
        p.m_6021_(ring.m_123341_() + 0.5 + Math.cos(a) * 6, ring.m_123342_(), ring.m_123343_() + 0.5 + Math.sin(a) * 6);
        p.m_213846_(Component.m_237115_("auren_wiht.fair_folk.slipped")
                .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC));
    }

    @Override protected SoundEvent m_7515_() { return null; } // their pipes play instead

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Saved only when set; otherwise the ring is taken again from the current position on the
        // first tick after loading.
        if (ring != null) tag.m_128365_("Ring", NbtUtils.m_129224_(ring));
    }
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Ring")) ring = NbtUtils.m_129239_(tag.m_128469_("Ring"));
    }
}

/*
 * Plays omens on the client only. receive turns a tagged sign into one of four things: temporary
 * figure entities, sounds, a red sky timer, or a queued effect tag. figure places each entity in
 * the client level under a negative id and records its remaining ticks. Each client tick, expired
 * figures are removed from the level, and every queued effect is aged and drawn on even ticks
 * until its tick count runs out. The fog hook tints the fog colour while the red sky timer is
 * above zero.
 */
package xyz.fennerix.auren.otherworld.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Variant;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/** Spawns and ticks the omen effects: short-lived client-only figures, sounds, particles and a reddened sky. */
@Mod.EventBusSubscriber(modid = "auren", value = Dist.CLIENT)
public final class OmenClient {
    private OmenClient() {}

    /**
     * left is a one-element array so the countdown can be decremented inside the removeIf lambda
     * while the record stays immutable.
     */
    record Shown(Entity e, int[] left) {}
    static final List<Shown> FIGURES = new ArrayList<>();
    static final List<CompoundTag> EFFECTS = new ArrayList<>();
    static int redSky;
    /**
     * Counts downward so each client-only figure gets its own negative id.
     */
    static int nextId = -900_000;
    static final Random R = new Random();

    static void receive(CompoundTag t) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        double x = t.m_128459_("x"), z = t.m_128459_("z");
        // Figures stand on the highest motion-blocking block at the sign's column, ignoring
        // leaves.
        int y = mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
        switch (t.m_128461_("sign")) {
            case "white_hart" -> {
                Horse h = EntityType.f_20457_.m_20615_(mc.f_91073_);
                if (h != null) { h.m_28464_(Variant.WHITE); figure(h, x, y, z, 120); }
            }
            case "three_ravens", "single_magpie", "owl_by_day", "robin_indoors" -> {
                int n = t.m_128461_("sign").equals("three_ravens") ? 3 : 1;
                for (int i = 0; i < n; i++) {
                    Parrot b = EntityType.f_20508_.m_20615_(mc.f_91073_);
                    if (b != null) {
                        b.m_28464_(t.m_128461_("sign").equals("robin_indoors") ? Parrot.Variant.RED_BLUE : Parrot.Variant.GRAY);
                        // The three ravens are spread along x and rise step by step, starting
                        // three blocks above the ground.
                        figure(b, x + i * 1.2, y + 3 + i * 0.4, z, 100);
                    }
                }
            }
            case "watching_hare" -> {
                Rabbit r = EntityType.f_20517_.m_20615_(mc.f_91073_);
                // The hare is placed halfway between the sign point and the player.
                if (r != null) { r.m_28464_(Rabbit.Variant.WHITE); figure(r, x * 0.5 + mc.f_91074_.m_20185_() * 0.5, y, z * 0.5 + mc.f_91074_.m_20189_() * 0.5, 140); }
            }
            case "bees_leave" -> {
                for (int i = 0; i < 4; i++) {
                    Bee b = EntityType.f_20550_.m_20615_(mc.f_91073_);
                    // Four bees in a row along x, starting at the player, two blocks above the
                    // player's feet.
                    if (b != null) figure(b, mc.f_91074_.m_20185_() + i, mc.f_91074_.m_20186_() + 2, mc.f_91074_.m_20189_(), 60);
                }
            }
            case "dog_howl" -> {
                for (int i = 0; i < 3; i++) {
                    // All three howls start together at the same point.
                    mc.m_91106_().m_120367_(new SimpleSoundInstance(SoundEvents.f_12620_, SoundSource.AMBIENT,
                            0.6f, 0.8f, mc.f_91073_.f_46441_, x, y, z));
                }
            }
            // 600 ticks of red sky; the fog handler fades it out over the last 100.
            case "red_sky" -> redSky = 600;
            // Tags stored here have no age yet, so the tick loop reads it as 0 and starts from 1.
            default -> EFFECTS.add(t); // drawn by the tick loop according to their sign or effect name
        }
    }

    /** Queues an effect tag to be ticked from age zero. */
    static void wild(CompoundTag t) { t.m_128405_("age", 0); EFFECTS.add(t); }

    static void figure(Entity e, double x, double y, double z, int ticks) {
        Minecraft mc = Minecraft.m_91087_();
        // Turns the figure to face the player at the moment it is placed.
        e.m_7678_(x, y, z, (float) Math.toDegrees(Math.atan2(x - mc.f_91074_.m_20185_(), mc.f_91074_.m_20189_() - z)), 0);
        e.m_5616_(e.m_146908_());
        if (e instanceof Mob m) m.m_21557_(true); // no AI, so the figure stays where it was placed
        e.m_20234_(nextId--);
        mc.f_91073_.m_104627_(e.m_19879_(), e);
        FIGURES.add(new Shown(e, new int[]{ticks}));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // With no level or player, the lists are simply emptied so nothing stale carries into the
        // next world.
        if (mc.f_91073_ == null || mc.f_91074_ == null) { FIGURES.clear(); EFFECTS.clear(); return; }
        if (redSky > 0) redSky--;
        FIGURES.removeIf(s -> {
            // The figure is removed from the level on the tick its countdown reaches zero, as well
            // as dropped from the list.
            if (--s.left[0] <= 0) { mc.f_91073_.m_171642_(s.e.m_19879_(), Entity.RemovalReason.DISCARDED); return true; }
            return false;
        });
        ClientLevel level = mc.f_91073_;
        EFFECTS.removeIf(t -> {
            int age = t.m_128451_("age") + 1;
            t.m_128405_("age", age);
            // Effects without a ticks entry last 200 ticks.
            int ticks = t.m_128441_("ticks") ? t.m_128451_("ticks") : 200;
            // A "who" UUID anchors the effect to that entity. If the entity can't be found in the
            // level, the effect is dropped at once.
            Entity entity = t.m_128403_("who") ? level.m_46003_(t.m_128342_("who")) : mc.f_91074_;
            if (entity == null) return true;
            double x = entity.m_20185_(), y = entity.m_20186_(), z = entity.m_20189_();
            // Particles are drawn only on even ages, but odd ages still count toward expiry.
            if (age % 2 != 0) return age > ticks;
            // An "effect" entry picks the visual, except the value "fx", which falls back to the
            // sign name, as do tags with no effect entry.
            String kind = t.m_128441_("effect") ? (t.m_128461_("effect").equals("fx") ? t.m_128461_("sign") : t.m_128461_("effect")) : t.m_128461_("sign");
            switch (kind) {
              case "shadow_lag" -> level.m_7106_(ParticleTypes.f_123755_, x - entity.m_20184_().f_82479_ * 8, y + 0.1, z - entity.m_20184_().f_82481_ * 8, 0, 0, 0);
              case "moths" -> level.m_7106_(new DustParticleOptions(new Vector3f(0.95f, 0.93f, 0.85f), 0.6f), x + R.nextGaussian(), y + 1.5 + R.nextGaussian() * 0.5, z + R.nextGaussian(), 0, 0, 0);
              case "frost_ferns" -> level.m_7106_(ParticleTypes.f_175821_, x + R.nextGaussian() * 2, y + 0.1, z + R.nextGaussian() * 2, 0, 0, 0);
              case "warm_wind" -> level.m_7106_(new DustParticleOptions(new Vector3f(1f, 0.7f, 0.3f), 0.5f), x - 4 + R.nextDouble() * 8, y + 1, z - 4 + R.nextDouble() * 8, 0.1, 0, 0);
              case "gold_breath" -> level.m_7106_(new DustParticleOptions(new Vector3f(1f, 0.85f, 0.3f), 0.4f), x + entity.m_20154_().f_82479_ * 0.5, entity.m_20188_() - 0.1, z + entity.m_20154_().f_82481_ * 0.5, entity.m_20154_().f_82479_ * 0.05, 0.01, entity.m_20154_().f_82481_ * 0.05);
              // Fixed at the tag's own coordinates rather than the entity's, bobbing up and down
              // with a sine of about 63 ticks per cycle.
              case "corpse_candle" -> level.m_7106_(ParticleTypes.f_123745_, t.m_128459_("x"), t.m_128459_("y") + 1.5 + Math.sin(age * 0.1), t.m_128459_("z"), 0, 0.01, 0);
              case "stone_weeps" -> level.m_7106_(ParticleTypes.f_123803_, x + R.nextGaussian() * 4, y + 2, z + R.nextGaussian() * 4, 0, 0, 0);
              case "crossed_knives_frost" -> {
                  // On even ages, s steps through -1, -0.8, … 0.8 every 20 ticks. The two lines
                  // trace an X of frost around the entity.
                  double s = (age % 20) / 10.0 - 1;
                  level.m_7106_(ParticleTypes.f_175821_, x + s, y + 0.1, z + s, 0, 0, 0);
                  level.m_7106_(ParticleTypes.f_175821_, x + s, y + 0.1, z - s, 0, 0, 0);
              }
              case "door" -> level.m_7106_(ParticleTypes.f_123789_, x + entity.m_20154_().f_82479_ * 2, y + 1, z + entity.m_20154_().f_82481_ * 2, 0, 0.05, 0);
              // Age 2 is the first even age reached, so the bell sounds once.
              case "bells" -> { if (age == 2) mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11699_, 0.6f, 0.4f)); }
              // Unknown kinds puff particles only for their first 20 ticks, yet stay queued until
              // ticks runs out.
              default -> { if (age < 20) level.m_7106_(ParticleTypes.f_123810_, x + R.nextGaussian() * 0.6, y + 1 + R.nextGaussian() * 0.4, z + R.nextGaussian() * 0.6, 0, 0.02, 0); }
            }
            return age > ticks;
        });
    }

    @SubscribeEvent
    public static void fog(ViewportEvent.ComputeFogColor e) {
        if (redSky <= 0) return;
        // The blend is 0.4 until the last 100 ticks, then shrinks linearly. For example, redSky 50
        // gives a = 0.2, so red becomes 0.8 of its old value plus 0.17.
        float a = Math.min(1f, redSky / 100f) * 0.4f;
        e.setRed(e.getRed() * (1 - a) + 0.85f * a);
        e.setGreen(e.getGreen() * (1 - a) + 0.25f * a);
        e.setBlue(e.getBlue() * (1 - a) + 0.2f * a);
    }
}

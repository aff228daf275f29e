/*
 * Plays per-player ambient sounds from the server tick and registers the four sound events they
 * use. Each call to tick reads the level time once and works out the noon-bell and feast-night
 * flags. It then walks every player, asking due for a per-sound cooldown and using fireNear and
 * fire for the location checks. The cooldown map and the last bell day are static state kept
 * between calls.
 */
package xyz.fennerix.year;

import net.minecraftforge.registries.DeferredRegister;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.world.FolkCalendar;

/**
 * Triggered ambient sounds, all gated on {@link YearConfig#SOUNDS}.
 *
 * <ul>
 *   <li><b>siphon bell</b> — once a day at noon, for players within 96 blocks of a siphon;
 *   <li><b>low hall</b> — for a roofed player near a lit hearth;
 *   <li><b>ferry creak</b> — for a player riding a boat, with slightly varied pitch;
 *   <li><b>feast lyre</b> — on a feast night, near a lit hearth, with another player close by.
 * </ul>
 */
public final class Ambience {
    private Ambience() {}

    static final DeferredRegister<net.minecraft.sounds.SoundEvent> SOUNDS =
            DeferredRegister.create(net.minecraftforge.registries.ForgeRegistries.SOUND_EVENTS, AurenYear.MODID);

    /**
     * Registers ambient.<n> under this mod's id, with the same prefixed path as the registry name
     * and the sound location; for example, hall gives auren_year:ambient.hall.
     */
    static net.minecraftforge.registries.RegistryObject<net.minecraft.sounds.SoundEvent> sound(String n) {
        return SOUNDS.register("ambient." + n, () -> net.minecraft.sounds.SoundEvent.m_262824_(
                new net.minecraft.resources.ResourceLocation(AurenYear.MODID, "ambient." + n)));
    }

    public static final net.minecraftforge.registries.RegistryObject<net.minecraft.sounds.SoundEvent> HALL = sound("hall");
    public static final net.minecraftforge.registries.RegistryObject<net.minecraft.sounds.SoundEvent> CREAK = sound("creak");
    public static final net.minecraftforge.registries.RegistryObject<net.minecraft.sounds.SoundEvent> BELL = sound("bell");
    public static final net.minecraftforge.registries.RegistryObject<net.minecraft.sounds.SoundEvent> LYRE = sound("lyre");

    /** Per (player, sound) cooldowns: the game time at which the sound may play again. */
    private static final java.util.Map<java.util.UUID, Long> NEXT = new java.util.HashMap<>();
    /**
     * The day number of the last bell; -1 lets the very first noon ring.
     */
    private static long bellDay = -1;

    static boolean due(net.minecraft.server.level.ServerPlayer p, String what, long now, long every) {
        // Folds the sound name's hash into the low bits of the player's UUID, so one map holds a
        // separate cooldown for each player and sound.
        java.util.UUID key = new java.util.UUID(p.m_20148_().getMostSignificantBits(),
                p.m_20148_().getLeastSignificantBits() ^ what.hashCode());
        Long gate = NEXT.get(key);
        if (gate != null && now < gate) return false;
        // On success this stores the next allowed time: with now 1000 and every 170, the gate is
        // 1170, so a call at 1100 returns false and one at 1180 returns true and moves the gate to
        // 1350.
        NEXT.put(key, now + every);
        return true;
    }

    /** Whether a block is a campfire, soul campfire or Cold Sweat hearth, and lit if it can be lit. */
    static boolean fire(net.minecraft.world.level.block.state.BlockState st) {
        var id = net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(st.m_60734_());
        if (id == null) return false;
        String s = id.toString();
        boolean hearth = s.equals("minecraft:campfire") || s.equals("minecraft:soul_campfire")
                || s.startsWith("cold_sweat:hearth");
        return hearth && (!st.m_61138_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61443_)
                || st.m_61143_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61443_));
    }

    /** The first lit hearth within {@code r} blocks horizontally and 2 vertically, or null. */
    static net.minecraft.core.BlockPos fireNear(net.minecraft.server.level.ServerLevel sl,
                                                net.minecraft.core.BlockPos at, int r) {
        // Scans a box of (2r+1) by 5 by (2r+1) blocks and returns at the first match, so r 6
        // checks up to 845 positions and r 8 up to 1445.
        for (net.minecraft.core.BlockPos p : net.minecraft.core.BlockPos.m_121940_(
                at.m_7918_(-r, -2, -r), at.m_7918_(r, 2, r)))
            if (fire(sl.m_8055_(p))) return p.m_7949_();
        return null;
    }

    public static void tick(net.minecraft.server.MinecraftServer server) {
        if (!YearConfig.on(YearConfig.SOUNDS)) return;
        var sl = server.m_129783_();
        long now = sl.m_46467_();
        // time is the tick within the 24000-tick day and day is the day count; for example, 30050
        // gives day 1 at time 6050.
        long time = sl.m_46468_() % 24000L;
        long day = sl.m_46468_() / 24000L;

        // The bell: once per day, at noon.
        boolean noon = time >= 6000 && time < 6100 && day != bellDay;
        // tick runs every 20 ticks, so it lands in the 100-tick window several times, and
        // recording the day lets only the first of those ring: at 6050 bellDay becomes 1, and the
        // call at 6070 sees day equal to bellDay.
        if (noon) bellDay = day;

        var today = FolkCalendar.today(sl);
        boolean feastNight = today != null && today.month().feast() != null && time > 13000 && time < 23000;

        for (var p : sl.m_6907_()) {
            if (p.m_5833_()) continue;
            net.minecraft.core.BlockPos at = p.m_20183_();
            // The hall and creak checks call due before their other tests, so the cooldown is
            // spent even when no hearth is near or the random boolean comes out false.
            boolean roofed = !sl.m_45527_(net.minecraft.core.BlockPos.m_274446_(p.m_146892_()));

            // Low hall — roofed player near a lit hearth, rare.
            if (roofed && due(p, "hall", now, 170))
                if (fireNear(sl, at, 6) != null)
                    p.m_6330_(HALL.get(), net.minecraft.sounds.SoundSource.AMBIENT, 0.5f, 1.0f);
            // Ferry creak — on the boat, rare and faint.
            if (p.m_20202_() instanceof net.minecraft.world.entity.vehicle.Boat && due(p, "creak", now, 120)
                    && sl.f_46441_.m_188499_())
                p.m_6330_(CREAK.get(), net.minecraft.sounds.SoundSource.AMBIENT, 0.7f,
                        0.9f + sl.f_46441_.m_188501_() * 0.2f);
            // Siphon bell — once a day, once per player within 96 blocks of any siphon.
            if (noon) for (var pos : AurenApi.siphons(server).keySet())
                if (pos.m_123314_(at, 96)) {
                    // The break stops at the first siphon in range, so a player near several
                    // siphons still hears one bell.
                    p.m_6330_(BELL.get(), net.minecraft.sounds.SoundSource.AMBIENT, 1.0f, 1.0f);
                    break;
                }
            // Feast lyre — on feast night, a real record, where two or more gather at a fire.
            if (feastNight && due(p, "lyre", now, 600)) {
                // Needs a lit hearth within 8 blocks and at least one other player inside this
                // player's bounding box grown by 12, and it plays on the RECORDS source rather
                // than AMBIENT.
                var fire = fireNear(sl, at, 8);
                if (fire != null && sl.m_6443_(net.minecraft.server.level.ServerPlayer.class,
                        p.m_20191_().m_82400_(12), o -> o != p).size() >= 1)
                    p.m_6330_(LYRE.get(), net.minecraft.sounds.SoundSource.RECORDS, 0.8f, 1.0f);
            }
        }
    }
}

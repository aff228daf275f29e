/*
 * Runs a per-player hunt driven by tick, which is called once per second. While a player stands
 * unsheltered in a storm at or above the configured stage, exposure seconds build in exposed, and
 * after 20 of them each second may call the hunt. call moves the player into hunted with a
 * countdown; later ticks count it down, howl every third step, and either cancel it when the
 * player finds shelter or pass the player to take. take relocates them through farPlace and
 * records the time in FolcData under the character id, which makes that character rest from the
 * hunt for the configured days.
 */
package xyz.fennerix.auren.folc;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.levelgen.Heightmap;

import xyz.fennerix.auren.AurenConfig;
import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.aedre.Aedre;
import xyz.fennerix.auren.character.CharacterService;

/**
 * The Wild Hunt. A player left out under open sky in a strong enough storm may
 * draw the hunt; if still unsheltered when it arrives, they are taken: not killed,
 * but carried off and set down somewhere far away.
 * <p>
 * A stained character draws the hunt sooner.
 */
public final class WildHunt {
    private WildHunt() {}

    /** Countdown, in ticks of the hunt, from the first howl until the player is taken. */
    private static final int WARNING = 12;

    /**
     * Both maps live only in memory and are keyed by player UUID; they are cleared on logout, on
     * shelter, and when the player fails tick's three status checks.
     */
    private static final Map<UUID, Integer> exposed = new HashMap<>(); // seconds
    private static final Map<UUID, Integer> hunted = new HashMap<>(); // countdown until taken

    /** Is the player under a roof, out of sight of the sky? */
    public static boolean roofed(ServerLevel level, ServerPlayer p) {
        return !level.m_45527_(BlockPos.m_274561_(p.m_20185_(), p.m_20188_(), p.m_20189_()));
    }

    /**
     * Is the player sheltered from the hunt: under a roof, or standing in a ward?
     */
    public static boolean sheltered(ServerLevel level, ServerPlayer p) {
        // Uses the same sky test as roofed plus the ward check, so a player in the open but within
        // reach of a good sprig also counts as sheltered.
        return !level.m_45527_(BlockPos.m_274561_(p.m_20185_(), p.m_20188_(), p.m_20189_()))
                || Wards.warded(level, p.m_20183_());
    }

    /** Counts exposure and runs the hunt for every player in the level; each call is one second of exposure. */
    static void tick(ServerLevel level) {
        FolcData data = FolcData.get(level.m_7654_());
        for (ServerPlayer p : level.m_6907_()) {
            UUID id = p.m_20148_();
            // A player failing any of these three checks loses both counters, so neither exposure
            // nor a running hunt carries over.
            if (p.m_5833_() || p.m_7500_() || !p.m_6084_()) {
                exposed.remove(id); hunted.remove(id); continue;
            }
            // Already coming: shelter calls it off.
            Integer coming = hunted.get(id);
            if (coming != null) {
                if (sheltered(level, p)) { hunted.remove(id); exposed.remove(id); continue; }
                // Countdown from WARNING 12: the following ticks see 12 down to 2 and each stores
                // one less, then the twelfth sees 1 and takes the player, so an unsheltered player
                // is taken twelve seconds after the call; howls play when the seen value is 12, 9,
                // 6 or 3.
                if (coming <= 1) {
                    hunted.remove(id); exposed.remove(id);
                    take(level, p, data); continue;
                }
                hunted.put(id, coming - 1);
                if (coming % 3 == 0)
                    level.m_5594_(null, p.m_20183_(), SoundEvents.f_11977_, SoundSource.HOSTILE, 1.5f, 0.6f);
                continue;
            }

            int stage = Folc.stormAt(level, p.m_20185_(), p.m_20189_());
            // Falling below the stage or finding shelter resets exposure to zero rather than
            // pausing it.
            if (stage < AurenConfig.folcHuntStage() || sheltered(level, p)) {
                exposed.remove(id); continue;
            }
            // Rest is tracked per active character, falling back to the UUID string, so another
            // character of the same player is not covered by this rest.
            String key = CharacterService.activeCharacterId(id).orElse(id.toString());
            Long last = data.taken.get(key);
            // Counts 24000 units of level time per configured rest day; exposure is not counted
            // while resting.
            if (last != null && level.m_46467_() - last < 24000L * AurenConfig.folcHuntRestDays()) {
                continue; // recently taken: resting
            }
            int t = exposed.merge(id, 1, Integer::sum);
            if (t < 20) continue;
            // About one call a minute once exposed long enough; a stained
            // character draws it sooner.
            double chance = (1.0 / 60.0) * Math.min(4.0, 1.0 + Aedre.stainOf(p) / 50.0);
            if (level.f_46441_.m_188500_() < chance) call(level, p);
        }
    }

    /** Start the hunt on a player: a loud call and a countdown. */
    public static void call(ServerLevel level, ServerPlayer p) {
        // Overwrites any countdown already running, restarting it at WARNING.
        hunted.put(p.m_20148_(), WARNING);
        level.m_5594_(null, p.m_20183_(), SoundEvents.f_12355_.m_203334_(), SoundSource.HOSTILE, 64.0f, 0.8f);
    }

    /** Take them far and put them somewhere. */
    private static void take(ServerLevel level, ServerPlayer p, FolcData data) {
        BlockPos to = farPlace(level, p);
        // With no place found, tick has already cleared the hunt, so the player stays where they
        // are and no rest time is recorded.
        if (to == null) return;

        String key = CharacterService.activeCharacterId(p.m_20148_()).orElse(p.m_20148_().toString());
        // Recorded before the move, under the same key that tick reads for the rest check.
        data.taken.put(key, level.m_46467_());
        data.m_77762_();

        BlockPos from = p.m_20183_();
        level.m_5594_(null, from, SoundEvents.f_11977_, SoundSource.HOSTILE, 2.0f, 0.5f);
        p.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 80, 0, false, false));
        p.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 200, 0, false, false));
        p.m_8127_();
        // Lands one block above the found position, centred on the block, keeping the player's two
        // rotation values.
        p.m_8999_(level, to.m_123341_() + 0.5, to.m_123342_() + 1, to.m_123343_() + 0.5, p.m_146908_(), p.m_146909_());
        level.m_5594_(null, to, SoundEvents.f_12355_.m_203334_(), SoundSource.HOSTILE, 8.0f, 0.6f);
        AurenMod.LOG.info("Auren: the Wild Hunt took {} from {} and left them at {}",
                p.m_36316_().getName(), from.m_123344_(), to.m_123344_());
    }

    /** A far surface place on dry land, inside the border and not in ocean or river. */
    private static BlockPos farPlace(ServerLevel level, ServerPlayer p) {
        int min = AurenConfig.folcHuntMin();
        // Keeps max - min at least 1, because the bound passed to the random integer must be
        // positive; with min 1000 and max 3000, r runs from 1000 to 2999.
        int max = Math.max(min + 1, AurenConfig.folcHuntMax());
        for (int i = 0; i < 8; i++) {
            double ang = level.f_46441_.m_188500_() * Math.PI * 2;
            double r = min + level.f_46441_.m_188503_(max - min);
            // Height 64 serves only the border and biome tests; the real height comes from the
            // heightmap below.
            BlockPos guess = BlockPos.m_274561_(p.m_20185_() + Math.cos(ang) * r, 64,
                    p.m_20189_() + Math.sin(ang) * r);
            if (!level.m_6857_().m_61937_(guess)) continue;
            if (level.m_204166_(guess).m_203656_(BiomeTags.f_207603_) || level.m_204166_(guess).m_203656_(BiomeTags.f_207605_))
                continue;
            // Load the chunk so the heightmap is real.
            level.m_46865_(guess);
            BlockPos ground = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, guess);
            // Accepts the spot only if it is more than one block above the level's minimum height
            // and the block below has an empty fluid state, so the player lands on dry ground;
            // after eight failed tries null is returned.
            if (ground.m_123342_() > level.m_141937_() + 1
                    && level.m_6425_(ground.m_7495_()).m_76178_()) {
                return ground;
            }
        }
        return null;
    }

    /**
     * Dropping both entries keeps a player who leaves mid-hunt from returning to a running
     * countdown or to banked exposure.
     */
    public static void onLogout(ServerPlayer p) {
        exposed.remove(p.m_20148_());
        hunted.remove(p.m_20148_());
    }
}

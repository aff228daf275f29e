/*
 * Gives sibling mods read access to household claims and guest-right records held in YearData and
 * dated by Cal, each lookup gated by its config toggle, plus a list of listeners for new household
 * claims.
 */
package xyz.fennerix.year;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Year's API for the sibling mods: households (claims), guest-right lookups
 * and the Holm's midsummer meeting.
 */
public final class YearApi {
    private YearApi() {}

    /** Listeners told of household claims. */
    public static final List<ClaimListener> CLAIM_EVENTS = new CopyOnWriteArrayList<>();

    public interface ClaimListener {
        void on(ServerPlayer player, YearData.Claim claim, String characterId, BlockPos hearth);
    }

    /** The household (if any) standing at a position; null while households are off. */
    public static YearData.Claim claimAt(ServerLevel level, BlockPos pos) {
        if (!YearConfig.on(YearConfig.HOUSEHOLD)) return null;
        // Looks the claim up by the level's dimension id string and the block position.
        return YearData.get(level.m_7654_()).claimAt(level.m_46472_().m_135782_().toString(), pos);
    }

    /** Is this character a guest of the household at this position this year? */
    public static boolean isGuestAt(ServerLevel level, BlockPos pos, String characterId) {
        if (!YearConfig.on(YearConfig.GUESTRIGHT)) return false;
        // Needs GUESTRIGHT and also HOUSEHOLD, since claimAt gives null while households are off;
        // guest status is per claim and per Cal.year.
        YearData.Claim c = claimAt(level, pos);
        return c != null && YearData.get(level.m_7654_()).isGuest(c.id, characterId, Cal.year(level.m_7654_()));
    }

    /** Is this character a guest of any of the host's households this year? */
    public static boolean isGuestOf(ServerLevel level, String hostCharacterId, String guestCharacterId) {
        if (!YearConfig.on(YearConfig.GUESTRIGHT)) return false;
        YearData d = YearData.get(level.m_7654_());
        int y = Cal.year(level.m_7654_());
        // True as soon as any of the host's claims lists the guest for this year, with no
        // HOUSEHOLD check.
        for (YearData.Claim c : d.claimsOf(hostCharacterId)) {
            if (d.isGuest(c.id, guestCharacterId, y)) return true;
        }
        return false;
    }

    /** Is this claim weakened (not beaten this year, once the first month is past)? */
    public static boolean weakened(ServerLevel level, YearData.Claim c) {
        int y = Cal.year(level.m_7654_());
        int m = Cal.month(level.m_7654_());
        // Example: in year 5 a claim last beaten in year 4 is weakened from month 2 on, but not in
        // month 1.
        return c.beatenYear < y && m > 1;
    }

    public static boolean midsummerNear(ServerLevel level, BlockPos pos) {
        return Customs.midsummerNear(level, pos);
    }
}

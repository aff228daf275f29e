/*
 * Tracks which character, rather than which account, holds each MineColonies colony. The records
 * are keyed by dimension and colony id, and a succession list maps dead characters to their heirs.
 * The server tick seeds holds from the config and hands each colony's ownership and shown name to
 * its holder whenever that character is played. A separate per-tick check resends colony data when
 * a player changes character. Rank, founding and lookup hooks consult the same records, and the
 * /colonies command lists holds or sets them by hand.
 */
package xyz.fennerix.villagers.colony;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.managers.interfaces.IColonyPackageManager;
import com.minecolonies.api.colony.permissions.IPermissions;
import com.minecolonies.api.colony.permissions.Rank;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.FakePlayer;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.roster.RosterCharacter;
import xyz.fennerix.auren.roster.RosterService;
import xyz.fennerix.auren.yrfe.YrfeData;
import xyz.fennerix.villagers.AurenVillagers;
import xyz.fennerix.villagers.mixin.PermissionsAccess;

/**
 * Colonies held by characters rather than by accounts: a colony founded by a character stays theirs, passes to their
 * heir when they die, and is shown in MineColonies under the holding character's name.
 */
public final class Holds {

    private Holds() {}

    public static boolean on() {
        return HoldConfig.ENABLED.get();
    }

    /** Key of a colony in the hold records: its dimension and its id. */
    static String key(IColony c) {
        // Colonies with the same id in different dimensions get different keys because the
        // dimension comes first.
        return c.getDimension().m_135782_() + "#" + c.getID();
    }

    /** Dead character id to heir id, cached against the number of succession records it was built from. */
    private record Heirs(int seen, Map<String, String> of) {}

    /**
     * Starts with a count of -1 so the first call always builds the map, even when there are no
     * successions.
     */
    private static volatile Heirs heirs = new Heirs(-1, Map.of());

    public static final String CROWN = "The Crown";

    /** The successions as dead id to heir id, rebuilt only when the number of records changes. */
    private static Map<String, String> heirs(MinecraftServer server) {
        // The cache is checked only against the list's size, so a record changed in place without
        // the count changing is not picked up until the count changes.
        List<CompoundTag> list = YrfeData.get(server).successions;
        Heirs now = Holds.heirs;
        if (list.size() != now.seen()) {
            Map<String, String> of = new HashMap<>();
            // Iterates over a copy so later changes to the live list cannot disturb the loop; when
            // a dead id appears twice, the later record's heir wins.
            for (CompoundTag t : List.copyOf(list)) {
                String dead = t.m_128461_("deadId");
                String heir = t.m_128461_("heirId");
                if (!dead.isEmpty() && !heir.isEmpty()) of.put(dead, heir);
            }
            // The new map and its count are published together in one record, so readers on other
            // threads never see a map paired with the wrong count.
            Holds.heirs = now = new Heirs(list.size(), Map.copyOf(of));
        }
        return now.of();
    }

    /** The character who stands for this colony now: the one who took it, walked to the end of any chain of dead heirs.
     *  Null when no character holds it. */
    @Nullable
    public static String holder(MinecraftServer server, IColony colony) {
        HoldData.Hold h = HoldData.get(server).holds.get(key(colony));
        if (h == null) return null;
        Map<String, String> heirs = heirs(server);
        String c = h.character();
        // Follows heir links for at most 64 steps, so a cycle ends instead of looping forever. For
        // example, with A→B and B→C, a hold by A resolves to C.
        for (int i = 0; i < 64 && heirs.containsKey(c); i++) c = heirs.get(c);
        return c;
    }

    /** The player when it is a server player registered with the player list; null for fake players. */
    @Nullable
    private static ServerPlayer real(Player player) {
        if (!(player instanceof ServerPlayer sp) || sp instanceof FakePlayer) return null;
        // Counts only when the player list returns this very instance for the UUID, so copies or
        // stale player objects with the same id are rejected.
        return sp.f_8924_.m_6846_().m_11259_(sp.m_20148_()) == sp ? sp : null;
    }

    /** The display name of the character the player is playing. */
    @Nullable
    static String nameOf(ServerPlayer player) {
        return nameOf(AurenApi.character(player));
    }

    @Nullable
    static String nameOf(UUID account, String character) {
        // Searches only the given account's roster; a character played from another account yields
        // null.
        for (RosterCharacter c : RosterService.charactersOf(account)) {
            if (character.equals(c.id)) return nameOf(c);
        }
        return null;
    }

    /** The character's name with their house appended unless it already ends in it, cut to 64 characters. */
    @Nullable
    static String nameOf(@Nullable RosterCharacter c) {
        if (c == null || c.name == null || c.name.isBlank()) return null;

        String name = c.name;
        // The house check ignores case, so "Ana Vell" with house "vell" stays as it is, while
        // "Ana" with house "Vell" becomes "Ana Vell".
        if (c.house != null && c.house.name != null && !c.house.name.isBlank()
                && !name.toLowerCase(Locale.ROOT).endsWith(c.house.name.toLowerCase(Locale.ROOT)))
            name += " " + c.house.name;
        return name.length() > 64 ? name.substring(0, 64) : name;
    }

    /**
     * Of the colonies the player's account owns, the one held by the character being played, else the first one no
     * character holds. Null on the client, when holds are off, or for a player without a character.
     */
    @Nullable
    public static Answer yours(IColonyManager manager, Level level, Player player) {
        // A null return means "don't intervene", whereas an Answer with a null colony means the
        // check ran and found nothing.
        if (level.f_46443_ || !on()) return null;

        ServerPlayer p = real(player);
        if (p == null) return null;

        String character = AurenApi.characterId(p);
        if (character == null) return null;

        UUID account = p.m_36316_().getId();
        IColony mine = null, nobodys = null;
        for (IColony c : manager.getAllColonies()) {
            // Only colonies whose MineColonies owner is this account are considered; colonies held
            // by the account's other characters are skipped entirely.
            if (!account.equals(c.getPermissions().getOwner())) continue;

            String h = holder(p.f_8924_, c);
            if (h == null) {
                if (nobodys == null) nobodys = c;
            } else if (h.equals(character) && mine == null) mine = c;
        }
        return new Answer(mine != null ? mine : nobodys);
    }

    /** The colony found for a player; a null colony means the account has none to offer. */
    public record Answer(@Nullable IColony colony) {}

    /**
     * The rank to use instead of MineColonies' own, or null to keep it. Crown colonies give the owner rank to operators
     * only; a colony held by another of the owning account's characters gives the configured lesser rank.
     */
    @Nullable
    public static Rank rank(IColony colony, IPermissions permissions, Player player) {
        // The crown check comes before the on() check, so crown colonies restrict the owner rank
        // even when holds are switched off.
        if (crown(permissions)) {
            ServerPlayer op = real(player);
            return op != null && op.m_20310_(2) ? permissions.getRankOwner() : null;
        }
        // With OTHERS set to "owner", the account's other characters keep full owner rights, so
        // MineColonies' own rank is left alone.
        if (!on() || "owner".equals(HoldConfig.OTHERS.get())) return null;

        ServerPlayer p = real(player);
        if (p == null || !p.m_36316_().getId().equals(permissions.getOwner())) return null;

        String h = holder(p.f_8924_, colony);
        // Not held, or held by the character being played: MineColonies' own rank stands.
        if (h == null || h.equals(AurenApi.characterId(p))) return null;

        return switch (HoldConfig.OTHERS.get()) {
            case "officer" -> permissions.getRankOfficer();
            case "friend" -> permissions.getRankFriend();
            // Any configured value other than "officer" or "friend" falls through to the neutral
            // rank.
            default -> permissions.getRankNeutral();
        };
    }

    /** Records the founding player's character as the holder of a newly founded colony. */
    public static void founded(@Nullable IColony colony, Player player) {
        if (colony == null || !on()) return;

        ServerPlayer p = real(player);
        if (p == null) return;

        String character = AurenApi.characterId(p);
        if (character == null) return;

        String name = nameOf(p);

        HoldData data = HoldData.get(p.f_8924_);
        // A missing name is stored as an empty string; tick or takeUp fills it in later from the
        // roster.
        data.holds.put(key(colony), new HoldData.Hold(character, name == null ? "" : name));
        data.m_77762_();

        if (name != null) show(colony, name);

        AurenVillagers.LOG.info(
                "[colonies] colony {} '{}' founded by {} as {} ({}): the character holds it",
                colony.getID(),
                colony.getName(),
                p.m_36316_().getName(),
                name,
                character);
    }

    /** Whether the colony is owned by the crown's reserved id. */
    public static boolean crown(IPermissions permissions) {
        UUID owner = permissions.getOwner();
        return CROWN_ID.equals(owner);
    }

    /**
     * A fixed owner id that marks a colony as a crown colony.
     */
    private static final UUID CROWN_ID = UUID.fromString("41C82C87-7AfB-4024-BA57-13D2C99CAE77");

    /** Shows the given name as the owner's name in MineColonies. */
    public static void show(IColony colony, String name) {
        IPermissions perms = colony.getPermissions();
        UUID owner = perms.getOwner();
        if (owner == null) return;

        // Re-adds the owner under the new name with the owner rank, then writes the stored owner
        // name through the mixin accessor, so both places MineColonies reads agree.
        perms.addPlayer(owner, name, perms.getRankOwner());
        ((PermissionsAccess) perms).auren$setOwnerName(name);
    }

    /**
     * Seeds the configured holds once each, then hands every held colony to its holder while they are played and
     * keeps the shown name current while they are not.
     */
    public static void tick(MinecraftServer server) {
        if (!on()) return;

        IColonyManager manager = IColonyManager.getInstance();
        HoldData data = HoldData.get(server);

        for (String given : HoldConfig.GIVEN.get()) {
            // Entries have the form "colonyId=characterId", for example "3=abc"; anything that
            // doesn't split into exactly two parts is ignored.
            String[] p = given.split("=");
            if (p.length != 2) continue;

            IColony c;
            try {
                c = manager.getColonyByDimension(Integer.parseInt(p[0].trim()), Level.f_46428_);
            } catch (NumberFormatException e) {
                continue;
            }
            // An entry for an overworld colony that doesn't exist yet is not marked seeded, so it
            // is retried on every tick until that colony is founded.
            if (c == null || data.seeded.contains(given.trim())) continue;

            data.seeded.add(given.trim());
            data.m_77762_();
            // The entry is marked seeded even when a hold already exists, so the config never
            // overrides an existing hold and never restores one that was cleared by command.
            if (data.holds.containsKey(key(c))) continue;

            data.holds.put(key(c), new HoldData.Hold(p[1].trim(), ""));
            AurenVillagers.LOG.info(
                    "[colonies] colony {} '{}' given to character {} (auren-colonies.toml)",
                    c.getID(),
                    c.getName(),
                    p[1].trim());
        }

        for (IColony c : manager.getAllColonies()) {
            HoldData.Hold h = data.holds.get(key(c));
            if (h == null) continue;

            // Never null here, because a hold record exists for this colony.
            String holder = holder(server, c);
            ServerPlayer playing = null;
            for (ServerPlayer p : server.m_6846_().m_11314_())
                if (real(p) != null && holder.equals(AurenApi.characterId(p))) playing = p;

            if (playing != null) {
                takeUp(playing, holder, c, h, data);
                continue;
            }
            // Holder not being played: only refresh the shown name from the owning account's roster.
            var perms = c.getPermissions();
            // Only refreshed while no heir has replaced the recorded character, because the name
            // is looked up in the owning account's roster and an heir may belong to another
            // account.
            if (holder.equals(h.character())) {
                UUID owner = perms.getOwner();
                String name = owner == null ? null : nameOf(owner, holder);
                // Writes only when the name actually differs, so an unchanged colony is not saved
                // and resent on every tick.
                if (name != null && (!name.equals(h.name()) || !name.equals(perms.getOwnerName()))) {
                    data.holds.put(key(c), new HoldData.Hold(holder, name));
                    data.m_77762_();
                    show(c, name);
                }
            }
        }
    }

    /** Makes the playing holder the colony's owner in MineColonies and records their name. */
    private static void takeUp(ServerPlayer p, String character, IColony c, HoldData.Hold h, HoldData data) {
        String name = nameOf(p);
        if (name == null) return;

        IPermissions perms = c.getPermissions();
        // An heir is detected when the resolved character differs from the recorded one; the write
        // below then records the heir directly, so the chain is no longer followed from this hold.
        boolean heir = !character.equals(h.character());
        boolean moved = !p.m_20148_().equals(perms.getOwner());

        // Transfers MineColonies ownership to this player's account whenever another account
        // currently owns the colony.
        if (moved) perms.setOwner(p);

        if (heir || moved || !name.equals(h.name()) || !name.equals(perms.getOwnerName())) {
            data.holds.put(key(c), new HoldData.Hold(character, name));
            data.m_77762_();
            show(c, name);
        }

        // The log and chat message appear only on an actual handover; a simple name refresh stays
        // silent. The message uses h, the record from before the overwrite, so it names the
        // previous holder.
        if (!heir && !moved) return;
        AurenVillagers.LOG.info(
                "[colonies] colony {} '{}' taken up by {} ({}){}{}",
                c.getID(),
                c.getName(),
                name,
                character,
                heir ? ", heir of " + (h.name().isEmpty() ? h.character() : h.name()) : "",
                moved ? "; MineColonies' owner is now " + p.m_36316_().getName() : "");
        p.m_213846_(Component.m_237113_(c.getName()
                        + " is yours now"
                        + (heir && !h.name().isEmpty() ? ", as it was " + h.name() + "'s." : "."))
                .m_130940_(ChatFormatting.GOLD));
    }

    /** The character each online account was last seen playing; empty string for none. */
    private static final Map<UUID, String> playing = new HashMap<>();

    /** Resends the held colonies of an account whose player switched characters, so the view follows the new one. */
    public static void switches(MinecraftServer server) {
        if (!on()) {
            playing.clear();
            return;
        }
        Set<UUID> online = new HashSet<>();
        HoldData data = null;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (real(p) == null) continue;

            UUID account = p.m_36316_().getId();
            online.add(account);
            String now = AurenApi.characterId(p);
            // The empty string stands for "no character", so switching to or from having no
            // character also counts as a switch.
            String was = playing.put(account, now == null ? "" : now);
            // The first time an account is seen, it is only recorded and nothing is resent.
            if (was == null || was.equals(now == null ? "" : now)) continue;

            if (data == null) data = HoldData.get(server);
            for (IColony c : IColonyManager.getInstance().getAllColonies()) {
                if (account.equals(c.getPermissions().getOwner()) && data.holds.containsKey(key(c))) resend(c, p);
            }
        }
        // Forgets accounts that went offline, so a reconnect counts as a first sighting rather
        // than a switch.
        playing.keySet().retainAll(online);
    }

    /** Makes MineColonies send the colony to the player again, the way they are already subscribed to it. */
    static void resend(IColony c, ServerPlayer p) {
        IColonyPackageManager pm = c.getPackageManager();
        // Removing and re-adding a close subscriber makes MineColonies send it everything again;
        // an important player is simply re-added. A player with neither subscription gets nothing.
        if (pm.getCloseSubscribers().contains(p)) {
            pm.removeCloseSubscriber(p);
            pm.addCloseSubscriber(p);
        } else if (pm.getImportantColonyPlayers().contains(p)) {
            pm.addImportantColonyPlayer(p);
        }
    }

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // Registers "colonies" to list holds, "give <colony> <character>" to set a holder, and
        // "clear <colony>" to remove a hold; colony ids must be at least 1.
        return Commands.m_82127_("colonies")
                .executes(Holds::list)
                .then(Commands.m_82127_("give")
                        .then(Commands.m_82129_("colony", IntegerArgumentType.integer(1))
                                .then(Commands.m_82129_("character", StringArgumentType.word())
                                        .executes(ctx -> give(ctx, StringArgumentType.getString(ctx, "character"))))))
                .then(Commands.m_82127_("clear")
                        .then(Commands.m_82129_("colony", IntegerArgumentType.integer(1))
                                .executes(ctx -> give(ctx, null))));
    }

    private static int list(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ctx.getSource().m_81377_();
        HoldData data = HoldData.get(server);

        StringBuilder out =
                new StringBuilder("Colonies held by characters: " + (on() ? "on" : "OFF")
                        + "; other characters are " + HoldConfig.OTHERS.get() + ".");

        for (IColony c : IColonyManager.getInstance().getAllColonies()) {
            HoldData.Hold h = data.holds.get(key(c));
            String now = holder(server, c);
            out.append("\n#")
                    .append(c.getID())
                    .append(" ")
                    .append(c.getName())
                    .append(" (")
                    .append(c.getDimension().m_135782_())
                    .append("): ");
            if (h == null)
                out.append("nobody's; the account's, as before");
            else
                out.append("held by ")
                        .append(h.name().isEmpty() ? "?" : h.name())
                        .append(" (")
                        .append(h.character())
                        .append(")")
                        .append(
                                now == null || now.equals(h.character())
                                        ? ""
                                        : "; passes to heir " + now + " when they are next played");

            out.append("; MineColonies owner ").append(c.getPermissions().getOwnerName())
                    .append(" ").append(c.getPermissions().getOwner());
        }

        ctx.getSource().m_288197_(() -> Component.m_237113_(out.toString()), false);
        return 1;
    }

    private static int give(CommandContext<CommandSourceStack> ctx, @Nullable String character) {
        MinecraftServer server = ctx.getSource().m_81377_();
        int id = IntegerArgumentType.getInteger(ctx, "colony");

        // Only overworld colonies can be given or cleared through this command.
        IColony c = IColonyManager.getInstance().getColonyByDimension(id, Level.f_46428_);
        if (c == null) {
            ctx.getSource().m_81352_(Component.m_237113_("No overworld colony " + id + "."));
            return 0;
        }

        HoldData data = HoldData.get(server);
        if (character == null) {
            // Clearing removes the hold but leaves seeded config entries marked, so tick won't
            // give the colony back.
            data.holds.remove(key(c));
        } else {
            // The name is left empty until the character is next played and takeUp records it.
            data.holds.put(key(c), new HoldData.Hold(character, ""));
        }
        data.m_77762_();

        AurenVillagers.LOG.info(
                "[colonies] colony {} '{}' {} by {}",
                id,
                c.getName(),
                character == null ? "made nobody's" : "given to character " + character,
                ctx.getSource().m_81368_());

        ctx.getSource()
                .m_288197_(
                        () -> Component.m_237113_(c.getName()
                                + (character == null
                                        ? " is nobody's now: the account's, as before."
                                        : " is held by character "
                                                + character
                                                + ". It becomes theirs in MineColonies, under their name, when they"
                                                + " are next played.")),
                        true);

        return 1;
    }
}

/*
 * Builds the permission-gated admin command tree and runs its subcommands. They fall into three
 * groups: read-outs of online players and of the Aedre, Yrfe, bodies, Godas and Folc state, some
 * tied to where the calling player stands; reloads and test spawns; and per-player character
 * upkeep. The upkeep commands (inspect, cooldown reset, restore) all resolve their target through
 * onePlayer and then work on the server's AurenCharacterData, the roster cache and BackupStore.
 * Restore is the only one that writes character data, and it checks every argument, backs up what
 * it overwrites and rolls back if the save fails. The two suggestion providers offer slot ids and
 * backup names for restore, which checks both again when it runs.
 */
package xyz.fennerix.auren.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import xyz.fennerix.auren.AurenConfig;
import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.aedre.Aedre;
import xyz.fennerix.auren.aedre.Lines;
import xyz.fennerix.auren.aedre.Traditions;
import xyz.fennerix.auren.arrival.Arrival;
import xyz.fennerix.auren.body.Bodies;
import xyz.fennerix.auren.census.Hearth;
import xyz.fennerix.auren.census.LookService;
import xyz.fennerix.auren.character.AurenCharacterData;
import xyz.fennerix.auren.character.BackupStore;
import xyz.fennerix.auren.character.CharacterService;
import xyz.fennerix.auren.character.Snapshot;
import xyz.fennerix.auren.character.StartingKits;
import xyz.fennerix.auren.display.DisplayNames;
import xyz.fennerix.auren.folc.Barrows;
import xyz.fennerix.auren.folc.BlackDogs;
import xyz.fennerix.auren.folc.Folc;
import xyz.fennerix.auren.folc.FolcData;
import xyz.fennerix.auren.folc.Rites;
import xyz.fennerix.auren.folc.Wards;
import xyz.fennerix.auren.folc.WildHunt;
import xyz.fennerix.auren.folc.Wisps;
import xyz.fennerix.auren.godas.Godas;
import xyz.fennerix.auren.network.AurenNetwork;
import xyz.fennerix.auren.race.Races;
import xyz.fennerix.auren.roster.AurenRosterCache;
import xyz.fennerix.auren.roster.PlayerRoster;
import xyz.fennerix.auren.roster.RosterService;
import xyz.fennerix.auren.sweep.Sweep;
import xyz.fennerix.auren.util.Chat;
import xyz.fennerix.auren.wede.Worn;
import xyz.fennerix.auren.yrfe.Yrfe;

/**
 * The {@code admin} command tree. Requires permission level 2.
 */
final class AdminCommands {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private AdminCommands() {
    }

    /**
     * A character id as an argument: letters, digits and {@code _.+-}, at most 80 characters, so no path
     * separator gets through.
     */
    private static final Pattern SLOT_ID = Pattern.compile("[A-Za-z0-9_.+-]{1,80}");

    /** A backup's file name, so no argument can step out of the directory. */
    private static final Pattern BACKUP_NAME = Pattern.compile("\\d+-[A-Za-z0-9_.+-]+\\.nbt");

    /**
     * The permission check sits on the root literal, so every branch below inherits it. Each
     * executes handler's int is the command result: counts for sweep, who and wear, and 1 or 0
     * elsewhere for success or nothing done.
     */
    static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.m_82127_("admin").requires(src -> src.m_6761_(2))
                .then(Commands.m_82127_("who").executes(AdminCommands::who))
                .then(Commands.m_82127_("sweep").executes(ctx -> {
                    // The number of stacks removed is both reported and returned, so the result is
                    // 0 when the ground was already clear.
                    int gone = Sweep.run(ctx.getSource().m_81377_(), 0);
                    ctx.getSource().m_288197_(() -> Component.m_237113_("Swept " + gone + " stack(s) off the ground."), true);
                    return gone;
                }))
                // Where lines run, and which are strong, with a read-out for the spot the caller stands on.
                .then(Commands.m_82127_("aedre")
                        .executes(ctx -> {
                            // Each line of the description is sent as its own message, so a
                            // console caller sees the summary even though the read-out below needs
                            // a player.
                            for (String line : Aedre.describe(ctx.getSource().m_81377_()))
                                ctx.getSource().m_288197_(() -> Component.m_237113_(line), false);
                            // Only a player caller gets the read-out for their own position; any
                            // other source gets only the summary lines above.
                            Entity ent = ctx.getSource().m_81373_();
                            if (ent instanceof ServerPlayer p) {
                                var s = Aedre.at(p.m_284548_(), p.m_20185_(), p.m_20186_(), p.m_20189_());
                                // Strength is shown to two decimals and the nearest line's
                                // distance is rounded to whole blocks, so 0.456 and 37.6 read
                                // "strength 0.46, <line> 38 blocks off"; a null near gives "no
                                // line felt".
                                final String here = String.format("here: strength %.2f, %s", s.strength(),
                                        s.near() == null ? "no line felt" : s.near().line().name
                                                + " " + Math.round(s.near().distance()) + " blocks off");
                                ctx.getSource().m_288197_(() -> Component.m_237113_(here), false);
                            }
                            return 1;
                        })
                        // Reloads lines, traditions and gods without a restart.
                        .then(Commands.m_82127_("reload").executes(ctx -> {
                            // The three load calls each return a status text, joined as "<lines>;
                            // traditions: <t>; gods: <g>". Aedre.reload runs only after all three
                            // have returned.
                            String msg = Lines.load() + "; "
                                    + "traditions: " + Traditions.load()
                                    + "; gods: " + Godas.load();
                            Aedre.reload(ctx.getSource().m_81377_());
                            ctx.getSource().m_288197_(() -> Component.m_237113_("The \u01e2dre: " + msg), true);
                            return 1;
                        }))
                        // Tells the web app what is loaded now.
                        .then(Commands.m_82127_("report").executes(ctx -> {
                            // Asks Aedre to report at once rather than waiting; the command always
                            // returns 1.
                            Aedre.reportNow(ctx.getSource().m_81377_());
                            ctx.getSource().m_288197_(() -> Component.m_237113_("The \u01e2dre: reporting to the web app now."), false);
                            return 1;
                        })))
                .then(Commands.m_82127_("yrfe").executes(ctx -> {
                    for (String line : Yrfe.describe(ctx.getSource().m_81377_()))
                        ctx.getSource().m_288197_(() -> Component.m_237113_(line), false);
                    return 1;
                }))
                .then(Commands.m_82127_("bodies")
                        .executes(ctx -> {
                            for (String line : Bodies.describe(ctx.getSource().m_81377_()))
                                ctx.getSource().m_288197_(() -> Component.m_237113_(line), false);
                            return 1;
                        })
                        // Sets the home point here for the character being played.
                        .then(Commands.m_82127_("home").executes(ctx -> {
                            // Needs a player source, because the home is set from that player's
                            // current position and character.
                            ServerPlayer p = ctx.getSource().m_81375_();
                            boolean ok = Bodies.setHome(p);
                            ctx.getSource().m_288197_(() -> Component.m_237113_(ok
                                    ? "home set here for the character you are playing"
                                    : "no character is being played"), false);
                            // Returns 0 when no character is being played, so the result shows
                            // whether the home was set.
                            return ok ? 1 : 0;
                        })))
                // The boons and their terms, and whether the boon holds here.
                .then(Commands.m_82127_("godas").executes(ctx -> {
                    for (String line : Godas.describe(ctx.getSource().m_81377_()))
                        ctx.getSource().m_288197_(() -> Component.m_237113_(line), false);
                    Entity gent = ctx.getSource().m_81373_();
                    if (gent instanceof ServerPlayer gp) {
                        // Whether the boon holds is read only for a player caller, from that
                        // player's position.
                        boolean blessed = Godas.blesses(gp);
                        ctx.getSource().m_288197_(() -> Component.m_237113_("here: "
                                + (blessed ? "the boon holds" : "no boon")), false);
                    }
                    return 1;
                }))
                .then(Commands.m_82127_("folc")
                        .executes(ctx -> {
                            // Counts come from the server-wide FolcData; hearths flagged gone are
                            // counted as abandoned but still included in the hearth total.
                            FolcData fd = FolcData.get(ctx.getSource().m_81377_());
                            long abandoned = fd.hearths.values().stream().filter(h -> h.gone).count();
                            String msg = Wisps.describe()
                                    + "; " + fd.hearths.size() + " hearth(s), " + abandoned + " abandoned"
                                    + "; " + fd.sprigs.size() + " rowan sprig(s)"
                                    + "; " + fd.rites.size() + " rite(s) kept"
                                    + "; " + fd.barrows.size() + " barrow(s)"
                                    + "; the Hunt has taken " + fd.taken.size();
                            ctx.getSource().m_288197_(() -> Component.m_237113_(msg), false);
                            // What holds where the caller stands.
                            Entity ent = ctx.getSource().m_81373_();
                            if (ent instanceof ServerPlayer p) {
                                // Each reading is taken at the caller's own position and level:
                                // wards and rites at the block they stand in, the storm stage at
                                // their x and z, and the season and day from their level.
                                String read = "here: "
                                        + (Wards.warded(p.m_284548_(), p.m_20183_())
                                        ? "warded" : "not warded") + ", "
                                        + (WildHunt.roofed(p.m_284548_(), p) ? "under a roof" : "under open sky")
                                        + ", storm stage " + Folc.stormAt(p.m_284548_(), p.m_20185_(), p.m_20189_())
                                        + ", season " + Folc.season(p.m_9236_())
                                        + " day " + Folc.dayOfSeason(p.m_9236_()) + ", "
                                        + (Rites.blessed(p.m_284548_(), p.m_20183_())
                                        ? "a rite holds" : "no rite holds");
                                ctx.getSource().m_288197_(() -> Component.m_237113_(read), false);
                            }
                            return 1;
                        })
                        .then(Commands.m_82127_("wisp").then(Commands.m_82129_("truthful", BoolArgumentType.bool())
                                .executes(ctx -> {
                                    ServerPlayer p = ctx.getSource().m_81375_();
                                    // Wisps.quiet runs before Wisps.spawn with the same second
                                    // argument, so a test spawn does not add to wisps already
                                    // present for this player.
                                    Wisps.quiet(p, p.f_8924_.m_129921_());
                                    boolean near = Wisps.spawn(p.m_284548_(), p,
                                            p.f_8924_.m_129921_(), BoolArgumentType.getBool(ctx, "truthful"));
                                    ctx.getSource().m_288197_(() -> Component.m_237113_(near
                                            ? "A wisp." : "No wisp: no line within 400 blocks, or no water for a false one."), false);
                                    // Returns 0 when spawn refused: no line close enough, or no
                                    // water for an untruthful wisp, as the message says.
                                    return near ? 1 : 0;
                                })))
                        // Wakes the nearest barrow.
                        .then(Commands.m_82127_("wake").executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_81375_();
                            FolcData fd = FolcData.get(p.f_8924_);
                            // Picks the stored barrow closest to the player by that distance
                            // measure; an empty barrow list gives null, so no wake is tried.
                            BlockPos near = fd.barrows.stream()
                                    .min(Comparator.comparingDouble(b -> b.m_123331_(p.m_20183_()))).orElse(null);
                            boolean stirs = near != null
                                    && Barrows.wake(p.m_284548_(), near);
                            // The position is named whether or not the barrow woke, so a failed
                            // wake still shows which barrow was tried; with no barrows it says "no
                            // barrow".
                            final String msg = stirs ? "It wakes, at " + near.m_123344_() + "." :
                                    "Nothing wakes (" + (near == null ? "no barrow" : near.m_123344_()) + ").";
                            ctx.getSource().m_288197_(() -> Component.m_237113_(msg), false);
                            return stirs ? 1 : 0;
                        }))
                        .then(Commands.m_82127_("dog").executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_81375_();
                            // Returns 0 when BlackDogs.appear finds nowhere to place it near the
                            // player.
                            boolean stands = BlackDogs.appear(p.m_284548_(), p);
                            ctx.getSource().m_288197_(() -> Component.m_237113_(stands
                                    ? "It is on the road." : "Nowhere for it to stand."), false);
                            return stands ? 1 : 0;
                        }))
                        .then(Commands.m_82127_("hunt").executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_81375_();
                            // Always reports that the horn sounded; the command gives no feedback
                            // on what WildHunt.call did.
                            WildHunt.call(p.m_284548_(), p);
                            ctx.getSource().m_288197_(() -> Component.m_237113_("The horn has sounded."), false);
                            return 1;
                        })))
                .then(Commands.m_82127_("wear").executes(AdminCommands::wear))
                // Reloads the catalogue of kin.
                .then(Commands.m_82127_("races")
                        .then(Commands.m_82127_("reload").executes(ctx -> {
                            // The status text from Races.load is passed on as it stands, prefixed
                            // with "Races: ".
                            String msg = Races.load();
                            ctx.getSource().m_288197_(() -> Component.m_237113_("Races: " + msg), true);
                            return 1;
                        })))
                .then(Commands.m_82127_("inspect")
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .executes(AdminCommands::inspect)))
                .then(Commands.m_82127_("cooldown")
                        .then(Commands.m_82127_("reset")
                                .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                        .executes(AdminCommands::resetCooldown))))
                .then(Commands.m_82127_("reload").executes(AdminCommands::reload))
                .then(Commands.m_82127_("restore")
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .then(Commands.m_82129_("characterId", StringArgumentType.word())
                                        .suggests(AdminCommands::suggestSlots)
                                        .then(Commands.m_82129_("backupFile", StringArgumentType.word())
                                                .suggests(AdminCommands::suggestBackups)
                                                .executes(AdminCommands::restore)))));
    }

    /**
     * Lists every online player with the name and house of their active identity, then presence
     * readings. Returns the number of players online.
     */
    private static int who(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.m_81377_();
        AurenCharacterData data = AurenCharacterData.get(server);
        List<ServerPlayer> online = server.m_6846_().m_11314_();
        src.m_288197_(() -> Chat.info(online.size() + " online:"), false);
        for (ServerPlayer p : online) {
            // Reads the stored active identity tag; an empty Optional means the player has no
            // active character.
            Optional<CompoundTag> identity = data.activeIdentity(p.m_20148_());
            // A blank name is treated the same as no identity, so the line reads "no character"
            // rather than an empty coloured name.
            Component name = identity.filter(t -> !t.m_128461_("name").isBlank())
                    .map(t -> Chat.coloured(t.m_128461_("name"), t.m_128451_("colour")).m_6881_()
                            .m_7220_(Component.m_237113_(", " + t.m_128461_("house"))))
                    .orElseGet(() -> Component.m_237113_("no character"));
            // Presence readings beside the identity.
            Component line = Component.m_237113_("  " + p.m_36316_().getName() + " — ")
                    .m_7220_(name)
                    .m_7220_(Component.m_237113_(Hearth.folkSuffix(server, p.m_20148_())))
                    .m_7220_(Component.m_237113_(LookService.of(p)
                            .map(l -> " [" + l + "]").orElse("")))
                    .m_7220_(Component.m_237113_(Arrival.isHeld(p) ? " (held at the limen)" : ""));
            src.m_288197_(() -> line, false);
        }
        return online.size();
    }

    /** What each online player is wearing. */
    private static int wear(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        List<ServerPlayer> online = src.m_81377_().m_6846_().m_11314_();
        for (ServerPlayer p : online) {
            StringBuilder sb = new StringBuilder("  " + p.m_36316_().getName() + " —");
            for (String slot : new String[]{"cloak", "hood", "brooch"}) {
                ItemStack s = Worn.get(p, slot);
                sb.append(' ').append(slot).append(": ").append(s.m_41619_() ? "none"
                        : s.m_41786_().getString() + (s.m_41782_() ? " " + s.m_41783_() : "")).append(';');
            }
            String line = sb.toString();
            src.m_288197_(() -> Component.m_237113_(line), false);
        }
        return online.size();
    }

    /**
     * Gathers a multi-line summary of one player's character state and sends it as a single
     * message, with the lines joined by a newline and two-space indent. Works for offline players,
     * since it reads only stored data and the roster cache.
     */
    private static int inspect(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.m_81377_();
        GameProfile profile = onePlayer(ctx);
        if (profile == null) return 0;
        UUID uuid = profile.getId();

        AurenCharacterData data = AurenCharacterData.get(server);
        // The roster cache can be null, which is treated the same as no roster cached for this
        // player.
        AurenRosterCache cache = AurenServer.rosters();
        Optional<PlayerRoster> roster = cache == null ? Optional.empty() : cache.get(uuid);
        boolean online = server.m_6846_().m_11259_(uuid) != null;

        List<String> lines = new ArrayList<>();
        lines.add(profile.getName() + " (" + uuid + "), " + (online ? "online" : "offline"));

        // The degraded note comes right after the header so it is seen before any data read from
        // that store.
        if (data.isDegraded())
            lines.add("Character store: DEGRADED — " + data.degradedReason());

        Optional<String> active = data.activeCharacterId(uuid);
        if (active.isEmpty()) {
            lines.add("Active character: none");
        } else {
            // The name comes from the cached roster first, then from the stored identity marked as
            // off the roster, and only then from a plain "(not on the roster)" placeholder.
            String name = roster.flatMap(r -> r.find(active.get()))
                    .map(c -> c.name + ", " + c.houseName())
                    // Falls back to the stored identity when the character has left the roster.
                    .orElseGet(() -> data.activeIdentity(uuid)
                            .map(t -> t.m_128461_("name") + " (no longer on the roster)")
                            .orElse("(not on the roster)"));
            lines.add("Active character: " + name + " [" + active.get() + "]");
        }

        // The sync age is the current roster time minus the roster's last sync time, in seconds,
        // formatted by Chat.duration.
        lines.add(roster.map(r -> "Roster: " + r.characters.size() + " character(s), synced "
                        + Chat.duration(RosterService.nowSeconds() - r.lastSyncedEpoch) + " ago, account " + r.accountId)
                .orElse("Roster: none cached (not linked, or never synced here)"));

        Set<String> ids = data.snapshotIds(uuid);
        // Ids are copied into a TreeSet so they are listed in sorted order, whatever order
        // snapshotIds returns.
        lines.add("Saved snapshots: " + ids.size()
                + (ids.isEmpty() ? "" : " — " + String.join(", ", new TreeSet<>(ids))));

        long cooldown = CharacterService.cooldownRemainingSeconds(uuid);
        // Only a positive remainder is shown; zero or less reads "none".
        lines.add("Cooldown: " + (cooldown > 0 ? Chat.duration(cooldown) + " remaining" : "none"));

        List<Path> backups = BackupStore.list(server, uuid);
        // The last entry of BackupStore.list is taken as newest, the same order suggestBackups
        // reverses to offer newest first.
        lines.add("Backups: " + backups.size()
                + (backups.isEmpty() ? "" : ", newest " + backups.get(backups.size() - 1).getFileName()));

        // A pending restore exists only after a restore onto the active slot and is shown until it
        // is applied.
        data.pendingRestore(uuid).ifPresent(slot ->
                lines.add("Pending restore onto " + slot + ", applied at next login"));

        src.m_288197_(() -> Chat.info(String.join("\n  ", lines)), false);
        return 1;
    }

    /**
     * Clears the stored last-switch time for the named player, so the switch cooldown no longer
     * applies.
     */
    private static int resetCooldown(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        GameProfile profile = onePlayer(ctx);
        if (profile == null) return 0;

        AurenCharacterData data = AurenCharacterData.get(src.m_81377_());
        data.setLastSwitch(profile.getId(), null);

        // An online player's roster is pushed again at once so the change reaches them without
        // waiting; offline players get nothing until they join.
        ServerPlayer online = src.m_81377_().m_6846_().m_11259_(profile.getId());
        if (online != null)
            AurenNetwork.pushRoster(online, false);

        AurenMod.LOG.info("Auren: {} reset {}'s switch cooldown", src.m_81368_(), profile.getName());
        src.m_288197_(() -> Chat.info(profile.getName() + " can switch characters now."), true);
        return 1;
    }

    /** Re-reads the config and the starting kits, then refreshes display names and every online roster. */
    private static int reload(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.m_81377_();
        String config = AurenConfig.reload();
        String kit = StartingKits.reload();
        DisplayNames.refreshAll(server);
        for (ServerPlayer p : server.m_6846_().m_11314_())
            AurenNetwork.pushRoster(p, false);
        AurenMod.LOG.info("Auren: {} reloaded: {}; {}", src.m_81368_(), config, kit);
        src.m_288197_(() -> Chat.info(config + "\n" + kit), true);
        return 1;
    }

    /**
     * Puts a backed-up snapshot onto a character slot.
     *
     * <p>The player must be offline. Restoring onto the active slot does not touch the player either: it
     * leaves a pending restore, applied at that player's next login.
     */
    private static int restore(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The steps run in a fixed order: one named player, player offline, store not degraded,
        // argument checks, backup readable and a character snapshot, safety backup of the slot
        // being replaced, then write and save. Any failure up to the save returns 0 before data is
        // changed.
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.m_81377_();
        GameProfile profile = onePlayer(ctx);
        if (profile == null) return 0;
        UUID uuid = profile.getId();
        String slot = StringArgumentType.getString(ctx, "characterId");
        String name = StringArgumentType.getString(ctx, "backupFile");

        // Checked first, so an online player is refused before any file is touched.
        if (server.m_6846_().m_11259_(uuid) != null) {
            src.m_81352_(Chat.error(profile.getName() + " is online. Restores only run while the player is "
                    + "offline, so nothing they carry can change underneath."));
            return 0;
        }

        AurenCharacterData data = AurenCharacterData.get(server);
        // A degraded store is refused before any write, because the save below would not reach
        // disk.
        if (data.isDegraded()) {
            src.m_81352_(Chat.error("The character store is degraded and is not being written. "
                    + "Replace the damaged file first."));
            return 0;
        }

        // Both arguments are typed, so both are checked: the slot id against SLOT_ID, the file against
        // BACKUP_NAME and the player's backup directory.
        if (!SLOT_ID.matcher(slot).matches()) {
            src.m_81352_(Chat.error("That is not a character id."));
            return 0;
        }
        // Both paths are made absolute and normalized before being compared, so "." or ".." parts
        // cannot make a path outside the directory compare equal.
        Path dir = BackupStore.directory(server, uuid).toAbsolutePath().normalize();
        Path file = dir.resolve(name).normalize();
        // The name must match BACKUP_NAME, for example "12-alba.nbt", resolve to a direct child of
        // the player's own backup directory, and be an existing regular file. Each failure gives
        // the same message, pointing to tab-completion.
        if (!BACKUP_NAME.matcher(name).matches() || !dir.equals(file.getParent()) || !Files.isRegularFile(file)) {
            src.m_81352_(Chat.error("No backup called " + name + " for " + profile.getName()
                    + ". Tab-complete lists them."));
            return 0;
        }

        final CompoundTag backup;
        try {
            // Both I/O errors and runtime errors from parsing are caught and reported with their
            // message, and nothing is changed.
            backup = BackupStore.read(file);
        } catch (IOException | RuntimeException e) {
            src.m_81352_(Chat.error("Could not read " + name + ": " + e.getMessage()));
            return 0;
        }
        // A file without an Inventory tag is refused as not being a character snapshot.
        if (!backup.m_128441_("Inventory")) {
            src.m_81352_(Chat.error(name + " is not a character snapshot."));
            return 0;
        }

        long now = RosterService.nowSeconds();
        // The snapshot already in the target slot, if any, is what the safety backup and the
        // rollback below work from.
        Optional<CompoundTag> replaced = data.snapshot(uuid, slot);
        // The snapshot being replaced is backed up first; if that fails, nothing is restored.
        Path safety = null;
        if (replaced.isPresent()) {
            try {
                // The safety backup is stamped with the same now as the restore. If it cannot be
                // written, the command stops before the store is touched.
                safety = BackupStore.write(server, uuid, slot, replaced.get(), now);
            } catch (IOException e) {
                src.m_81352_(Chat.error("Could not back up the snapshot this would replace, so nothing was "
                        + "restored: " + e.getMessage()));
                return 0;
            }
        }

        CompoundTag restored = backup.m_6426_();
        // The restored tag is re-stamped with the target slot, so a backup taken from another slot
        // takes on this slot's id, along with the restore time and source file name.
        restored.m_128359_("characterId", slot);
        restored.m_128356_("restoredAtEpoch", now);
        restored.m_128359_("restoredFrom", name);

        data.putSnapshot(uuid, slot, restored);
        // Only a restore onto the active slot is put on the player at their next login.
        boolean activeSlot = data.activeCharacterId(uuid).map(slot::equals).orElse(false);
        // The earlier pending restore is captured before it is changed, so a failed save can put
        // it back exactly, including back to none.
        Optional<String> previousPending = data.pendingRestore(uuid);
        if (activeSlot) data.setPendingRestore(uuid, slot);

        try {
            data.saveNow();
        } catch (IOException e) {
            // On a failed save the in-memory store is rolled back: the replaced snapshot goes
            // back, or the new one is removed if the slot was empty, and the pending restore
            // returns to its earlier value.
            if (replaced.isPresent()) data.putSnapshot(uuid, slot, replaced.get());
            else data.removeSnapshot(uuid, slot);
            data.setPendingRestore(uuid, previousPending.orElse(null));
            src.m_81352_(Chat.error("Could not write the character store, so nothing was restored: "
                    + e.getMessage()));
            return 0;
        }

        // The backup's own character id is read from the original tag, before the re-stamp, so the
        // message can say which slot it was saved for; an empty id or the same slot adds no note.
        String from = backup.m_128461_("characterId");
        // Items the server does not know are listed as a warning only; the restore has already
        // been saved.
        List<String> unknown = Snapshot.unknownItems(restored);
        // Copied to a final local so the message lambda can use the safety backup's path.
        final Path kept = safety;
        AurenMod.LOG.info("Auren: {} restored {} onto {}'s slot {}{}", src.m_81368_(), name, profile.getName(),
                slot, kept == null ? "" : " (the replaced snapshot is backed up as " + kept.getFileName() + ")");
        src.m_288197_(() -> Chat.info("Restored " + name + " onto " + profile.getName() + "'s " + slot + " slot"
                + (from.isEmpty() || from.equals(slot) ? "" : " (it was saved for " + from + ")") + "."
                + (kept == null ? "" : " The snapshot it replaced is backed up as " + kept.getFileName() + ".")
                + (activeSlot
                ? " It is their active character, so it will be put on them when they next log in." : "")
                + (unknown.isEmpty() ? "" : " WARNING: it holds items this server does not know ("
                + String.join(", ", unknown) + "); switching onto it will be refused until they exist.")), true);
        return 1;
    }

    /** Resolves the single named player, or reports that exactly one was expected. */
    private static GameProfile onePlayer(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        // A selector can match no players or several; anything but exactly one reports an error
        // and returns null, and every caller then returns 0.
        Collection<GameProfile> profiles = GameProfileArgument.m_94590_(ctx, "player");
        if (profiles.size() != 1) {
            ctx.getSource().m_81352_(Chat.error("Name exactly one player."));
            return null;
        }
        return profiles.iterator().next();
    }

    // ---- Suggestions ---------------------------------------------------------------------------------
    //
    // Slot ids and backup file names are offered once the player is named; restore checks both again.

    private static CompletableFuture<Suggestions> suggestSlots(CommandContext<CommandSourceStack> ctx,
                                                               SuggestionsBuilder builder) {
        // Suggests the union of the player's saved snapshot ids and the ids of characters on their
        // cached roster, sorted by the TreeSet and without duplicates. Any failure, including a
        // selector that matched no one, gives an empty suggestion list instead of an error.
        try {
            GameProfile profile = GameProfileArgument.m_94590_(ctx, "player").iterator().next();
            // Snapshots already held, plus every character on the cached roster.
            Set<String> ids = new TreeSet<>(AurenCharacterData.get(ctx.getSource().m_81377_())
                    .snapshotIds(profile.getId()));
            AurenRosterCache cache = AurenServer.rosters();
            if (cache != null)
                cache.get(profile.getId()).ifPresent(r -> r.characters.forEach(c -> ids.add(c.id)));
            return SharedSuggestionProvider.m_82970_(ids, builder);
        } catch (CommandSyntaxException | RuntimeException e) {
            return builder.buildFuture();
        }
    }

    private static CompletableFuture<Suggestions> suggestBackups(CommandContext<CommandSourceStack> ctx,
                                                                  SuggestionsBuilder builder) {
        try {
            // Only the first matching player is used; an empty match throws, which is caught below
            // and gives no suggestions.
            GameProfile profile = GameProfileArgument.m_94590_(ctx, "player").iterator().next();
            // Newest first.
            List<String> names = new ArrayList<>();
            List<Path> files = BackupStore.list(ctx.getSource().m_81377_(), profile.getId());
            // Walks BackupStore.list from its end so the newest backup is offered first, matching
            // the order inspect relies on.
            for (int i = files.size() - 1; i >= 0; i--)
                names.add(files.get(i).getFileName().toString());
            return SharedSuggestionProvider.m_82970_(names, builder);
        } catch (CommandSyntaxException | RuntimeException e) {
            return builder.buildFuture();
        }
    }
}

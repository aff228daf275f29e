/*
 * Builds the /auren command tree with Brigadier and hands each branch to the service that owns it.
 * Most branches take the player from the source with m_81375_ and return 1 or 0 as the service
 * reports success. Branches served by an NPC first pass the player and an NPC id to Npcs.mayUse,
 * and on refusal they answer through notBeside. Three branches do their own work here: switchTo
 * resolves typed text to a roster entry, characters prints the cached roster, and whoami reports
 * the active character and the switch cooldown. The library and admin subtrees are built elsewhere
 * and attached to the same root.
 */
package xyz.fennerix.auren.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.aedre.Traditions;
import xyz.fennerix.auren.census.CensusService;
import xyz.fennerix.auren.census.Hearth;
import xyz.fennerix.auren.census.Npcs;
import xyz.fennerix.auren.character.AurenCharacterData;
import xyz.fennerix.auren.character.CharacterService;
import xyz.fennerix.auren.kin.Kin;
import xyz.fennerix.auren.network.AurenNetwork;
import xyz.fennerix.auren.pages.Pages;
import xyz.fennerix.auren.roster.AurenRosterCache;
import xyz.fennerix.auren.roster.PlayerRoster;
import xyz.fennerix.auren.roster.RosterCharacter;
import xyz.fennerix.auren.roster.RosterService;
import xyz.fennerix.auren.util.Chat;
import xyz.fennerix.auren.yrfe.Yrfe;

/**
 * /auren — the player-facing root.
 */
public final class AurenCommands {
    private AurenCommands() {}

    /**
     * Forge entry point. It only unwraps the dispatcher, so the overload below can also register
     * the tree on any dispatcher passed to it directly.
     */
    public static void register(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("auren")
                .executes(ctx -> {
                    // Bare /auren with no subcommand sends the player's roster through
                    // AurenNetwork.
                    AurenNetwork.pushRoster(ctx.getSource().m_81375_(), true);
                    return 1;
                })
                .then(Commands.m_82127_("link")
                        .then(Commands.m_82129_("code", StringArgumentType.word())
                                .executes(ctx -> {
                                    // The code is a word argument, so it is a single token without
                                    // spaces; any further text is a parse error.
                                    RosterService.link(ctx.getSource().m_81375_(),
                                            StringArgumentType.getString(ctx, "code"), false);
                                    return 1;
                                })))
                .then(Commands.m_82127_("census")
                        .executes(ctx -> {
                            CensusService.open(ctx.getSource().m_81375_());
                            return 1;
                        }))
                .then(Commands.m_82127_("clerk")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            // The clerk, the hearth and succession each gate on their own NPC id.
                            // A refusal returns 0 before the service is called at all.
                            if (!Npcs.mayUse(player, "auren_clerk")) return notBeside(player);
                            Npcs.clerk(player);
                            return 1;
                        }))
                .then(LibraryCommand.build())
                .then(Commands.m_82127_("hearth")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            if (!Npcs.mayUse(player, "auren_hearth")) return notBeside(player);
                            Hearth.speak(player);
                            return 1;
                        })
                        .then(Commands.m_82127_("name")
                                .then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 3))
                                        .executes(ctx -> {
                                            ServerPlayer player = ctx.getSource().m_81375_();
                                            if (!Npcs.mayUse(player, "auren_hearth")) return notBeside(player);
                                            return Hearth.choose(player,
                                                    IntegerArgumentType.getInteger(ctx, "n")) ? 1 : 0;
                                        }))))
                .then(Commands.m_82127_("heirloom")
                        .executes(ctx -> Yrfe.bind(ctx.getSource().m_81375_()) ? 1 : 0))
                .then(Commands.m_82127_("line")
                        .executes(ctx -> {
                            // Runs the same call as /auren kin, with an empty second argument.
                            Kin.open(ctx.getSource().m_81375_(), "");
                            return 1;
                        }))
                .then(Commands.m_82127_("sheet")
                        .executes(ctx -> Pages.open(ctx.getSource().m_81375_(), "sheet")))
                .then(Commands.m_82127_("house")
                        .executes(ctx -> Pages.open(ctx.getSource().m_81375_(), "house")))
                .then(Commands.m_82127_("letters")
                        .executes(ctx -> Pages.open(ctx.getSource().m_81375_(), "letters")))
                .then(Commands.m_82127_("journal")
                        .executes(ctx -> Pages.open(ctx.getSource().m_81375_(), "journal")))
                .then(Commands.m_82127_("kin")
                        .executes(ctx -> {
                            Kin.open(ctx.getSource().m_81375_(), "");
                            return 1;
                        }))
                .then(Commands.m_82127_("succeed")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            if (!Npcs.mayUse(player, "auren_clerk")) return notBeside(player);
                            // Bare succeed lists options, confirm completes the succession, and
                            // the child form below asks for one.
                            return Yrfe.list(player);
                        })
                        .then(Commands.m_82127_("confirm")
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().m_81375_();
                                    if (!Npcs.mayUse(player, "auren_clerk")) return notBeside(player);
                                    return Yrfe.confirm(player) ? 1 : 0;
                                }))
                        .then(Commands.m_82129_("child", StringArgumentType.word())
                                .then(Commands.m_82129_("line", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            ServerPlayer player = ctx.getSource().m_81375_();
                                            if (!Npcs.mayUse(player, "auren_clerk")) return notBeside(player);
                                            return Yrfe.ask(player,
                                                    StringArgumentType.getString(ctx, "child"),
                                                    StringArgumentType.getString(ctx, "line")) ? 1 : 0;
                                        }))))
                .then(Commands.m_82127_("sync")
                        .executes(ctx -> RosterService.manualSync(ctx.getSource().m_81375_()) ? 1 : 0))
                .then(Commands.m_82127_("characters")
                        .executes(AurenCommands::characters))
                .then(Commands.m_82127_("whoami")
                        .executes(AurenCommands::whoami))
                .then(Commands.m_82127_("switch")
                        .then(Commands.m_82129_("character", StringArgumentType.greedyString())
                                .suggests((ctx, b) -> {
                                    // Suggestions can be requested by a source that m_230896_
                                    // returns null for, and such a source gets an empty list
                                    // instead of an error.
                                    ServerPlayer player = ctx.getSource().m_230896_();
                                    if (player == null) return b.buildFuture();
                                    return SharedSuggestionProvider.m_82981_(RosterService
                                            .charactersOf(player.m_20148_()).stream()
                                            .map(c -> c.name), b);
                                })
                                .executes(AurenCommands::switchTo)))
                .then(AdminCommands.build()));
    }

    /** Tells the player there is nobody near to serve them. */
    private static int notBeside(ServerPlayer player) {
        Chat.tell(player, Chat.error("There is nobody here to speak to."));
        return 0;
    }

    private static int switchTo(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        // Surrounding spaces are stripped before matching, so " Ása " finds Ása.
        String typed = StringArgumentType.getString(ctx, "character").strip();
        List<RosterCharacter> roster = RosterService.charactersOf(player.m_20148_());
        // An exact, case-sensitive id match wins first. This lets the player settle a name clash
        // by typing the id that the ambiguity message lists.
        Optional<RosterCharacter> byId = roster.stream().filter(c -> c.id.equals(typed)).findFirst();
        List<RosterCharacter> byName = roster.stream()
                .filter(c -> c.name.equalsIgnoreCase(typed)).toList();
        RosterCharacter chosen;
        if (byId.isPresent()) {
            chosen = byId.get();
        } else if (byName.size() == 1) {
            chosen = byName.get(0);
        } else if (byName.size() > 1) {
            Chat.tell(player, Chat.error("More than one character is called " + typed
                    + ". Use their id: "
                    + byName.stream().map(c -> c.id + " (" + c.houseName() + ")")
                            .collect(Collectors.joining(", ")) + "."));
            return 0;
        } else {
            Chat.tell(player, Chat.error("No character called " + typed
                    + " is on your roster. /auren characters lists them."));
            return 0;
        }
        // Only a unique match reaches CharacterService. Whether the switch actually happens,
        // including any cooldown, is decided there.
        return CharacterService.switchTo(player, chosen.id) ? 1 : 0;
    }

    private static int characters(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        AurenRosterCache cache = AurenServer.rosters();
        // A missing cache is treated the same as a missing roster, so an unready server answers
        // with the link hint.
        Optional<PlayerRoster> roster = cache == null ? Optional.empty() : cache.get(player.m_20148_());
        if (roster.isEmpty()) {
            Chat.tell(player, Chat.info("This server has no roster for you yet."));
            Chat.tell(player, RosterService.linkHint());
            return 0;
        }
        List<RosterCharacter> characters = roster.get().characters;
        // Age is the current time from RosterService.nowSeconds minus the last sync time, and it
        // is rendered by Chat.duration. A roster synced at 1000 and read at 1300 shows an age of
        // 300.
        long age = RosterService.nowSeconds() - roster.get().lastSyncedEpoch;
        if (characters.isEmpty()) {
            Chat.tell(player, Chat.info("Your roster is empty: no living characters (synced "
                    + Chat.duration(age) + " ago)."));
            return 0;
        }
        Optional<String> active = AurenServer.activeCharacterId(player.m_20148_());
        Chat.tell(player, Chat.info("Your roster, synced " + Chat.duration(age) + " ago:"));
        for (RosterCharacter c : characters) {
            // The active id comes from AurenServer, not from the roster, so it may match none of
            // the listed characters. In that case no row is marked.
            boolean isActive = active.isPresent() && active.get().equals(c.id);
            // Inactive rows get three spaces in place of the " ▶ " marker, so every name starts in
            // the same column.
            MutableComponent line = Component.m_237113_(isActive ? " ▶ " : "   ")
                    .m_130938_(s -> s.m_178520_(11043884))
                    .m_7220_(Chat.coloured(c.name, c.houseColour()))
                    .m_7220_(Component.m_237113_("  " + c.houseName()).m_130940_(ChatFormatting.GRAY));
            if (isActive) line.m_7220_(Component.m_237113_("  (playing)")
                    .m_130938_(s -> s.m_178520_(11043884)));
            player.m_213846_(line);
        }
        // The result is the number of characters listed, so an empty roster gives 0 and three
        // characters give 3.
        return characters.size();
    }

    private static int whoami(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        Optional<String> activeId = AurenServer.activeCharacterId(player.m_20148_());
        long cooldown = AurenServer.cooldownRemainingSeconds(player);
        // The cooldown text is worked out first because every reply below ends with it. A positive
        // cooldown reads as bypassed only when m_20310_(2) holds for the player.
        String when = cooldown <= 0 ? "You can switch now."
                : (player.m_20310_(2)
                        ? "Cooldown " + Chat.duration(cooldown) + ", which you bypass as an operator."
                        : "You can switch in " + Chat.duration(cooldown) + ".");
        // No active character returns 0. Every other reply returns 1.
        if (activeId.isEmpty()) {
            Chat.tell(player, Chat.info("You have not taken up a character yet. " + when));
            return 0;
        }
        AurenRosterCache cache = AurenServer.rosters();
        // The character counts as off the roster both when no cache exists and when the cached
        // roster has no entry with the active id.
        Optional<RosterCharacter> character = cache == null ? Optional.empty()
                : cache.get(player.m_20148_()).flatMap(r -> r.find(activeId.get()));
        if (character.isEmpty()) {
            // Not on the roster: name them from the stored identity if there is one.
            AurenCharacterData data = CharacterService.data();
            // The name is read from the "name" key of the stored active identity. When the data or
            // the identity is absent, the reply names nobody.
            String name = data == null ? null
                    : data.activeIdentity(player.m_20148_())
                            .map(t -> t.m_128461_("name")).orElse(null);
            Chat.tell(player, Chat.info((name == null ? "You are playing a character"
                    : "You are " + name + ", who is")
                    + " no longer on your roster. What they carry is saved when you switch. "
                    + when));
            return 1;
        }
        RosterCharacter c = character.get();
        // Name the Traditions the player knows.
        List<String> known = Traditions.namesKnownTo(player);
        // Known Traditions are prefixed only on this branch and joined with " and ": three names
        // A, B and C read as "You know A and B and C."
        if (!known.isEmpty()) when = "You know " + String.join(" and ", known) + ". " + when;
        Chat.tell(player, Chat.info(Component.m_237113_("You are ")
                .m_7220_(Chat.coloured(c.name, c.houseColour()))
                .m_7220_(Component.m_237113_(", " + c.houseName()
                        + Hearth.folkSuffix(player.f_8924_, player.m_20148_()) + ". " + when))));
        return 1;
    }
}

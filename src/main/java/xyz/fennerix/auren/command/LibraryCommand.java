/*
 * Builds the library branch of /auren. The bare command opens the menu of a librarian beside the
 * player. Catalogue and copy draw from the shelf that shelf() resolves, while read needs no
 * librarian at all. Give and reload are open only to sources passing m_6761_(2). Give hands out
 * either a named volume or the catalogue, and reload reloads the Library from the server and
 * reports the counts it holds afterwards.
 */
package xyz.fennerix.auren.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import xyz.fennerix.auren.library.Library;
import xyz.fennerix.auren.util.Chat;

/**
 * The Library, by ear: a librarian to wander up to, a shelf to move along, volume
 * ids for the staff.
 */
final class LibraryCommand {
    private LibraryCommand() {}

    static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.m_82127_("library")
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().m_81375_();
                    var librarian = Library.librarian(player);
                    // With no librarian beside the player, the reply is the nobody message and the
                    // result is 0.
                    if (librarian.isEmpty()) return nobody(player);
                    Library.menu(player, librarian.get());
                    return 1;
                })
                .then(Commands.m_82127_("catalogue")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            var shelf = shelf(player);
                            if (shelf.isEmpty()) return nobody(player);
                            return Library.catalogue(player, shelf.get()) ? 1 : 0;
                        }))
                .then(Commands.m_82127_("copy")
                        .then(Commands.m_82129_("volume", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(Library.ids(), b))
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().m_81375_();
                                    var shelf = shelf(player);
                                    if (shelf.isEmpty()) return nobody(player);
                                    return Library.copy(player, shelf.get(),
                                            StringArgumentType.getString(ctx, "volume"))
                                            == Library.Copy.GIVEN ? 1 : 0;
                                })))
                .then(Commands.m_82127_("read")
                        .then(Commands.m_82129_("volume", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(Library.ids(), b))
                                .executes(ctx -> {
                                    // Reading does not consult shelf(), so it works away from any
                                    // librarian.
                                    Library.read(ctx.getSource().m_81375_(),
                                            StringArgumentType.getString(ctx, "volume"));
                                    return 1;
                                })))
                .then(Commands.m_82127_("give")
                        .requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                                .then(Commands.m_82129_("what", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82981_(
                                                Stream.concat(Stream.of("catalogue"),
                                                        Library.ids().stream()), b))
                                        .executes(LibraryCommand::give))))
                .then(Commands.m_82127_("reload")
                        .requires(s -> s.m_6761_(2))
                        .executes(ctx -> {
                            Library.load(ctx.getSource().m_81377_());
                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    "Library: " + Library.volumes().size() + " volumes, "
                                            + Library.shelves().size() + " shelves"), true);
                            // The result is the number of volumes loaded after the reload, so an
                            // empty library reports 0.
                            return Library.volumes().size();
                        }));
    }

    /** The shelf of the librarian beside the player; an operator with nobody beside them
     *  draws from the folk shelf. */
    private static Optional<Library.Shelf> shelf(ServerPlayer player) {
        Optional<Entity> librarian = Library.librarian(player);
        // A librarian always wins, even for an operator, so operators see that librarian's shelf
        // rather than the folk shelf.
        if (librarian.isPresent()) return Optional.of(Library.shelfOf(librarian.get()));
        // If no "folk" shelf is loaded, the map lookup is empty and the caller replies that no
        // librarian is here.
        if (player.m_20310_(2)) return Optional.ofNullable(Library.shelves().get("folk"));
        return Optional.empty();
    }

    private static int give(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Collection<ServerPlayer> players = EntityArgument.m_91477_(ctx, "players");
        String what = StringArgumentType.getString(ctx, "what");
        // The volume is looked up before the catalogue check, so a volume whose id is "catalogue"
        // would be given in place of the catalogue stack.
        Optional<Library.Volume> volume = Library.volume(what);
        if (!what.equals("catalogue") && volume.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_("No such book: " + what));
            return 0;
        }
        for (ServerPlayer p : players) {
            // A fresh stack is built for each player, so no two recipients share one stack
            // instance.
            ItemStack stack = volume.map(v -> Library.copyStack(v, "the Library", 1))
                    .orElseGet(Library::catalogueStack);
            // The stack is passed to m_36176_ only when both m_41619_ and m_36054_ return false;
            // otherwise this player is skipped.
            if (stack.m_41619_() || p.m_150109_().m_36054_(stack)) continue;
            p.m_36176_(stack, false);
        }
        ctx.getSource().m_288197_(
                () -> Component.m_237113_("Gave " + what + " to " + players.size() + " player(s)"), true);
        // The count is of targeted players, not of stacks actually placed.
        return players.size();
    }

    private static int nobody(ServerPlayer player) {
        Chat.tell(player, Chat.error("There is no librarian here to ask."));
        return 0;
    }
}

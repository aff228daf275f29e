/* Stand-in for Minecraft's EntityArgument (1.20.1, SRG names): an entity or player selector (@s, @p, @a, @e, a player name or an entity UUID), resolved against the source. */
package net.minecraft.commands.arguments;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    /** NO_ENTITIES_FOUND */
    public static final SimpleCommandExceptionType f_91439_ = new SimpleCommandExceptionType(Component.m_237115_("argument.entity.notfound.entity"));
    /** NO_PLAYERS_FOUND */
    public static final SimpleCommandExceptionType f_91440_ = new SimpleCommandExceptionType(Component.m_237115_("argument.entity.notfound.player"));
    /** ERROR_NOT_SINGLE_ENTITY */
    public static final SimpleCommandExceptionType f_91436_ = new SimpleCommandExceptionType(Component.m_237115_("argument.entity.toomany"));
    private final boolean single, playersOnly;

    private EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    /** What was typed, to be resolved against a command source. */
    public record Selector(String text, boolean single, boolean playersOnly) {
        /**
         * This stub accepts @-selectors at any permission level, unlike Minecraft, which requires
         * level 2 for them.
         */
        List<Entity> find(CommandSourceStack source) {
            List<Entity> out = new ArrayList<>();
            List<ServerPlayer> players = source.m_81377_().m_6846_().m_11314_();
            switch (text) {
                case "@s" -> { if (source.m_81373_() != null) out.add(source.m_81373_()); }
                case "@a" -> out.addAll(players);
                // For a source that is not a player, this stub picks the first player in the
                // source's level, unlike Minecraft, where @p picks the player nearest the source's
                // position.
                case "@p" -> {
                    if (source.m_81373_() instanceof ServerPlayer self) out.add(self);
                    else players.stream().filter(p -> p.m_9236_() == source.m_81372_()).findFirst().ifPresent(out::add);
                }
                case "@e" -> { for (ServerLevel l : source.m_81377_().m_129785_()) for (Entity e : l.m_8583_()) out.add(e); }
                default -> {
                    for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(text)) out.add(p);
                    if (out.isEmpty() && text.length() == 36) {
                        try {
                            UUID id = UUID.fromString(text);
                            for (ServerLevel l : source.m_81377_().m_129785_()) for (Entity e : l.m_8583_()) if (e.m_20148_().equals(id)) out.add(e);
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                }
            }
            // This stub drops non-players, so a players argument given @e yields only players,
            // unlike Minecraft, which rejects at parse time a selector that may match non-players.
            if (playersOnly) out.removeIf(e -> !(e instanceof ServerPlayer));
            return out;
        }
    }

    /** entity */
    public static EntityArgument m_91449_() { return new EntityArgument(true, false); }

    /** getEntity */
    public static Entity m_91452_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        List<Entity> all = ctx.getArgument(name, Selector.class).find(ctx.getSource());
        if (all.isEmpty()) throw f_91439_.create();
        if (all.size() > 1) throw f_91436_.create();
        return all.get(0);
    }

    /** player */
    public static EntityArgument m_91466_() { return new EntityArgument(true, true); }

    /** players */
    public static EntityArgument m_91470_() { return new EntityArgument(false, true); }

    /** getPlayer */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        List<Entity> all = ctx.getArgument(name, Selector.class).find(ctx.getSource());
        if (all.isEmpty()) throw f_91440_.create();
        if (all.size() > 1) throw f_91436_.create();
        return (ServerPlayer) all.get(0);
    }

    /** getPlayers */
    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : ctx.getArgument(name, Selector.class).find(ctx.getSource())) out.add((ServerPlayer) e);
        if (out.isEmpty()) throw f_91440_.create();
        return out;
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        // This stub reads only up to the next space and takes no bracketed options or @r, unlike
        // Minecraft, whose selector parser handles them.
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        if (single && text.equals("@a") || single && text.equals("@e")) {
            reader.setCursor(start);
            throw f_91436_.createWithContext(reader);
        }
        return new Selector(text, single, playersOnly);
    }
}

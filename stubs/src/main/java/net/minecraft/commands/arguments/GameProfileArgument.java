/* Stand-in for Minecraft's GameProfileArgument (1.20.1, SRG names): player profiles by name, online or not (offline-mode ids, as the host gives them). */
package net.minecraft.commands.arguments;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Vanilla also takes entity selectors and fails on names missing from the server's profile cache;
 * here any valid name that no online player has gets an offline-mode profile.
 */
public class GameProfileArgument implements ArgumentType<String> {
    /** ERROR_UNKNOWN_PLAYER */
    public static final SimpleCommandExceptionType f_94581_ = new SimpleCommandExceptionType(Component.m_237115_("argument.player.unknown"));

    /** gameProfile */
    public static GameProfileArgument m_94584_() { return new GameProfileArgument(); }

    /** getGameProfiles: an online player's profile, else the offline-mode profile of that name */
    public static Collection<GameProfile> m_94590_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        String typed = ctx.getArgument(name, String.class);
        for (ServerPlayer p : ctx.getSource().m_81377_().m_6846_().m_11314_()) {
            if (p.m_36316_().getName().equalsIgnoreCase(typed)) return List.of(p.m_36316_());
        }
        if (!typed.matches("[A-Za-z0-9_]{1,16}")) throw f_94581_.create();
        return List.of(new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + typed).getBytes(StandardCharsets.UTF_8)), typed));
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }
}

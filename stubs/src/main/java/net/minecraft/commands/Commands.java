/* Stand-in for Minecraft's Commands (1.20.1, SRG names): the server's dispatcher; runs a typed command and answers a bad one as Minecraft does. */
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.MutableComponent;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** performPrefixedCommand: a leading slash is dropped. */
    public int m_230957_(CommandSourceStack source, String command) {
        command = command.startsWith("/") ? command.substring(1) : command;
        return m_242674_(dispatcher.parse(command, source), command);
    }

    /** performCommand (after Forge's CommandEvent): a syntax error is sent as the error, then the input up to it with {@code <--[HERE]}. */
    public int m_242674_(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        // Forge's hook: a cancelled CommandEvent stops the command; a listener may swap the parse.
        net.minecraftforge.event.CommandEvent event = new net.minecraftforge.event.CommandEvent(parse);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) return 1;
        parse = event.getParseResults();
        try {
            return dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.m_81352_(ComponentUtils.m_130729_(e.getRawMessage()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int at = Math.min(e.getInput().length(), e.getCursor());
                MutableComponent where = Component.m_237119_().m_130940_(ChatFormatting.GRAY);
                if (at > 10) where.m_130946_("...");
                where.m_130946_(e.getInput().substring(Math.max(0, at - 10), at));
                if (at < e.getInput().length())
                    where.m_7220_(Component.m_237113_(e.getInput().substring(at)).m_130944_(ChatFormatting.RED, ChatFormatting.UNDERLINE));
                where.m_7220_(Component.m_237115_("command.context.here").m_130944_(ChatFormatting.RED, ChatFormatting.ITALIC));
                source.m_81352_(where);
            }
            return 0;
        } catch (Exception e) {
            source.m_81352_(Component.m_237110_("command.failed", String.valueOf(e.getMessage())));
            host.Host.LOG.error("Command exception: /{}", command, e);
            return 0;
        }
    }

    /** getDispatcher */
    public CommandDispatcher<CommandSourceStack> m_82094_() { return dispatcher; }

    /** literal */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) { return LiteralArgumentBuilder.literal(name); }

    /** argument */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }
}

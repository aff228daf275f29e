/* Stand-in for Minecraft's ResourceLocationArgument (1.20.1, SRG names): a command argument naming a resource location. */
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.resources.ResourceLocation;

public class ResourceLocationArgument implements ArgumentType<ResourceLocation> {
    private static final SimpleCommandExceptionType INVALID = new SimpleCommandExceptionType(new LiteralMessage("Invalid ID"));

    /** id */
    public static ResourceLocationArgument m_106984_() { return new ResourceLocationArgument(); }

    /** getId */
    public static ResourceLocation m_107011_(CommandContext<?> context, String name) { return context.getArgument(name, ResourceLocation.class); }

    /** The id's characters: lower-case letters, digits and _ - . / with one : between namespace and path. */
    @Override
    public ResourceLocation parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && "abcdefghijklmnopqrstuvwxyz0123456789_-./:".indexOf(reader.peek()) >= 0) reader.skip();
        String s = reader.getString().substring(start, reader.getCursor());
        int colon = s.indexOf(':');
        if (s.isEmpty() || colon != s.lastIndexOf(':') || colon >= 0 && s.substring(0, colon).contains("/")) {
            reader.setCursor(start);
            throw INVALID.createWithContext(reader);
        }
        // Given :stone, this passes an empty namespace, where vanilla falls back to minecraft for
        // any id whose colon comes first.
        return colon < 0 ? new ResourceLocation("minecraft", s) : new ResourceLocation(s.substring(0, colon), s.substring(colon + 1));
    }
}
